/*
 * Reads cost-type settings with single-record queries: whether a cost type uses material versions,
 * and which cost type the actual-costing control entry assigns to an accounting org, cost account
 * and production org. Both methods filter by ids and turn a missing record into false or null
 * instead of throwing.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本类型
 */
public class CostTypeHelper {

	/**
	 * 成本类型是否启用“使用物料版本”；成本类型为 0 时不启用
	 */
	public static boolean isUseMatVersion(long costTypeId) {
		DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "usematversion",
				new QFilter[] { new QFilter("id", "=", costTypeId) });
		// A missing record gives false.
		return costType != null && costType.getBoolean("usematversion");
	}

	/**
	 * 成本核算（启用实际成本核算设置）中，核算组织、成本账簿、生产组织对应的成本类型。
	 * 生产组织为空时取账簿级（生产组织为 0）的设置；没有设置时返回 null。
	 */
	public static Long getCostTypeIdByManuOrgIdFromCal(Long costAccountId, Long orgId, Long manuOrgId) {
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and(new QFilter("entry.costaccount", "=", costAccountId));
		// A null production org is queried as 0L, which selects the account-level entry row.
		filter.and(new QFilter("entry.manuorg", "=", manuOrgId == null ? 0L : manuOrgId));
		DynamicObject sysCtrl = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.costtype costtype",
				new QFilter[] { filter });
		// A stored cost type of 0 means unset, so it is reported as null, the same as having no
		// row at all.
		if (sysCtrl == null || sysCtrl.getLong("costtype") == 0L) {
			return null;
		}
		return sysCtrl.getLong("costtype");
	}
}
