/*
 * Checks saving purchase prices. The auxiliary property is cut down to the fields that affect
 * price before the key column is built. The currency is taken from the cost type, and the effect
 * date loses its time of day. Amounts and entry prices are rounded to the currency's price
 * precision, and an empty entry list is refused.
 */
package kd.macc.cad.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;

class PurPriceSaveOpPluginTest {
	@Test
	void fillsKeyElementCurrencyAndAmount() {
		List<Host.StepResult> r = Host.run("""
				{"data": {
				  "bd_currency": [{"id": 7, "priceprecision": 2}],
				  "cad_costtype": [{"id": 10, "type": "1", "currency": "@bd_currency:7"}],
				  "bd_auxproperty": [{"id": 1, "flexfield": "f1"}, {"id": 2, "flexfield": "f2"}],
				  "bd_flexauxprop": [{"id": 500, "value": "{\\"f1\\":101,\\"f2\\":7}"}],
				  "bd_material": [{"id": 20, "masterid": 20, "isuseauxpty": true, "auxptyentry": [
				      {"auxpty": "@bd_auxproperty:1", "isaffectprice": true}, {"auxpty": "@bd_auxproperty:2"}]},
				    {"id": 21, "masterid": 21}],
				  "cad_subelement": [{"id": 3, "type": "001"}, {"id": 4, "type": "002"}],
				  "cad_elementdetail": [{"id": 1, "element": 1, "subelement": 3}, {"id": 2, "element": 2, "subelement": 4}]},
				 "steps": [{"op": "save", "entity": "cad_purprices", "records": [
				   {"id": 1, "billno": "PP1", "costtype": "@cad_costtype:10", "material": "@bd_material:20",
				    "auxpty": "@bd_flexauxprop:500", "amount": 15.00, "effectdate": "2024-06-01 10:30:00", "entryentity": [
				      {"subelement": "@cad_subelement:3", "price": 10.005, "rate": 5.0}, {"subelement": "@cad_subelement:4", "price": 5.00, "rate": 10.0}]},
				   {"id": 2, "billno": "PP2", "costtype": "@cad_costtype:10", "material": "@bd_material:21", "amount": 3.00,
				    "entryentity": [{"subelement": "@cad_subelement:3", "price": 3.00}]},
				   {"id": 3, "billno": "PP3", "costtype": "@cad_costtype:10", "material": "@bd_material:21", "amount": 0.00}]}]}""");
		assertEquals(List.of(1L, 2L), r.get(0).successIds);
		assertEquals(List.of("[3] 物料对应成本子要素信息的分录为空，请完善该分录的数据后再试。"), r.get(0).messages);
		DynamicObject p1 = Store.stored("cad_purprices", 1L);
		// Only f1 is marked as affecting price, so f2 is dropped from the stored value.
		assertEquals("{\"f1\":101}", p1.getString("auxpty.value"));
		// The key holds the id of the auxiliary property stored with the price, together with
		// material 20 and 0 for the unset dimensions.
		assertEquals("auxproperty:" + p1.getLong("auxpty.id") + "@configuredcode:0@lot:0@material:20@project:0@tracknumber:0@wbs:0",
				p1.getString("keycol"));
		// The key row that keycolid points at holds the same key text.
		assertEquals(p1.getString("keycol"), Store.stored("cad_keycol", p1.getLong("keycolid")).getString("keycol"));
		assertEquals(7L, p1.getLong("currency"));
		assertEquals(1L, p1.getLong("pricerule"));
		// The effect date is read from the changed rows that the step reports, with its time of
		// day set to zero.
		assertEquals("2024-06-01 00:00:00", r.get(0).changed.get("cad_purprices").get(0).getString("effectdate"));
		// The given 15.00 is stored as 15.01, which equals the entry prices 10.01 and 5.00 added
		// at precision 2.
		assertEquals("15.01", p1.getString("amount"));
		DynamicObject row1 = p1.getDynamicObjectCollection("entryentity").get(0);
		// 10.005 rounds up to 10.01, subelement 3 maps to element 1, and the given rate 5.0 is
		// stored as 0.
		assertEquals(List.of(1L, "10.01", 0L), List.of(row1.getLong("element"), row1.getString("price"), row1.getLong("rate")));
		assertEquals(2L, p1.getDynamicObjectCollection("entryentity").get(1).getLong("element"));
	}

	@Test
	void auxptyInfoNamesOnlyTheFieldsTheValueHolds() {
		Host.run("""
				{"data": {"bd_auxproperty": [{"id": 1, "flexfield": "f1", "name": "Color", "valuetype": 3},
				  {"id": 2, "flexfield": "f10", "name": "Size", "valuetype": 3}]}}""");
		// Ids 1 and 2 are both passed, but the value only holds f10. f1 is not matched as a prefix
		// of f10, so Color is left out.
		assertEquals("Size:42", CommonOp.getAuptyInfo(Set.of(1L, 2L), "{\"f10\":42}"));
	}
}
