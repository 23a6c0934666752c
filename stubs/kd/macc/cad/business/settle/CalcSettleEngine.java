// Stand-in, not the project's settlement engine: the settlement calculation is not in this code. This plain
// stand-in only does what its callers observe, on the settle report records (entity cad_settlereport: costaccount,
// period, appnum, status, entryentity.subentryentity with substatus) in the store: a dispatched task changes the
// report's status (and the named task's substatus) as its in-type says, and getRunningSettleReport reads the
// reports whose status is "running" (a status of this stand-in: dispatched and not finished).
package kd.macc.cad.business.settle;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;

public class CalcSettleEngine {

	public static final String REPORT_ENTITY = "cad_settlereport";

	/** Report status of a dispatched task that is queued or running. */
	public static final String SETTLESTATUS_RUNNING = "running";

	/**
	 * abort: the report becomes aborted (its running sub-tasks are left to finish).
	 * failed items / failed class / in order: the report runs again, the given task (if any) is running.
	 * next: the given task takes the result's status, and the report runs on with the next step.
	 * cancel run: the given task and the report become aborted.
	 */
	public static void dispatchTask(long reportId, Long taskId, String inType, CalcSettleResult result) {
		DynamicObject[] reports = BusinessDataServiceHelper.load(REPORT_ENTITY, "status,entryentity,entryentity.subentryentity",
				new QFilter[]{new QFilter("id", "=", reportId)});
		if (reports.length == 0) {
			return;
		}
		DynamicObject report = reports[0];
		DynamicObject task = null;
		for (DynamicObject step : report.getDynamicObjectCollection("entryentity")) {
			for (DynamicObject sub : step.getDynamicObjectCollection("subentryentity")) {
				if (taskId != null && taskId != 0L && taskId == sub.getLong("id")) {
					task = sub;
				}
			}
		}
		String status;
		String taskStatus = null;
		if (CalcSettleEnum.SETTLE_INTYPE_ABORT.getValue().equals(inType)) {
			status = CalcSettleEnum.SETTLESTATUS_ABORT.getValue();
		} else if (CalcSettleEnum.SETTLE_INTYPE_CANCELRUN.getValue().equals(inType)) {
			status = CalcSettleEnum.SETTLESTATUS_ABORT.getValue();
			taskStatus = CalcSettleEnum.SETTLESTATUS_ABORT.getValue();
		} else if (CalcSettleEnum.SETTLE_INTYPE_NEXT.getValue().equals(inType)) {
			status = SETTLESTATUS_RUNNING;
			taskStatus = result == null ? null : result.getStatus();
		} else {
			status = SETTLESTATUS_RUNNING;
			taskStatus = CalcSettleEnum.SETTLESUB_RUN.getValue();
		}
		report.set("status", status);
		if (task != null && taskStatus != null) {
			task.set("substatus", taskStatus);
		}
		SaveServiceHelper.update(new DynamicObject[]{report});
	}

	/** The cost accounts (of the given ones) that have a running report in the period and app. */
	public static Set<Long> getRunningSettleReport(List<Long> costAccountIds, Long periodId, String appnum) {
		QFilter filter = new QFilter("costaccount", "in", costAccountIds);
		filter.and("period", "=", periodId);
		filter.and("appnum", "=", appnum);
		filter.and("status", "=", SETTLESTATUS_RUNNING);
		Set<Long> running = new HashSet<>();
		for (DynamicObject row : QueryServiceHelper.query(REPORT_ENTITY, "costaccount", filter.toArray())) {
			running.add(row.getLong("costaccount"));
		}
		return running;
	}
}
