/*
 * Imports plan fee bills and checks that a row fails when cost center CC1 does not fit its
 * allocmold. CC1 has orgduty 1; with it, mold "A" passes and "C" is refused.
 */
package kd.macc.cad.opplugin.resourcerate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class PlanFeeBillImportOpTest {
	@Test
	void importsRowsWhoseCostCenterFitsTheAllocType() {
		List<Host.StepResult> r = Host.run(PlanImportScenario.of("", "", "cad_planfeebill", """
				  {$H: "2024-01"}, "allocmold": "A"},
				  {$H: "2024-01"}, "allocmold": "A"},
				  {$H: "2024-01"}, "allocmold": "C"}"""));
		assertEquals(List.of("row 3: 成本中心“CC1”与分配类型“基本生产分配”不匹配。", "failed: 1"), r.get(0).messages);
		List<Object> ids = r.get(0).successIds;
		assertEquals(2, ids.size());
		// The second stored bill keeps allocmold "A" and period 500.
		assertEquals("A", Store.stored("cad_planfeebill", ids.get(1)).getString("allocmold"));
		assertEquals(500L, Store.stored("cad_planfeebill", ids.get(1)).getLong("period.id"));
	}
}
