/*
 * Un-audits three cost-center groups in two steps, one with the enableEffect option and one
 * without, and checks the rows left in the store. With the option, each group goes back to
 * editable and an audited copy of its old state is added, with the copy's expiry joined to the
 * group's new effect date. Without the option, the group is only un-audited.
 */
package kd.macc.cad.opplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.macc.cad.algox.function.TimeUtils;

class CostCenterGroupUnAuditOpPluginTest {
	@Test
	void keepsAnExpiredCopyWhenEffectIsEnabled() {
		// All three groups start audited ("C") by auditor 7 with a far expiry date. The first step
		// passes enableEffect "true" as an option string; the second step passes no option.
		List<Host.StepResult> r = Host.run("""
				{"data": {"cad_costcentergroup": [
				  {"id": 1, "number": "G1", "status": "C", "auditor": 7, "auditdate": "2024-05-01", "expdate": "2999-12-31"},
				  {"id": 2, "number": "G2", "status": "C", "auditor": 7, "auditdate": "2024-05-02", "expdate": "2999-12-31"},
				  {"id": 3, "number": "G3", "status": "C", "auditor": 7, "auditdate": "2024-05-03", "expdate": "2999-12-31"}]},
				 "steps": [
				  {"op": "unaudit", "entity": "cad_costcentergroup", "ids": [1, 2], "option": {"enableEffect": "true"}},
				  {"op": "unaudit", "entity": "cad_costcentergroup", "ids": [3]}]}""");
		assertEquals(List.of(1L, 2L), r.get(0).successIds);
		assertEquals(List.of(3L), r.get(1).successIds);
		List<DynamicObject> rows = Store.rows("cad_costcentergroup");
		// Three seeded rows plus one copy each for G1 and G2 make five rows.
		assertEquals(5, rows.size());
		// Copies are found by a number that starts with the original number followed by "-".
		DynamicObject copy = rows.stream().filter(d -> d.getString("number").startsWith("G1-")).findFirst().get();
		assertEquals("C", copy.getString("status"));
		assertEquals(7L, copy.getLong("auditor"));
		// The copy ends on the date the original now starts from, so the two periods meet.
		assertEquals(copy.getDate("expdate"), Store.stored("cad_costcentergroup", 1L).getDate("effectdate"));
		// The original's expiry is reset to the default expiry date.
		assertEquals(TimeUtils.getDeFaultExpDate(), Store.stored("cad_costcentergroup", 1L).getDate("expdate"));
		// Without the option the group goes to "A" and no "G3-" copy is made.
		assertEquals("A", Store.stored("cad_costcentergroup", 3L).getString("status"));
		assertTrue(rows.stream().noneMatch(d -> d.getString("number").startsWith("G3-")));
	}
}
