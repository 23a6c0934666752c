/*
 * Period lookups for cost accounts. getAccountCurrentPeriod reads account-to-period ids from the
 * actual-costing control entries. getAccountCurrentPeriodDynamicObject loads those periods in one
 * bd_period query and joins them back by id, and the single-account methods wrap these two.
 * getPeriodByDate takes the period type from the account's costing policy, then finds the period
 * whose date range covers the date.
 */
package kd.macc.cad.common.helper;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 期间工具：成本账簿的当前期间（“启用实际成本核算” cal_sysctrlentity 的 entry.currentperiod），
 * 按日期查期间（账簿核算政策的期间类型下的 bd_period），期间的起止日期。
 */
public class PeriodHelper {

	/**
	 * 成本账簿id -> 当前期间id；没有当前期间的账簿不在结果中。
	 */
	public static Map<Long, Long> getAccountCurrentPeriod(Set<Long> costAccountIds) {
		Map<Long, Long> accountPeriodMap = new HashMap<>(16);
		DynamicObjectCollection rows = QueryServiceHelper.query("cal_sysctrlentity",
				"entry.costaccount costaccount, entry.currentperiod currentperiod",
				new QFilter("entry.costaccount", "in", costAccountIds).toArray());
		for (DynamicObject row : rows) {
			long costAccount = row.getLong("costaccount");
			long currentPeriod = row.getLong("currentperiod");
			// Rows with a zero account or period are unset and are skipped; if an account appears
			// in several rows, the last row read wins.
			if (costAccount != 0 && currentPeriod != 0) {
				accountPeriodMap.put(costAccount, currentPeriod);
			}
		}
		return accountPeriodMap;
	}

	/**
	 * 成本账簿id -> 当前期间（bd_period）。
	 */
	public static Map<Long, DynamicObject> getAccountCurrentPeriodDynamicObject(Set<Long> costAccountIds) {
		Map<Long, Long> accountPeriodMap = getAccountCurrentPeriod(costAccountIds);
		Map<Long, DynamicObject> periodMap = new HashMap<>(16);
		// All periods for all accounts are fetched in a single query, not one query per account.
		DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id, number, name, periodtype, begindate, enddate",
				new QFilter("id", "in", accountPeriodMap.values()).toArray());
		for (DynamicObject period : periods) {
			periodMap.put(period.getLong("id"), period);
		}
		Map<Long, DynamicObject> accountPeriodDynMap = new HashMap<>(16);
		for (Map.Entry<Long, Long> entry : accountPeriodMap.entrySet()) {
			DynamicObject period = periodMap.get(entry.getValue());
			// An account whose period id has no bd_period record is left out, so callers see it as
			// having no current period.
			if (period != null) {
				accountPeriodDynMap.put(entry.getKey(), period);
			}
		}
		return accountPeriodDynMap;
	}

	/**
	 * 成本账簿的当前期间，没有时为null。
	 */
	public static DynamicObject getCurrentPeriod(Long costAccountId) {
		// Null both when the account has no current period and when that period's record is
		// missing.
		return getAccountCurrentPeriodDynamicObject(Collections.singleton(costAccountId)).get(costAccountId);
	}

	/**
	 * 项目成本账簿的当前期间id，没有时为0。
	 */
	public static Long getProjectCostAccountCurrentPeriod(Long costAccountId) {
		// Reads only the id and never queries bd_period; 0L stands for "none".
		return getAccountCurrentPeriod(Collections.singleton(costAccountId)).getOrDefault(costAccountId, 0L);
	}

	/**
	 * 日期所在的期间：成本账簿核算政策的期间类型下，起始日期 <= 日期 <= 结束日期的 bd_period；没有时为null。
	 */
	public static DynamicObject getPeriodByDate(Date date, Long costAccountId) {
		DynamicObject policy = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.calpolicy.periodtype periodtype",
				new QFilter("entry.costaccount", "=", costAccountId).toArray());
		// With no control entry for the account there is no period type, so no period can be
		// looked up.
		if (policy == null) {
			return null;
		}
		QFilter filter = new QFilter("periodtype", "=", policy.getLong("periodtype"));
		filter.and("begindate", "<=", date);
		// The end date is compared with the start of the date's day, so a period whose end date is
		// stored at midnight still matches a date later on that same day; the begin date is
		// compared with the full date.
		filter.and("enddate", ">=", DateUtils.getDayStartTime(date));
		return QueryServiceHelper.queryOne("bd_period", "id, number, name, periodtype, begindate, enddate", filter.toArray());
	}

	/**
	 * 期间的起止日期：[0] 起始日期，[1] 结束日期。
	 */
	public static Date[] getPeriodStartAndEndTime(Long periodId) {
		DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate, enddate",
				new QFilter("id", "=", periodId).toArray());
		// An unknown period id makes queryOne return null, and this line then throws
		// NullPointerException.
		return new Date[]{period.getDate("begindate"), period.getDate("enddate")};
	}
}
