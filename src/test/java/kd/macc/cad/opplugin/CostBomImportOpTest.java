/*
 * Checks importing cost BOMs as new rows. A row whose main product also appears among its
 * co-product entries is refused. Rows that give no control strategy take the one configured for
 * their own creating organization.
 */
package kd.macc.cad.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class CostBomImportOpTest {
	@Test
	void refusesRepeatedNumbersAndFillsControlStrategy() {
		List<Host.StepResult> r = Host.run("""
				{"data": {"bos_org": [{"id": 100, "number": "O1"}, {"id": 200, "number": "O2", "parent": "@bos_org:100"}],
				  "bd_ctrlstrategy": [{"id": 1, "entity": "cad_costbom", "createorg": "@bos_org:100", "ctrlstrategy": "5"},
				    {"id": 2, "entity": "cad_costbom", "createorg": "@bos_org:200", "ctrlstrategy": "2"}],
				  "cad_costbom": [{"id": 1, "number": "B0", "createorg": "@bos_org:100", "ctrlstrategy": "1"}]},
				 "steps": [{"import": "cad_costbom", "option": {"importtype": "new"}, "rows": [
				  {"number": "B1", "createorg": {"number": "O1"}, "material": {"number": "M1"},
				   "copentry": [{"copentrymaterial": {"number": "M2"}}, {"copentrymaterial": {"number": "M3"}}]},
				  {"number": "B2", "createorg": {"number": "O2"}, "material": {"number": "M4"}, "copentry": []},
				  {"number": "B3", "createorg": {"number": "O1"}, "material": {"number": "M5"}, "ctrlstrategy": "1", "copentry": []},
				  {"number": "B4", "createorg": {"number": "O1"}, "material": {"number": "M1"},
				   "copentry": [{"copentrymaterial": {"number": "M2"}}, {"copentrymaterial": {"number": "M1"}}]}]}]}""");
		// Row 4 has M1 both as its main material and in its co-product entries. Rows are counted
		// from one, and a last line gives the number of failed rows.
		assertEquals(List.of("row 4: 引入失败。主产品、联产品、副产品编号存在重复。", "failed: 1"), r.get(0).messages);
		assertEquals(3, r.get(0).successIds.size());
		// B1 is created by O1, whose configured strategy is 5.
		assertEquals("5", Store.stored("cad_costbom", r.get(0).successIds.get(0)).getString("ctrlstrategy"));
		// B2 takes O2's own configured strategy, 2, rather than that of its parent O1.
		assertEquals("2", Store.stored("cad_costbom", r.get(0).successIds.get(1)).getString("ctrlstrategy"));
		// B3 gives strategy 1 itself, and that value is kept over O1's configured 5.
		assertEquals("1", Store.stored("cad_costbom", r.get(0).successIds.get(2)).getString("ctrlstrategy"));
	}
}
