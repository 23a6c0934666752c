/*
 * Exercises the save validation of routing settings against these faults: material rows that clash
 * with a stored setting, a material using a price-affecting auxiliary property that is left empty,
 * an unknown cost type, a routing type outside A, B and C, and a second type C setting for the
 * same cost type.
 */
package kd.macc.cad.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

class CadRouterSettingSaveOpValidatorTest {
	@Test
	void checksHeaderMaterialsAndDuplicates() {
		List<Host.StepResult> r = Host.run("""
				{"data": {
				  "cad_costtype": [{"id": 10, "name": "CT1"}],
				  "bd_auxproperty": [{"id": 1, "flexfield": "f1"}],
				  "bd_flexauxprop": [{"id": 500, "value": "{\\"f1\\":101}"}],
				  "bd_material": [{"id": 20, "number": "M1"}, {"id": 21, "number": "M2", "isuseauxpty": true,
				    "auxptyentry": [{"auxpty": "@bd_auxproperty:1", "isaffectprice": true}]}],
				  "cad_router": [{"id": 1}],
				  "cad_routersetting": [{"id": 1, "costtype": "@cad_costtype:10", "router": "@cad_router:1", "routertype": "A",
				    "materialentry": [{"material": "@bd_material:20"}]}]},
				 "steps": [{"op": "save", "entity": "cad_routersetting", "records": [
				   {"id": 2, "costtype": "@cad_costtype:10", "router": "@cad_router:1", "routertype": "B", "materialentry": [
				     {"material": "@bd_material:20"}, {"material": "@bd_material:21", "auxpty": "@bd_flexauxprop:500"}]},
				   {"id": 3, "costtype": "@cad_costtype:10", "router": "@cad_router:1", "routertype": "C"},
				   {"id": 4, "costtype": "@cad_costtype:10", "router": "@cad_router:1", "routertype": "A",
				     "materialentry": [{"material": "@bd_material:20"}, {"material": "@bd_material:21"}]},
				   {"id": 5, "router": "@cad_router:1", "routertype": "D"}]},
				  {"op": "save", "entity": "cad_routersetting", "records": [
				   {"id": 6, "costtype": "@cad_costtype:10", "router": "@cad_router:1", "routertype": "C"}]}]}""");
		// Record 2 reuses M1 but has type B and fills M2's auxiliary property, so it saves. Record
		// 3 is the first type C setting for CT1.
		assertEquals(List.of(2L, 3L), r.get(0).successIds);
		// Record 4 gets one message per fault, with entry rows counted from one. Record 5 gets
		// both its cost type and routing type messages, so checking goes on after the first
		// failure of a record.
		assertEquals(List.of("[4] 物料信息第1行物料“M1”已经设置了工艺路线，不允许重复设置。", "[4] 请填写“物料信息.辅助属性”字段",
				"[5] 成本类型不存在。", "[5] 工艺类型所填值不正确，正确为(A,B,C)。"), r.get(0).messages);
		// Record 3, saved in the previous step, is now the type C setting that record 6 clashes
		// with.
		assertEquals(List.of("[6] 成本类型“CT1”已经设置了工艺类型为C的工艺路线，不允许重复设置。"), r.get(1).messages);
	}
}
