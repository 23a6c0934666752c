/*
 * Imports plan work rows. Each row's work activity must map to a cost driver, and the stored qty
 * is the sum of the row's entries. Only WA1 (900) has a driver: 950, created by org 100 with
 * allocclass COSTCENTER, isrelatedwork true and appnum sca.
 */
package kd.macc.cad.opplugin.resourcerate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class PlanWorkImportOpTest {
	@Test
	void importsRowsWithTheWorkCostDriver() {
		// moreData begins with a comma so that it extends the data object after the plan scheme
		// array.
		List<Host.StepResult> r = Host.run(PlanImportScenario.of("", """
				 , "cad_new_workactivity": [{"id": 900, "number": "WA1"}, {"id": 901, "number": "WA2"}],
				 "cad_costdriver": [{"id": 950, "createorg": 100, "allocclass": "COSTCENTER", "isrelatedwork": true, "appnum": "sca", "workactivity": 900}]""", "cad_planwork", """
				  {$H: "2024-01"}, "workactivity": {"number": "WA1"}, "entryentity": [{"entryqty": 2.5}, {"entryqty": 3}]},
				  {$H: "2024-01"}, "workactivity": {"number": "WA1"}, "entryentity": [{"entryqty": 1}]},
				  {$H: "2024-01"}, "workactivity": {"number": "WA2"}, "entryentity": [{"entryqty": 1}]}"""));
		// WA2 exists as activity 901, but no driver refers to it, so row 3 fails.
		assertEquals(List.of("row 3: 作业活动“WA2”未找到对应成本动因。", "failed: 1"), r.get(0).messages);
		List<Object> ids = r.get(0).successIds;
		assertEquals(2, ids.size());
		assertEquals(950L, Store.stored("cad_planwork", ids.get(0)).getLong("costdriver.id"));
		// The first record takes driver 950 and qty 2.5 + 3 = 5.5.
		assertEquals("5.5", Store.stored("cad_planwork", ids.get(0)).getBigDecimal("qty").toPlainString());
	}

	@Test
	void blankQtyCountsZeroAndNoEntriesGiveZero() {
		List<Host.StepResult> r = Host.run(PlanImportScenario.of("", """
				 , "cad_new_workactivity": [{"id": 900, "number": "WA1"}],
				 "cad_costdriver": [{"id": 950, "createorg": 100, "allocclass": "COSTCENTER", "isrelatedwork": true, "appnum": "sca", "workactivity": 900}]""", "cad_planwork", """
				  {$H: "2024-01"}, "workactivity": {"number": "WA1"}, "entryentity": [{"entryqty": 2}, {}]},
				  {$H: "2024-01"}, "workactivity": {"number": "WA1"}}"""));
		assertEquals(List.of("failed: 0"), r.get(0).messages);
		List<Object> ids = r.get(0).successIds;
		assertEquals("2", Store.stored("cad_planwork", ids.get(0)).getBigDecimal("qty").toPlainString());
		// An empty entry adds zero, and a row with no entries stores qty 0.
		assertEquals("0", Store.stored("cad_planwork", ids.get(1)).getBigDecimal("qty").toPlainString());
	}
}
