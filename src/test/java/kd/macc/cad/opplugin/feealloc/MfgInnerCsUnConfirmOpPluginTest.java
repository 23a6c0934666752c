/*
 * Checks the unconfirm operation on cad_mfgfeeallocco. It is refused when the bill has a voucher.
 * It is also refused when the downstream eca_costcarrybill, found by srcbillid, has one. A
 * vouchernum holding only a space counts as no voucher. An accepted "eca" bill returns to
 * allocstatus "1" and billstatus "A", and its carry bill is deleted.
 */
package kd.macc.cad.opplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class MfgInnerCsUnConfirmOpPluginTest {
	@Test
	void unconfirmsAndRemovesCarryBills() {
		List<Host.StepResult> r = Host.run("""
				{"context": {"user": 7}, "data": {"cad_mfgfeeallocco": [
				  {"id": 1, "allocstatus": "2", "appnum": "aca", "vouchernum": " "},
				  {"id": 2, "allocstatus": "2", "appnum": "eca", "vouchernum": " "},
				  {"id": 3, "allocstatus": "2", "appnum": "aca", "vouchernum": "V1"},
				  {"id": 4, "allocstatus": "2", "appnum": "eca", "vouchernum": " "}],
				 "eca_costcarrybill": [{"id": 21, "srcbillid": 2, "billtype": "cad_mfgfeeallocco", "vouchernum": " "},
				  {"id": 22, "srcbillid": 4, "billtype": "cad_mfgfeeallocco", "vouchernum": "V-01"}]},
				 "steps": [{"op": "unconfirm", "entity": "cad_mfgfeeallocco", "ids": [1, 2, 3, 4]}]}""");
		assertEquals(List.of(1L, 2L), r.get(0).successIds);
		// Bill 3 is refused for its own voucher V1. Bill 4 is refused only because its carry bill
		// 22 has a voucher.
		assertEquals(List.of("[3] 已生成凭证，不能进行反确认。", "[4] 下游成本结转单已生成凭证，不能进行反确认。"), r.get(0).messages);
		assertEquals("1", Store.stored("cad_mfgfeeallocco", 2L).getString("allocstatus"));
		assertEquals("A", Store.stored("cad_mfgfeeallocco", 2L).getString("billstatus"));
		// Carry bill 22 stays because bill 4 was refused.
		assertEquals(List.of(21L), r.get(0).deleted.get("eca_costcarrybill"));
	}
}
