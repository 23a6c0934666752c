/*
 * Builds allocation reports and persists them. initReport creates the in-memory header, and
 * addCheckDatail appends detail rows to it. saveReport has to come last: in a single save it
 * writes the header plus one entry row per detail into a new cad_allocreport record.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.AllocReport;

/**
 * 分配报告帮助类：报告保存在 cad_allocreport，检查明细在其分录 entryentity
 */
public class AllocReportHelper {

	public static AllocReport initReport(Long orgId, Long costAccountId, Long periodId, Long manuOrgId,
			String reportType, String appNum) {
		return new AllocReport(orgId, costAccountId, periodId, manuOrgId, reportType, appNum);
	}

	/**
	 * 添加检查明细：检查项（可为空）、相关对象 id（0 为无）、明细信息
	 */
	public static void addCheckDatail(AllocReport report, DynamicObject checkItem, long objId, String detail) {
		// Stores the row as an untyped Object[] in the order checkItem, objId, detail. saveReport
		// reads the elements back by exactly these positions.
		report.getCheckDetails().add(new Object[]{checkItem, objId, detail});
	}

	public static void saveReport(AllocReport report) {
		// Every call creates a fresh record, so saving the same report twice stores it twice.
		DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("cad_allocreport");
		dyn.set("org", report.getOrgId());
		dyn.set("costaccount", report.getCostAccountId());
		dyn.set("period", report.getPeriodId());
		dyn.set("manuorg", report.getManuOrgId());
		dyn.set("reporttype", report.getReportType());
		dyn.set("appnum", report.getAppNum());
		DynamicObjectCollection entries = dyn.getDynamicObjectCollection("entryentity");
		for (Object checkDetail : report.getCheckDetails()) {
			Object[] values = (Object[]) checkDetail;
			DynamicObject entry = entries.addNew();
			entry.set("checkitem", values[0]);
			entry.set("objid", values[1]);
			entry.set("detail", values[2]);
		}
		SaveServiceHelper.save(new DynamicObject[]{dyn});
	}
}
