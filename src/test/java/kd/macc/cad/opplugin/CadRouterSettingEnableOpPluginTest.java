/*
 * Checks the enable operation of routing settings. For types A and B a clash is found through
 * materials shared with an enabled setting. For type C, which has no material rows, a clash is
 * found by cost type. Each refused row gets a message and the other rows are still enabled.
 */
package kd.macc.cad.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

class CadRouterSettingEnableOpPluginTest {
	@Test
	void refusesSecondEnabledSettingOfSameMaterialOrTypeC() {
		List<Host.StepResult> r = Host.run("""
				{"data": {
				  "cad_costtype": [{"id": 10, "name": "CT1"}],
				  "bd_material": [{"id": 20, "number": "M1"}, {"id": 21, "number": "M2"}],
				  "cad_routersetting": [
				    {"id": 1, "costtype": "@cad_costtype:10", "routertype": "A", "enable": true, "materialentry": [{"material": "@bd_material:20"}]},
				    {"id": 2, "costtype": "@cad_costtype:10", "routertype": "A", "enable": false, "materialentry": [{"material": "@bd_material:20"}]},
				    {"id": 3, "costtype": "@cad_costtype:10", "routertype": "A", "enable": false, "materialentry": [{"material": "@bd_material:21"}]},
				    {"id": 4, "costtype": "@cad_costtype:10", "routertype": "B", "enable": false, "materialentry": [{"material": "@bd_material:20"}]},
				    {"id": 5, "costtype": "@cad_costtype:10", "routertype": "C", "enable": false},
				    {"id": 6, "costtype": "@cad_costtype:10", "routertype": "C", "enable": false}]},
				 "steps": [{"op": "enable", "entity": "cad_routersetting", "ids": [2, 3, 4]},
				   {"op": "enable", "entity": "cad_routersetting", "ids": [5, 6]}]}""");
		// Setting 2 lists M1, like enabled setting 1, and fails. Setting 4 also lists M1 but has
		// type B, and the enabled type A setting does not block it.
		assertEquals(List.of(3L, 4L), r.get(0).successIds);
		assertEquals(List.of("[2] 物料“M1”已经有可用的工艺路线设置，不允许重复启用。"), r.get(0).messages);
		// Settings 5 and 6 are both type C on CT1. The first is enabled and the second is then
		// refused against it.
		assertEquals(List.of(5L), r.get(1).successIds);
		assertEquals(List.of("[6] 成本类型“CT1”已经有可用的工艺类型为C的工艺路线设置，不允许重复启用。"), r.get(1).messages);
	}
}
