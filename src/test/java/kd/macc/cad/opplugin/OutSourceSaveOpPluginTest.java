/*
 * Checks saving outsourcing prices. The key column is built from the material's dimensions and
 * shared through one key row. The element is taken from the subelement and the currency from the
 * cost type. Entry rows may not repeat an element and subelement pair.
 */
package kd.macc.cad.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;

class OutSourceSaveOpPluginTest {
	@Test
	void fillsKeyElementsAndCurrency() {
		List<Host.StepResult> r = Host.run("""
				{"data": {
				  "cad_costtype": [{"id": 10, "type": "1", "currency": 7}],
				  "bd_material": [{"id": 20, "masterid": 20}],
				  "cad_subelement": [{"id": 2, "type": "002"}, {"id": 3, "type": "003"}],
				  "cad_elementdetail": [{"id": 1, "element": 1, "subelement": 2}, {"id": 2, "element": 4, "subelement": 3}]},
				 "steps": [{"op": "save", "entity": "cad_outsourceprice", "records": [
				   {"id": 1, "costtype": "@cad_costtype:10", "material": "@bd_material:20", "price": 5.00, "matversion": 9,
				    "subelement": "@cad_subelement:2", "entryentity": [{"extsubelement": "@cad_subelement:3", "amount": 2.00}]},
				   {"id": 2, "costtype": "@cad_costtype:10", "material": "@bd_material:20", "price": 6.00, "subelement": "@cad_subelement:2"},
				   {"id": 3, "costtype": "@cad_costtype:10", "material": "@bd_material:20", "price": 7.00, "subelement": "@cad_subelement:2",
				    "entryentity": [{"extsubelement": "@cad_subelement:3"}, {"extsubelement": "@cad_subelement:3"}]}]}]}""");
		assertEquals(List.of(1L, 2L), r.get(0).successIds);
		// Record 3's two entry rows both name subelement 3, and the second one is reported,
		// counting from one.
		assertEquals(List.of("[3] 分录第2行成本要素与成本子要素重复。"), r.get(0).messages);
		DynamicObject o1 = Store.stored("cad_outsourceprice", 1L);
		DynamicObject o2 = Store.stored("cad_outsourceprice", 2L);
		// Dimensions that are not set show as 0, and the material part holds id 20.
		assertEquals("auxproperty:0@configuredcode:0@lot:0@material:20@project:0@tracknumber:0@wbs:0", o1.getString("keycol"));
		// Prices 1 and 2 have the same key, so they point at the same single key column row.
		assertEquals(o1.getLong("keycolid"), o2.getLong("keycolid"));
		assertEquals(1, Store.rows("cad_keycol").size());
		// The matversion of 9 given on save is stored as 0, and pricerule comes out as 2.
		assertEquals(List.of(1L, 7L, 0L, 2L), List.of(o1.getLong("element"), o1.getLong("currency"), o1.getLong("matversion"),
				o1.getLong("pricerule")));
		// The entry's subelement 3 maps to element 4 through the detail table.
		assertEquals(4L, o1.getDynamicObjectCollection("entryentity").get(0).getLong("extelement"));
	}
}
