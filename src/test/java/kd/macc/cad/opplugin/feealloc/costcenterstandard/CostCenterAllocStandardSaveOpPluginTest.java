/*
 * Saves four allocation standard bills and checks the entry rules and the default dates. A bill
 * passes when each entry's cost center is not of orgduty 4, and the entry names a material or a
 * material group but not both. A saved bill gets an effectdate and an expdate although none was
 * given.
 */
package kd.macc.cad.opplugin.feealloc.costcenterstandard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class CostCenterAllocStandardSaveOpPluginTest {
	@Test
	void savesWithDefaultDatesAndChecksEntries() {
		// CC1 has orgduty 1 and CC2 has orgduty 4; the refusal of bill 4 names CC2's type.
		List<Host.StepResult> r = Host.run("""
				{"data": {"bos_orgduty": [{"id": 1}, {"id": 4}],
				 "bos_costcenter": [{"id": 700, "number": "CC1", "orgduty": 1}, {"id": 701, "number": "CC2", "orgduty": 4}],
				 "bd_materialgroup": [{"id": 80, "standard": 60}], "bd_material": [{"id": 9}]},
				 "steps": [{"op": "save", "entity": "cad_costcenterallocstd", "records": [
				  {"id": 1, "org": 100, "costaccount": 200, "materialgroupstandard": 60,
				   "entryentity": [{"seq": 1, "costcenter": "@bos_costcenter:700", "material": "@bd_material:9"}]},
				  {"id": 2, "org": 100, "costaccount": 200, "materialgroupstandard": 60,
				   "entryentity": [{"seq": 1, "costcenter": "@bos_costcenter:700", "materialgroup": "@bd_materialgroup:80"}]},
				  {"id": 3, "org": 100, "costaccount": 200, "materialgroupstandard": 60,
				   "entryentity": [{"seq": 1, "costcenter": "@bos_costcenter:700", "material": "@bd_material:9", "materialgroup": "@bd_materialgroup:80"}]},
				  {"id": 4, "org": 100, "costaccount": 200, "materialgroupstandard": 60,
				   "entryentity": [{"seq": 1, "costcenter": "@bos_costcenter:701", "material": "@bd_material:9"}]}]}]}""");
		assertEquals(List.of(1L, 2L), r.get(0).successIds);
		// Bill 4's message comes before bill 3's, so the cost center check reports before the
		// per-row field check rather than in id order.
		assertEquals(List.of("[4] 成本中心“CC2”类型为基本生产。", "[3] 第1行物料和物料分类同时有值。"), r.get(0).messages);
		// Only the two passing bills are stored.
		assertEquals(2, Store.rows("cad_costcenterallocstd").size());
		assertNotNull(Store.stored("cad_costcenterallocstd", 2L).getDate("effectdate"));
		assertNotNull(Store.stored("cad_costcenterallocstd", 2L).getDate("expdate"));
	}
}
