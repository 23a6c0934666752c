/*
 * Saves four resource-rate records against seeded cost types, units, sub-elements and element
 * mappings, and checks which are refused and what the save writes back. The calcbasis of each
 * record decides which figure is cleared and which is required. Elements come from the sub-element
 * mapping and the currency comes from the cost type, as for resource-out records, but with a
 * different pricerule.
 */
package kd.macc.cad.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;

class ResourceRateSaveOpPluginTest {
	@Test
	void zeroesByBasisAndFillsElementsAndCurrency() {
		// Record 1 uses calcbasis "001" with an amount and an entry row. Record 2 uses "002" with
		// an amount and a qty. Record 3 uses "002" with amount 0.00, and record 4 has no cost
		// type.
		List<Host.StepResult> r = Host.run("""
				{"data": {
				  "cad_costtype": [{"id": 10, "type": "1", "currency": 7}],
				  "bd_measureunits": [{"id": 8, "number": "h"}, {"id": 11, "number": "pcs"}],
				  "cad_resource": [{"id": 1}],
				  "cad_subelement": [{"id": 2, "type": "002"}, {"id": 3, "type": "003"}],
				  "cad_elementdetail": [{"id": 1, "element": 1, "subelement": 2}, {"id": 2, "element": 4, "subelement": 3}]},
				 "steps": [{"op": "save", "entity": "cad_resourcerate", "records": [
				   {"id": 1, "costtype": "@cad_costtype:10", "resource": "@cad_resource:1", "calcbasis": "001",
				    "resourceunit": "@bd_measureunits:8", "amount": 12.00, "subelement": "@cad_subelement:2",
				    "entryentity": [{"attasubelement": "@cad_subelement:3", "attaamt": 5.00, "attaqty": 1.00}]},
				   {"id": 2, "costtype": "@cad_costtype:10", "resource": "@cad_resource:1", "calcbasis": "002",
				    "resourceunit": "@bd_measureunits:11", "amount": 8.00, "qty": 3.00, "subelement": "@cad_subelement:2"},
				   {"id": 3, "costtype": "@cad_costtype:10", "resource": "@cad_resource:1", "calcbasis": "002",
				    "resourceunit": "@bd_measureunits:11", "amount": 0.00, "subelement": "@cad_subelement:2"},
				   {"id": 4, "resource": "@cad_resource:1", "calcbasis": "002",
				    "resourceunit": "@bd_measureunits:11", "amount": 8.00, "subelement": "@cad_subelement:2"}]}]}""");
		assertEquals(List.of(1L, 2L), r.get(0).successIds);
		// With calcbasis "002" a zero header amount counts as missing, so record 3 is refused.
		// Record 4 fails on the missing cost type.
		assertEquals(List.of("[3] 请填写单据头的 “金额”。", "[4] 请填写“成本类型”。"), r.get(0).messages);
		DynamicObject r1 = Store.stored("cad_resourcerate", 1L);
		// Under "001" the 12.00 amount is stored as 0. Element 1 and currency 7 are filled in as
		// for resource-out, while pricerule is expected to be 3 here.
		assertEquals(List.of(0L, 1L, 7L, 3L), List.of(r1.getLong("amount"), r1.getLong("element"), r1.getLong("currency"),
				r1.getLong("pricerule")));
		DynamicObject row = r1.getDynamicObjectCollection("entryentity").get(0);
		assertEquals(List.of(0L, 4L), List.of(row.getLong("attaamt"), row.getLong("attaelement")));
		// Under "002" the amount is kept but the qty of 3.00 is stored as 0, the reverse of what
		// "001" clears.
		assertEquals(0L, Store.stored("cad_resourcerate", 2L).getLong("qty"));
	}
}
