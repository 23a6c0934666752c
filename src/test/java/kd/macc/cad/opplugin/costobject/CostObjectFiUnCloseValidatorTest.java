/*
 * Unclosing ("fiunclose") is allowed only for cost objects whose ficlose is true. A false flag and
 * an absent flag both get the same per-object refusal, and the closed objects still pass in the
 * same batch.
 */
package kd.macc.cad.opplugin.costobject;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

class CostObjectFiUnCloseValidatorTest {
	@Test
	void onlyClosedCostObjectsMayBeUnclosed() {
		List<Host.StepResult> r = Host.run("""
				{"data": {"cad_costobject": [{"id": 1, "billno": "CO1", "ficlose": true}, {"id": 2, "billno": "CO2", "ficlose": true},
				  {"id": 3, "billno": "CO3", "ficlose": false}, {"id": 4, "billno": "CO4"}]},
				 "steps": [{"op": "fiunclose", "entity": "cad_costobject", "ids": [1, 2, 3, 4]}]}""");
		assertEquals(List.of(1L, 2L), r.get(0).successIds);
		assertEquals(List.of("[3] 单据状态必须为已关闭才能反关闭。", "[4] 单据状态必须为已关闭才能反关闭。"), r.get(0).messages);
	}
}
