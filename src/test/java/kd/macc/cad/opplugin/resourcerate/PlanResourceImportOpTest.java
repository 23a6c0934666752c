/*
 * Imports plan resource rows. A period is found only when its periodtype matches policy 300's
 * periodtype 400, and the stored bizdate takes the period's enddate.
 */
package kd.macc.cad.opplugin.resourcerate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class PlanResourceImportOpTest {
	@Test
	void importsRowsWhosePeriodFitsThePolicy() {
		List<Host.StepResult> r = Host.run(PlanImportScenario.of(", {\"id\": 501, \"number\": \"2024-02\", \"periodtype\": 401}, {\"id\": 502, \"number\": \"2024-03\", \"periodtype\": 400, \"enddate\": \"2024-03-31\"}", "", "cad_planresource", """
				  {$H: "2024-01"}},
				  {$H: "2024-03"}},
				  {$H: "2024-02"}}"""));
		// 2024-02 exists but has periodtype 401, so row 3 fails.
		assertEquals(List.of("row 3: 核算期间“2024-02”未找到对应数据。", "failed: 1"), r.get(0).messages);
		List<Object> ids = r.get(0).successIds;
		assertEquals(2, ids.size());
		assertEquals(502L, Store.stored("cad_planresource", ids.get(1)).getLong("period.id"));
		// Period 502 ends on 2024-03-31, and that date becomes the bizdate.
		assertEquals("2024-03-31", new java.text.SimpleDateFormat("yyyy-MM-dd").format(Store.stored("cad_planresource", ids.get(1)).getDate("bizdate")));
	}
}
