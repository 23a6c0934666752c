/*
 * Runs the single-row import plug-in for cad_plannedoutputbill on four scenario rows. It checks
 * the per-row refusal messages, the ids of the saved bills, and what the import put on the first
 * saved bill.
 */
package kd.macc.cad.opplugin.yieldcollection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;

class PlannedOutputBillImportOpPluginTest {
	@Test
	void checksPlannedOutputRows() {
		List<Host.StepResult> r = Host.run(PlannedOutputScenario.DATA + """
				 "steps": [{"import": "cad_plannedoutputbill", "plugin": "PlannedOutputBillImportOpPlugin", "rows": [
				  {"costcenter": {"number": "CC01"}, "costaccount": {"number": "CA01"}, "accountorg": {"number": "ORG1"}, "costobject": {"billno": "CO-1"}},
				  {"costcenter": {"number": "CC02"}, "costaccount": {"number": "CA01"}, "accountorg": {"number": "ORG1"}, "costobject": {"billno": "CO-2"}, "manuorg": {"number": "ORG1"}},
				  {"costcenter": {"number": "CC01"}, "costaccount": {"number": "CA01"}, "accountorg": {"number": "ORG2"}, "costobject": {"billno": "CO-1"}},
				  {"costaccount": {"number": "CA01"}, "accountorg": {"number": "ORG1"}, "costobject": {"billno": "CO-1"}}]}]}""");
		// Row 3 names ORG2, while CC01's accountorg is ORG1 (id 100). Row 4 has no costcenter at
		// all, so it fails on the empty number before any matching.
		assertEquals(List.of("row 3: 核算组织与成本中心对应的核算组织不匹配，请检查。", "row 4: 成本中心编码为空。", "failed: 2"), r.get(0).messages);
		assertEquals(2, r.get(0).successIds.size());
		DynamicObject bill = Store.stored("cad_plannedoutputbill", r.get(0).successIds.get(0));
		// No input row carries a source, so the expected "1" must be set on the way through the
		// import.
		assertEquals("1", bill.getString("source"));
		// The first success id is row 1's: it is the only kept row with CO-1, which has id 10. Row
		// 2 has CO-2, id 11.
		assertEquals(10L, bill.getLong("costobject.id"));
	}
}
