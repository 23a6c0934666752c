/*
 * Checks the save validation of BOM settings. Re-saving an existing setting and adding one for a
 * new material both succeed. A second setting for a cost type and material pair that already has
 * one is refused, and so is a setting with no BOM type. Each refused record gets its own message.
 */
package kd.macc.cad.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

class CadBomSettingSaveOpValidatorTest {
	@Test
	void checksBomAndRefusesDuplicateSetting() {
		List<Host.StepResult> r = Host.run("""
				{"data": {
				  "cad_costtype": [{"id": 10, "name": "CT1", "usematversion": false}],
				  "bd_material": [{"id": 20, "number": "M1", "masterid": 20, "enableproduct": true},
				    {"id": 21, "number": "M2", "masterid": 21, "enableproduct": true}],
				  "cad_bomtype": [{"id": 5}],
				  "cad_costbom": [{"id": 100, "material": "@bd_material:20", "type": "@cad_bomtype:5"},
				    {"id": 101, "material": "@bd_material:21", "type": "@cad_bomtype:5"}],
				  "cad_bomsetting": [{"id": 1, "status": "A", "costtype": "@cad_costtype:10", "material": "@bd_material:20",
				    "bomtype": "@cad_bomtype:5", "bom": "@cad_costbom:100"}]},
				 "steps": [{"op": "save", "entity": "cad_bomsetting", "records": [
				   {"id": 1, "status": "A", "costtype": "@cad_costtype:10", "material": "@bd_material:20",
				    "bomtype": "@cad_bomtype:5", "bom": "@cad_costbom:100"},
				   {"id": 2, "status": "A", "costtype": "@cad_costtype:10", "material": "@bd_material:21",
				    "bomtype": "@cad_bomtype:5", "bom": "@cad_costbom:101"},
				   {"id": 3, "status": "A", "costtype": "@cad_costtype:10", "material": "@bd_material:20",
				    "bomtype": "@cad_bomtype:5", "bom": "@cad_costbom:100"},
				   {"id": 4, "status": "A", "costtype": "@cad_costtype:10", "material": "@bd_material:21", "bom": "@cad_costbom:101"}]}]}""");
		// Record 1 has the stored setting's own id, so it is not counted as a duplicate of itself.
		// Record 3 repeats the CT1 and M1 pair and fails.
		assertEquals(List.of(1L, 2L), r.get(0).successIds);
		// Record 4 shares CT1 and M2 with record 2, but only its missing BOM type is reported.
		assertEquals(List.of("[3] 成本类型“CT1”、物料“M1”已经设置了成本BOM，不允许重复设置。", "[4] 请填写“BOM类型”。"),
				r.get(0).messages);
	}
}
