/*
 * Looks up cost accounts in cal_bd_costaccount. One method tells whether an account's accounting
 * org runs several factories. The other lists the enabled accounts belonging to an accounting org.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本账簿工具：读成本账簿 cal_bd_costaccount。
 */
public class CostAccountHelper {

	/**
	 * 成本账簿是否按生产组织核算：账簿的核算组织开启了多工厂。
	 */
	public static boolean isEnableMulFactory(long costAccountId) {
		DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg",
				new QFilter("id", "=", costAccountId).toArray());
		// An unknown account id yields false rather than an error.
		return costAccount != null && OrgHelper.isOrgEnableMultiFactory(costAccount.getLong("calorg"));
	}

	/**
	 * 核算组织使用的成本账簿（核算组织为该组织、已启用）的id。
	 */
	public static List<Long> getOrgUseStdCostAccount(long orgId, String appNum) {
		QFilter filter = new QFilter("calorg", "=", orgId);
		filter.and("enable", "=", true);
		List<Long> costAccountIds = new ArrayList<>(10);
		// The list is empty when the org has no enabled account.
		for (DynamicObject costAccount : QueryServiceHelper.query("cal_bd_costaccount", "id", filter.toArray())) {
			costAccountIds.add(costAccount.getLong("id"));
		}
		return costAccountIds;
	}
}
