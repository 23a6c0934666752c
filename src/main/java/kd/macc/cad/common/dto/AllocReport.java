/*
 * One allocation report held in memory, with a header fixed by the constructor and a growing list
 * of check details. AllocReportHelper creates it, appends details to it and finally writes both to
 * storage.
 */
package kd.macc.cad.common.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * 分配报告：一次分配的表头（组织、账簿、期间、生产组织、报告类型、应用）与检查明细
 */
public class AllocReport {

	private final Long orgId;

	private final Long costAccountId;

	private final Long periodId;

	private final Long manuOrgId;

	private final String reportType;

	private final String appNum;

	/**
	 * 检查明细
	 */
	private final List<Object> checkDetails = new ArrayList<>(10);

	public AllocReport(Long orgId, Long costAccountId, Long periodId, Long manuOrgId, String reportType, String appNum) {
		this.orgId = orgId;
		this.costAccountId = costAccountId;
		this.periodId = periodId;
		this.manuOrgId = manuOrgId;
		this.reportType = reportType;
		this.appNum = appNum;
	}

	public Long getOrgId() {
		return orgId;
	}

	public Long getCostAccountId() {
		return costAccountId;
	}

	public Long getPeriodId() {
		return periodId;
	}

	public Long getManuOrgId() {
		return manuOrgId;
	}

	public String getReportType() {
		return reportType;
	}

	public String getAppNum() {
		return appNum;
	}

	/**
	 * Returns the live list, not a copy. AllocReportHelper appends Object[] rows to it and casts
	 * every element back to Object[] when saving, so elements of any other type would fail there.
	 */
	public List<Object> getCheckDetails() {
		return checkDetails;
	}
}
