/*
 * Checks that enabling a BOM setting is refused when another enabled setting already has the same
 * cost type and material. The earlier setting can be one already stored or one enabled earlier in
 * the same call.
 */
package kd.macc.cad.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

class BomSettingEnableOpValidateTest {
	@Test
	void refusesSecondEnabledSettingOfSameKey() {
		List<Host.StepResult> r = Host.run("""
				{"data": {
				  "cad_costtype": [{"id": 10, "name": "CT1"}],
				  "bd_material": [{"id": 20, "number": "M1"}, {"id": 21, "number": "M2"}],
				  "cad_bomsetting": [
				    {"id": 1, "number": "BS1", "costtype": "@cad_costtype:10", "material": "@bd_material:20", "enable": true},
				    {"id": 2, "number": "BS2", "costtype": "@cad_costtype:10", "material": "@bd_material:20", "enable": false},
				    {"id": 3, "number": "BS3", "costtype": "@cad_costtype:10", "material": "@bd_material:21", "enable": false},
				    {"id": 4, "number": "BS4", "costtype": "@cad_costtype:10", "material": "@bd_material:21", "enable": false}]},
				 "steps": [{"op": "enable", "entity": "cad_bomsetting", "ids": [2]},
				   {"op": "enable", "entity": "cad_bomsetting", "ids": [3, 4]}]}""");
		// Setting 2 clashes with stored enabled setting 1 on CT1 and M1, so nothing is enabled in
		// this step.
		assertEquals(List.of(), r.get(0).successIds);
		assertEquals(List.of("[2] BS2: 成本类型“CT1”、物料“M1”已经有可用的成本BOM，不允许重复启用。"), r.get(0).messages);
		// Settings 3 and 4 both start disabled and share M2. The first in the batch is enabled and
		// the second is then refused, so the check also sees rows enabled in the same call.
		assertEquals(List.of(3L), r.get(1).successIds);
		assertEquals(List.of("[4] BS4: 成本类型“CT1”、物料“M2”已经有可用的成本BOM，不允许重复启用。"), r.get(1).messages);
	}
}
