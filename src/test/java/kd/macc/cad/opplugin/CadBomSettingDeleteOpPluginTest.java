/*
 * Checks that deleting BOM settings goes ahead whether or not they are enabled. It also goes ahead
 * when a calculation simulation result shares the cost type and key column of one of them.
 */
package kd.macc.cad.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class CadBomSettingDeleteOpPluginTest {
	@Test
	void deletesSettingsEvenWithSimulationResults() {
		List<Host.StepResult> r = Host.run("""
				{"data": {"cad_costtype": [{"id": 10, "number": "CT1"}],
				  "cad_bomsetting": [
				    {"id": 1, "number": "BS1", "costtype": "@cad_costtype:10", "keycol": "k1", "enable": true},
				    {"id": 2, "number": "BS2", "costtype": "@cad_costtype:10", "keycol": "k2", "enable": false},
				    {"id": 3, "number": "BS3", "costtype": "@cad_costtype:10", "keycol": "k3"}],
				  "cad_calcsimulationresult": [{"id": 50, "costtype": "@cad_costtype:10", "keycol": "k1"}]},
				 "steps": [{"op": "delete", "entity": "cad_bomsetting", "ids": [1, 2]}]}""");
		assertEquals(List.of(1L, 2L), r.get(0).successIds);
		assertEquals(List.of(), r.get(0).messages);
		// The step's deleted map is keyed by entity and lists the removed ids in request order.
		assertEquals(List.of(1L, 2L), r.get(0).deleted.get("cad_bomsetting"));
		// Setting 3 was not in the delete step, so it is the only row left.
		assertEquals(1, Store.rows("cad_bomsetting").size());
	}
}
