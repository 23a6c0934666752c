/*
 * Decides whether process costing is on for a cost account in two steps: it finds the account's
 * accounting org (calorg), then checks that org's cost parameters for processcost set to true.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工序成本工具。
 */
public class ProcessCostHelper {

	/**
	 * 成本账簿的核算组织是否开启核算工序成本（成本参数 cad_sysparam.processcost）。
	 */
	public static boolean isEnableProcessCost(Long costAccountId) {
		DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg",
				new QFilter("id", "=", costAccountId).toArray());
		// An unknown account has no org to look up, so process costing counts as off.
		if (costAccount == null) {
			return false;
		}
		QFilter filter = new QFilter("org", "=", costAccount.getLong("calorg"));
		filter.and("processcost", "=", Boolean.TRUE);
		return QueryServiceHelper.exists("cad_sysparam", filter.toArray());
	}
}
