/*
 * Reads per-org cost parameters: its one method checks whether an entity key is in the
 * comma-separated enableeffect list for an org and application.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本参数工具：读核算组织的成本参数 cad_sysparam。
 */
public class SysParamHelper {

	/**
	 * 核算组织在该应用下是否对单据开启了有效期控制：参数 enableeffect 列出开启的单据标识（逗号分隔）。
	 */
	public static boolean getEnableEffectByOrg(long orgId, String appNum, String entityKey) {
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and("appnum", "=", appNum);
		for (DynamicObject param : QueryServiceHelper.query("cad_sysparam", "enableeffect", filter.toArray())) {
			String enableEffect = param.getString("enableeffect");
			// Wrapping both sides in commas forces whole-item matches: in the list "a,ab" the key
			// "ab" matches ",ab," but the key "b" does not. Items are not trimmed, so "a, ab" does
			// not match "ab". When there are several parameter rows, any match returns true.
			if (enableEffect != null && ("," + enableEffect + ",").contains("," + entityKey + ",")) {
				return true;
			}
		}
		return false;
	}
}
