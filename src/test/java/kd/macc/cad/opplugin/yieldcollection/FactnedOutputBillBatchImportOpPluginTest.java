/*
 * Imports new output bills. Each imported bill is stored with completetype EXCEL, even when the
 * row gives HAND, while the stored bill F0 keeps HAND.
 */
package kd.macc.cad.opplugin.yieldcollection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class FactnedOutputBillBatchImportOpPluginTest {
	@Test
	void marksImportedBillsAsExcel() {
		List<Host.StepResult> r = Host.run("""
				{"data": {"bos_org": [{"id": 100, "number": "O1"}],
				  "cad_factnedoutputbill": [{"id": 1, "billno": "F0", "org": "@bos_org:100", "completetype": "HAND"}]},
				 "steps": [{"import": "cad_factnedoutputbill", "option": {"importtype": "new"}, "rows": [
				  {"billno": "F1", "org": {"number": "O1"}}, {"billno": "F2", "org": {"number": "O1"}, "completetype": "HAND"}, {}]}]}""");
		// The empty third row counts neither as a failure nor as a saved bill, leaving two
		// successes.
		assertEquals(List.of("failed: 0"), r.get(0).messages);
		assertEquals(2, r.get(0).successIds.size());
		for (Object id : r.get(0).successIds) {
			assertEquals("EXCEL", Store.stored("cad_factnedoutputbill", id).getString("completetype"));
		}
		assertEquals("HAND", Store.stored("cad_factnedoutputbill", 1L).getString("completetype"));
	}
}
