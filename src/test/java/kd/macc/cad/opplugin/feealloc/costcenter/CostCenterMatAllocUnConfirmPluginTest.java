/*
 * Unconfirms five material allocation bills, then checks the refusals and the deleted aca_matalloc
 * rows. A bill passes only if it is confirmed ("2"), its vouchernum is blank, and no aca_matalloc
 * row tied to its source entry ids carries a voucher.
 */
package kd.macc.cad.opplugin.feealloc.costcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class CostCenterMatAllocUnConfirmPluginTest {
	@Test
	void unconfirmsAndDeletesMatAllocRows() {
		// Row 31 links to entry 501 through matcollect and row 32 through srcmergeentry, so both
		// belong to bill 1; row 33, with voucher V9, belongs to bill 2 through entry 502.
		List<Host.StepResult> r = Host.run("""
				{"data": {"cal_sysctrlentity": [{"id": 1, "entry": [{"costaccount": 200, "currentperiod": 300}]}],
				 "cad_mfgmatallocco": [
				  {"id": 1, "billno": "M1", "costaccount": 200, "period": 300, "allocstatus": "2", "vouchernum": " ",
				   "auditor": 7, "srcbillentryentity": [{"srcbillentryid": 501}]},
				  {"id": 2, "billno": "M2", "costaccount": 200, "period": 300, "allocstatus": "2", "vouchernum": " ",
				   "srcbillentryentity": [{"srcbillentryid": 502}]},
				  {"id": 3, "billno": "M3", "costaccount": 200, "period": 300, "allocstatus": "1", "vouchernum": " "},
				  {"id": 4, "billno": "M4", "costaccount": 200, "period": 300, "allocstatus": "2", "vouchernum": "V1"},
				  {"id": 5, "billno": "M5", "costaccount": 200, "period": 300, "allocstatus": "2", "vouchernum": " "}],
				 "aca_matalloc": [{"id": 31, "matcollect": 501, "vouchernum": " ", "period": 300},
				  {"id": 32, "vouchernum": " ", "period": 300, "srcmergeentry": [{"srcmermatcollid": 501}]},
				  {"id": 33, "vouchernum": "V9", "period": 300, "srcmergeentry": [{"srcmermatcollid": 502}]}]},
				 "steps": [{"op": "unconfirm", "entity": "cad_mfgmatallocco", "ids": [1, 2, 3, 4, 5]}]}""");
		// Bill 5 has no source entries, so nothing links to it and it passes.
		assertEquals(List.of(1L, 5L), r.get(0).successIds);
		// Bill 2's message comes after those of bills 3 and 4 even though its id is lower, so the
		// check on linked rows reports after the checks on the bills' own fields.
		assertEquals(List.of("[3] 单据“M3”非确认状态，不能反确认。", "[4] 单据“M4”已生成凭证，不能反确认。",
				"[2] 单据“M2”对应材料耗用分配单已生成凭证，不能反确认。"), r.get(0).messages);
		// Only bill 1's linked rows are deleted; row 33 stays because bill 2 was refused.
		assertEquals(List.of(31L, 32L), r.get(0).deleted.get("aca_matalloc"));
		assertEquals("1", Store.stored("cad_mfgmatallocco", 1L).getString("allocstatus"));
		// Unconfirm resets allocstatus to "1" and clears the auditor, which was 7.
		assertNull(Store.stored("cad_mfgmatallocco", 1L).get("auditor"));
	}
}
