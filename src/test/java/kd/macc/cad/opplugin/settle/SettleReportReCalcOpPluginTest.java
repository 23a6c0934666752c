/*
 * Runs four operations on settle reports in turn, and the result depends on the operation key.
 * dofailitem needs the report in its account's current period 41 with status fail or abort.
 * dofailclass refuses report 5, whose sub-task is subrun. confirm with taskId 111 marks that
 * sub-entry succ, and cancel without a taskId passes but changes nothing.
 */
package kd.macc.cad.opplugin.settle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class SettleReportReCalcOpPluginTest {
	@Test
	void dispatchesByOperationKey() {
		// Account 21 also has current period 41, so report 2, of appnum pct, passes the period
		// check as well.
		List<Host.StepResult> r = Host.run("""
				{"data": {"bd_period": [{"id": 40}, {"id": 41}],
				  "cal_sysctrlentity": [{"id": 1, "entry": [{"costaccount": "@cal_bd_costaccount:20", "currentperiod": "@bd_period:41"},
				    {"costaccount": "@cal_bd_costaccount:21", "currentperiod": "@bd_period:41"}]}],
				  "cad_settlereport": [
				    {"id": 1, "costaccount": "@cal_bd_costaccount:20", "period": "@bd_period:41", "appnum": "aca", "status": "fail",
				     "entryentity": [{"id": 11, "subentryentity": [{"id": 111, "substatus": "fail"}]}]},
				    {"id": 2, "costaccount": "@cal_bd_costaccount:21", "period": "@bd_period:41", "appnum": "pct", "status": "abort"},
				    {"id": 3, "costaccount": "@cal_bd_costaccount:20", "period": "@bd_period:40", "appnum": "aca", "status": "fail"},
				    {"id": 4, "costaccount": "@cal_bd_costaccount:20", "period": "@bd_period:41", "appnum": "aca", "status": "succ"},
				    {"id": 5, "costaccount": "@cal_bd_costaccount:20", "period": "@bd_period:41", "appnum": "aca", "status": "abort",
				     "entryentity": [{"id": 51, "subentryentity": [{"id": 511, "substatus": "subrun"}]}]}]},
				 "steps": [{"op": "dofailitem", "entity": "cad_settlereport", "ids": [1, 2, 3, 4]},
				  {"op": "dofailclass", "entity": "cad_settlereport", "ids": [5]},
				  {"op": "confirm", "entity": "cad_settlereport", "ids": [1], "option": {"taskId": "111"}},
				  {"op": "cancel", "entity": "cad_settlereport", "ids": [2]}]}""");
		assertEquals(List.of(1L, 2L), r.get(0).successIds);
		// Report 3 is in period 40 and report 4 is already succ, so each is refused.
		assertEquals(List.of("[3] 操作失败，不允许对非当前期间数据进行操作。", "[4] 操作失败，报告状态为“失败”或“终止执行”时才允许重新运算。"),
				r.get(0).messages);
		// Report 5 gets two messages in one step: one for its running sub-task and one for a
		// running task in cost account 20.
		assertEquals(List.of("[5] 操作失败，报告还存在运行中的子任务，请稍后操作。", "[5] 操作失败。当前账簿存在运行中的任务，不允许执行。"),
				r.get(1).messages);
		// The sub-entry with id 111 moves from fail to succ.
		assertEquals("succ", Store.stored("cad_settlereport", 1L).getDynamicObjectCollection("entryentity").get(0)
				.getDynamicObjectCollection("subentryentity").get(0).getString("substatus"));
		// cancel without a taskId dispatches nothing
		assertEquals(List.of(2L), r.get(3).successIds);
		// Report 2 ends as running: dofailitem changed it from abort, and cancel left it alone.
		assertEquals("running", Store.stored("cad_settlereport", 2L).getString("status"));
	}
}
