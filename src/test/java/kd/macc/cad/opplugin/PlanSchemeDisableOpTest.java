/*
 * Checks that disabling plan schemes works both for a single scheme and for a batch. It checks
 * that the enable flag is cleared while other stored fields keep their values. It also checks that
 * the operation asks for the number, name and enable fields to be loaded.
 */
package kd.macc.cad.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.host.Host;
import kd.bos.host.Store;

class PlanSchemeDisableOpTest {
	@Test
	void disablesSchemesWithAllTheirFields() {
		List<Host.StepResult> r = Host.run("""
				{"data": {"cad_planscheme": [{"id": 1, "number": "PS1", "name": "P1", "enable": true},
				  {"id": 2, "number": "PS2", "enable": true}, {"id": 3, "number": "PS3", "enable": true}]},
				 "steps": [{"op": "disable", "entity": "cad_planscheme", "ids": [1]},
				   {"op": "disable", "entity": "cad_planscheme", "ids": [2, 3]}]}""");
		assertEquals(List.of(1L), r.get(0).successIds);
		assertEquals(List.of(2L, 3L), r.get(1).successIds);
		assertFalse(Store.stored("cad_planscheme", 1L).getBoolean("enable"));
		// The name, which the disable does not change, still reads P1 afterwards.
		assertEquals("P1", Store.stored("cad_planscheme", 1L).getString("name"));
		PreparePropertysEventArgs e = new PreparePropertysEventArgs();
		new PlanSchemeDisableOp().onPreparePropertys(e);
		// The operation loads only the field keys added in onPreparePropertys, so the test reads
		// them straight from the event.
		assertTrue(e.getFieldKeys().containsAll(List.of("number", "name", "enable")));
	}
}
