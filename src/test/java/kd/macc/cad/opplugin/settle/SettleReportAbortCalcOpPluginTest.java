/*
 * Aborts four settle reports. Running and failed reports become abort, while a finished (succ)
 * report and an already aborted one are refused, each with its own message.
 */
package kd.macc.cad.opplugin.settle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class SettleReportAbortCalcOpPluginTest {
	@Test
	void abortsUnfinishedReports() {
		List<Host.StepResult> r = Host.run("""
				{"data": {"cad_settlereport": [{"id": 1, "status": "running"}, {"id": 2, "status": "fail"},
				    {"id": 3, "status": "succ"}, {"id": 4, "status": "abort"}]},
				 "steps": [{"op": "abortcalc", "entity": "cad_settlereport", "ids": [1, 2, 3, 4]}]}""");
		assertEquals(List.of(1L, 2L), r.get(0).successIds);
		assertEquals(List.of("[3] 操作失败。当前任务已计算完成，不允许执行。", "[4] 操作失败，状态已为终止计算，不需要执行。"), r.get(0).messages);
		assertEquals("abort", Store.stored("cad_settlereport", 1L).getString("status"));
		assertEquals("abort", Store.stored("cad_settlereport", 2L).getString("status"));
		// A refused report keeps its status.
		assertEquals("succ", Store.stored("cad_settlereport", 3L).getString("status"));
	}
}
