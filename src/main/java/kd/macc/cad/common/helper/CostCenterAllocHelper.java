/*
 * Helpers for allocation inside a cost center. One reads an id-like value from a row. The other
 * sets the status of cad_mfgfeeallocco bills from params, saves them, and records a summary line
 * in the given report.
 */
package kd.macc.cad.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.AllocReport;

/**
 * 成本中心内分配帮助类
 */
public class CostCenterAllocHelper {

	/**
	 * 取值：引用字段取其 id，数值取其值，未设置时为 0
	 */
	public static Long getLongValue(DynamicObject row, String key) {
		// Example: a reference field yields the referenced record's id, a stored 5 yields 5L, and
		// null or any other type yields 0.
		Object value = row.get(key);
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getLong("id");
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return 0L;
	}

	/**
	 * 成本中心内分配。分配计算本身不在本工程内，这里只做调用方和校验器看得到的部分：
	 * 把单据的分配状态置为参数 status 并保存，在分配报告中记一行。
	 */
	public static void doAlloc(List<Long> billIds, Long orgId, Long costAccountId, Long periodId, AllocReport report,
			Map<String, Object> params) {
		DynamicObject[] bills = BusinessDataServiceHelper.load("cad_mfgfeeallocco", "allocstatus",
				new QFilter[]{new QFilter("id", "in", billIds)});
		for (DynamicObject bill : bills) {
			bill.set("allocstatus", params.get("status"));
		}
		SaveServiceHelper.save(bills);
		// Counts the bills actually loaded, so ids without a stored bill are left out of the
		// number.
		AllocReportHelper.addCheckDatail(report, null, 0L, String.format(
				ResManager.loadKDString("已分配%s张单据。", "CostCenterAllocHelper_0", "macc-cad-opplugin", new Object[0]),
				bills.length));
	}
}
