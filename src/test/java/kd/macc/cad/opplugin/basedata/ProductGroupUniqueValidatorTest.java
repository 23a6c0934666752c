/*
 * Saves product groups and checks the auxiliary-property rules on entry rows. A material that uses
 * an auxiliary property marked to affect price must have one filled in. A grouptype "2" group
 * grouped by bd_auxproperty may not hold a material that does not use auxiliary properties.
 */
package kd.macc.cad.opplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

class ProductGroupUniqueValidatorTest {
	@Test
	void requiresCostAffectingAuxiliaryProperty() {
		// Paint uses auxiliary property 1, marked isaffectprice, and Bolt uses none. Flex value
		// 500 holds a value for "f1", the flexfield of property 1. The doubled backslashes leave
		// the inner quotes escaped in the JSON.
		List<Host.StepResult> r = Host.run("""
				{"data": {
				  "bd_auxproperty": [{"id": 1, "flexfield": "f1"}],
				  "bd_flexauxprop": [{"id": 500, "value": "{\\"f1\\":101}"}],
				  "bd_material": [{"id": 20, "name": "Bolt"}, {"id": 21, "name": "Paint", "isuseauxpty": true,
				    "auxptyentry": [{"auxpty": "@bd_auxproperty:1", "isaffectprice": true}]}]},
				 "steps": [{"op": "save", "entity": "cad_productintogroup", "records": [
				   {"id": 1, "grouptype": "1", "entryentity": [
				     {"material": "@bd_material:20", "producttype": "C", "alloctype": "1"},
				     {"material": "@bd_material:21", "auxpty": "@bd_flexauxprop:500", "producttype": "A", "alloctype": "2", "weight": 0.5}]},
				   {"id": 2, "grouptype": "3", "entryentity": [
				     {"material": "@bd_material:20"}, {"material": "@bd_material:21", "auxpty": "@bd_flexauxprop:500"}]},
				   {"id": 3, "grouptype": "1", "entryentity": [{"material": "@bd_material:21", "producttype": "C", "alloctype": "1"}]},
				   {"id": 4, "grouptype": "2", "groupfield": "bd_auxproperty", "entryentity": [
				     {"material": "@bd_material:20", "auxpty": "@bd_flexauxprop:500"}]}]}]}""");
		// Groups 1 and 2 give Paint an auxiliary value. Bolt rows without one pass.
		assertEquals(List.of(1L, 2L), r.get(0).successIds);
		// Entry rows are counted from 1 and the material is named by its name. Group 3 leaves
		// Paint's value empty, and group 4 groups by auxiliary property on Bolt.
		assertEquals(List.of("[3] 产品信息第1行“Paint”已启用影响成本的辅助属性，请填写辅助属性。",
				"[4] 产品信息第1行“Bolt”未启用辅助属性，请切换分组字段。"), r.get(0).messages);
	}
}
