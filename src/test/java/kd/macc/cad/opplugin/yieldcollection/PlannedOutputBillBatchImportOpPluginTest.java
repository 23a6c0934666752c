/*
 * Runs the batch import plug-in on five cad_plannedoutputbill rows against the shared
 * planned-output scenario. It then checks which rows are refused, the message each refused row
 * gets, and which records reach the store. Host.run runs the steps in order and returns their
 * results, so the single import step's result is r.get(0).
 */
package kd.macc.cad.opplugin.yieldcollection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class PlannedOutputBillBatchImportOpPluginTest {
	@Test
	void checksPlannedOutputRows() {
		List<Host.StepResult> r = Host.run(PlannedOutputScenario.DATA + """
				 "steps": [{"import": "cad_plannedoutputbill", "plugin": "PlannedOutputBillBatchImportOpPlugin", "rows": [
				  {"costcenter": {"number": "CC01"}, "costaccount": {"number": "CA01"}, "bizdate": "2024-05-10", "planneddate": "2024-05-12", "accountorg": {"number": "ORG1"}, "costobject": {"billno": "CO-1"}},
				  {"costcenter": {"number": "CC02"}, "costaccount": {"number": "CA01"}, "bizdate": "2024-05-10", "planneddate": "2024-05-12", "accountorg": {"number": "ORG1"}, "costobject": {"billno": "CO-2"}, "manuorg": {"number": "ORG1"}},
				  {"costcenter": {"number": "CC02"}, "costaccount": {"number": "CA01"}, "bizdate": "2024-05-10", "planneddate": "2024-05-12", "accountorg": {"number": "ORG1"}, "costobject": {"billno": "CO-2"}},
				  {"costcenter": {"number": "CC01"}, "costaccount": {"number": "CA01"}, "bizdate": "2024-05-10", "planneddate": "2024-05-12", "accountorg": {"number": "ORG1"}, "costobject": {"billno": "CO-2"}},
				  {"costcenter": {"number": "CC01"}, "costaccount": {"number": "CA01"}, "bizdate": "2024-05-10", "planneddate": "2024-05-12", "costobject": {"billno": "CO-1"}}]}]}""");
		// Row numbers count from 1 in input order. Row 3 differs from row 1 only in its cost
		// center and cost object (CC02 and CO-2, the RO rule's center, instead of CC01 and CO-1
		// under PZ), yet only row 3 is expected to ask for a production org. Row 4 pairs CC01 with
		// CO-2, whose cost center is CC02. Row 5 has no accountorg.
		assertEquals(List.of("row 3: 请设置生产组织。", "row 4: 成本中心与成本核算对象对应的成本中心不匹配，请检查。",
				"row 5: 核算组织为空。", "failed: 3"), r.get(0).messages);
		assertEquals(2, Store.rows("cad_plannedoutputbill").size());
		// The two kept records are expected in input order, so index 1 is row 2, whose CO-2 has id
		// 11 in the scenario.
		assertEquals(11L, Store.rows("cad_plannedoutputbill").get(1).getLong("costobject.id"));
	}
}
