/*
 * Checks that the single-row import of cost drivers refuses a row flagged as complex, here with
 * the flag given as the text TRUE, and still stores the other rows.
 */
package kd.macc.cad.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class CostDriverImportOpPluginTest {
	@Test
	void refusesComplexDrivers() {
		List<Host.StepResult> r = Host.run("""
				{"data": {"bos_org": [{"id": 100, "number": "O1"}]},
				 "steps": [{"import": "cad_costdriver", "plugin": "CostDriverImportOpPlugin", "option": {"importtype": "new"}, "rows": [
				  {"number": "CDA", "allocclass": "COSTCENTER", "iscomplexcd": false, "appnum": "cad"},
				  {"number": "CDB", "allocclass": "COSTCENTER", "appnum": "cad"},
				  {"number": "CDX", "allocclass": "COSTCENTER", "iscomplexcd": "TRUE", "formula": "CDA+CDB", "appnum": "cad"}]}]}""");
		assertEquals(List.of("row 3: 导入失败，不支持复合成本动因导入。", "failed: 1"), r.get(0).messages);
		assertEquals(2, r.get(0).successIds.size());
		// The refused driver is not stored, which leaves the two plain drivers.
		assertEquals(2, Store.rows("cad_costdriver").size());
	}
}
