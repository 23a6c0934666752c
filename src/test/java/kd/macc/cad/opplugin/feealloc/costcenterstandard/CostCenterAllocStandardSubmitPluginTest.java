/*
 * Submits allocation standard bills against the stored bill S1. A cost center may be paired with a
 * given material or material group in only one bill. The two submit steps run in turn, and the
 * second checks a bill that has no billno yet.
 */
package kd.macc.cad.opplugin.feealloc.costcenterstandard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class CostCenterAllocStandardSubmitPluginTest {
	@Test
	void refusesEntriesSetInAnotherBill() {
		// S1 holds cost center 700 with material 9 and with group 80. Bills 2 and 3 repeat those
		// pairs, while bill 4, using center 702, and bill 5, using group 81, bring new pairs.
		List<Host.StepResult> r = Host.run("""
				{"data": {"cad_costcenterallocstd": [{"id": 1, "billno": "S1", "billstatus": "B", "org": 100, "costaccount": 200,
				   "entryentity": [{"seq": 1, "costcenter": 700, "material": 9}, {"seq": 2, "costcenter": 700, "materialgroup": 80}]}]},
				 "steps": [{"op": "submit", "entity": "cad_costcenterallocstd", "records": [
				  {"id": 2, "billno": "S2", "billstatus": "A", "org": 100, "costaccount": 200, "entryentity": [{"seq": 1, "costcenter": 700, "material": 9}]},
				  {"id": 3, "billno": "S3", "billstatus": "A", "org": 100, "costaccount": 200, "entryentity": [{"seq": 1, "costcenter": 700, "materialgroup": 80}]},
				  {"id": 4, "billno": "S4", "billstatus": "A", "org": 100, "costaccount": 200, "entryentity": [{"seq": 1, "costcenter": 702, "material": 9}]},
				  {"id": 5, "billno": "S5", "billstatus": "A", "org": 100, "costaccount": 200, "entryentity": [{"seq": 1, "costcenter": 700, "materialgroup": 81}]},
				  {"id": 6, "billno": "S6", "billstatus": "A", "org": 100, "costaccount": 200, "entryentity": [
				   {"seq": 1, "costcenter": 702, "materialgroup": 81}, {"seq": 2, "costcenter": 702, "materialgroup": 81}]}]},
				  {"op": "submit", "entity": "cad_costcenterallocstd", "records": [
				   {"id": 7, "billstatus": "A", "org": 100, "costaccount": 200, "entryentity": [{"seq": 1, "costcenter": 700, "material": 9}]}]}]}""");
		assertEquals(List.of(4L, 5L), r.get(0).successIds);
		// Bill 6 puts the pair 702/81 on both rows. Each row is reported as already set in S6, its
		// own billno, so duplicates inside one bill are refused too.
		assertEquals(List.of("[2] 分配标准设置第1行已在S1设置了分配标准。", "[3] 分配标准设置第1行已在S1设置了分配标准。",
				"[6] 分配标准设置第1行已在S6设置了分配标准。", "[6] 分配标准设置第2行已在S6设置了分配标准。"), r.get(0).messages);
		// A passing bill moves from "A" to "B" and gains an effectdate.
		assertEquals("B", Store.stored("cad_costcenterallocstd", 4L).getString("billstatus"));
		assertNotNull(Store.stored("cad_costcenterallocstd", 5L).getDate("effectdate"));
		// a bill not yet numbered
		assertEquals(List.of("[7] 分配标准设置第1行已在S1设置了分配标准。"), r.get(1).messages);
	}
}
