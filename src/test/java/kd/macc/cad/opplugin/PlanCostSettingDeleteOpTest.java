/*
 * Checks that deleting plan cost rules removes enabled rules and refuses disabled ones. A message
 * is given for each disabled rule, while the rest of the batch is still deleted.
 */
package kd.macc.cad.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class PlanCostSettingDeleteOpTest {
	@Test
	void deletesEnabledRulesAndRefusesDisabledOnes() {
		List<Host.StepResult> r = Host.run("""
				{"data": {"cad_plancostsetting": [
				  {"id": 1, "enable": true}, {"id": 2, "enable": true}, {"id": 3, "enable": false}]},
				 "steps": [{"op": "delete", "entity": "cad_plancostsetting", "ids": [1, 2, 3]}]}""");
		assertEquals(List.of(1L, 2L), r.get(0).successIds);
		assertEquals(List.of("[3] 删除失败，禁用的计划成本配置规则不允许删除。"), r.get(0).messages);
		// Only disabled rule 3 is still stored after the step.
		assertEquals(1, Store.rows("cad_plancostsetting").size());
	}
}
