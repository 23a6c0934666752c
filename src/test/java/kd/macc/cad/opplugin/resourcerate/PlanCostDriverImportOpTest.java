/*
 * Imports plan cost driver rows through the shared scenario. Each row's period must resolve to a
 * bd_period, and the stored qty is the sum of the row's entryqty values.
 */
package kd.macc.cad.opplugin.resourcerate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class PlanCostDriverImportOpTest {
	@Test
	void importsValidRowsWithPeriodAndQty() {
		List<Host.StepResult> r = Host.run(PlanImportScenario.of("", "", "cad_plancostdriver", """
				  {$H: "2024-01"}, "entryentity": [{"entryqty": 2.5}, {"entryqty": 3}]},
				  {$H: "2024-01"}, "entryentity": [{"entryqty": 4}]},
				  {$H: "2099-01"}, "entryentity": [{"entryqty": 1}]}"""));
		// No bd_period has number 2099-01, so row 3 fails, and the last message counts one
		// failure.
		assertEquals(List.of("row 3: 核算期间“2099-01”未找到对应数据。", "failed: 1"), r.get(0).messages);
		List<Object> ids = r.get(0).successIds;
		assertEquals(2, ids.size());
		// For the first record, 2.5 + 3 = 5.5.
		assertEquals("5.5", Store.stored("cad_plancostdriver", ids.get(0)).getBigDecimal("qty").toPlainString());
		// Period 2024-01 resolves to bd_period 500.
		assertEquals(500L, Store.stored("cad_plancostdriver", ids.get(1)).getLong("period.id"));
	}

	@Test
	void blankQtyCountsZeroAndNoEntriesGiveZero() {
		List<Host.StepResult> r = Host.run(PlanImportScenario.of("", "", "cad_plancostdriver", """
				  {$H: "2024-01"}, "entryentity": [{"entryqty": 2}, {}]},
				  {$H: "2024-01"}}"""));
		// With every row valid, the summary line still appears, reporting failed: 0.
		assertEquals(List.of("failed: 0"), r.get(0).messages);
		List<Object> ids = r.get(0).successIds;
		assertEquals("2", Store.stored("cad_plancostdriver", ids.get(0)).getBigDecimal("qty").toPlainString());
		// An empty entry adds zero (2 + 0 = 2), and a row with no entryentity stores qty 0.
		assertEquals("0", Store.stored("cad_plancostdriver", ids.get(1)).getBigDecimal("qty").toPlainString());
	}
}
