/*
 * Unaudits completed output bills and checks that the bills built by the audit are deleted.
 * Unaudit is refused when any of those bills carries a voucher.
 */
package kd.macc.cad.opplugin.yieldcollection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

class FactnedOutputBillUnAuditOpTest {
	@Test
	void removesWhatTheAuditMadeUnlessVouchered() {
		// Bill 1 has only absorb bill 11. Bill 2 also has difference bill 21, and standard bill 31
		// points at 21 through srcbillid.
		List<Host.StepResult> r = Host.run("""
				{"data": {"cad_factnedoutputbill": [
				  {"id": 1, "billno": "F1", "bookdate": "2024-05-10", "billstatus": "C"},
				  {"id": 2, "billno": "F2", "bookdate": "2024-06-03", "billstatus": "C"},
				  {"id": 3, "billno": "F3pz", "bookdate": "2024-06-04", "billstatus": "C"},
				  {"id": 4, "billno": "F4", "bookdate": "2024-06-05", "billstatus": "C"}],
				  "sca_resourceabsorb": [{"id": 11, "sourcebill": 1, "vouchernum": " "},
				   {"id": 12, "sourcebill": 2, "vouchernum": " "}, {"id": 14, "sourcebill": 4, "vouchernum": "V001"}],
				  "sca_finishdiffbill": [{"id": 21, "sourcebill": 2, "vouchernum": " "}],
				  "cal_stdcostdiffbill": [{"id": 31, "bookdate": "2024-06-03", "billstatus": "C", "entryentity": [{"srcbillid": 21}]}]},
				 "steps": [{"op": "unaudit", "entity": "cad_factnedoutputbill", "ids": [1, 2]},
				  {"op": "unaudit", "entity": "cad_factnedoutputbill", "ids": [3, 4]}]}""");
		assertEquals(List.of(1L, 2L), r.get(0).successIds);
		// For the passing bills, all three kinds are deleted, and the ids are grouped by entity.
		assertEquals(Map.of("sca_resourceabsorb", List.of(11L, 12L), "sca_finishdiffbill", List.of(21L),
				"cal_stdcostdiffbill", List.of(31L)), r.get(0).deleted);
		// Bill 3, billno F3pz, has no absorb row yet gets the absorb message that also mentions a
		// voucher reversal bill. Bill 4's absorb bill has voucher V001.
		assertEquals(List.of("[3] 当前单据对应的费用吸收成本单已生成凭证或为凭证冲销单，反审核失败。",
				"[4] 当前单据对应的费用吸收成本单已生成凭证，反审核失败。"), r.get(1).messages);
	}

	@Test
	void refusesWhenADifferenceBillIsVouchered() {
		List<Host.StepResult> r = Host.run("""
				{"data": {"cad_factnedoutputbill": [
				  {"id": 5, "billno": "F5", "bookdate": "2024-06-03", "billstatus": "C"},
				  {"id": 6, "billno": "F6", "bookdate": "2024-06-04", "billstatus": "C"}],
				  "sca_resourceabsorb": [{"id": 15, "sourcebill": 5, "vouchernum": " "}, {"id": 16, "sourcebill": 6, "vouchernum": " "}],
				  "sca_finishdiffbill": [{"id": 25, "sourcebill": 5, "vouchernum": "V005"}, {"id": 26, "sourcebill": 6, "vouchernum": " "}],
				  "cal_stdcostdiffbill": [{"id": 36, "bookdate": "2024-06-04", "isvoucher": "1", "billstatus": "C", "entryentity": [{"srcbillid": 26}]}]},
				 "steps": [{"op": "unaudit", "entity": "cad_factnedoutputbill", "ids": [5, 6]}]}""");
		// Both bills are refused, so nothing is deleted.
		assertEquals(List.of(), r.get(0).successIds);
		// Bill 5's difference bill 25 has voucher V005. Bill 6's difference bill 26 has none, but
		// standard bill 36, which points at 26, has isvoucher "1", and it gets the same difference
		// bill message.
		assertEquals(List.of("[5] 当前单据对应的完工结算差异单已生成凭证，反审核失败。",
				"[6] 当前单据对应的完工结算差异单已生成凭证，反审核失败。"), r.get(0).messages);
	}
}
