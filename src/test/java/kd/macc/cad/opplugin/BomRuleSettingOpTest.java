/*
 * Checks that saving BOM rule settings allows only one BOM source per cost type. A batch of new
 * rules whose sources agree with the stored rule is saved. A later rule that gives cost type CT1 a
 * different source is refused, with a message that names the cost type.
 */
package kd.macc.cad.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

class BomRuleSettingOpTest {
	@Test
	void keepsOneBomSourcePerCostType() {
		List<Host.StepResult> r = Host.run("""
				{"data": {"cad_costtype": [{"id": 10, "name": "CT1"}, {"id": 11, "name": "CT2"}],
				  "cad_bomrulesetting": [{"id": 1, "costtype": "@cad_costtype:10", "srcbom": "cad_costbom", "enable": true}]},
				 "steps": [
				  {"op": "save", "entity": "cad_bomrulesetting", "records": [
				    {"id": 2, "costtype": "@cad_costtype:10", "srcbom": "cad_costbom", "enable": true},
				    {"id": 3, "costtype": "@cad_costtype:11", "srcbom": "pdm_bom", "enable": true}]},
				  {"op": "save", "entity": "cad_bomrulesetting", "records": [
				    {"id": 4, "costtype": "@cad_costtype:10", "srcbom": "pdm_bom", "enable": true}]}]}""");
		// Record 2 repeats stored rule 1's source for cost type 10, so a matching repeat is not
		// treated as a conflict.
		assertEquals(List.of(2L, 3L), r.get(0).successIds);
		assertEquals(List.of(), r.get(0).messages);
		assertEquals(List.of(), r.get(1).successIds);
		assertEquals(List.of("[4] 成本类型“CT1”已设置了BOM来源为成本BOM，不能再设置为制造BOM，请重新设置。"), r.get(1).messages);
	}
}
