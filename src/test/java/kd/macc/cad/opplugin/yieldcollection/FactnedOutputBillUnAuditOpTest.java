package kd.macc.cad.opplugin.yieldcollection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

class FactnedOutputBillUnAuditOpTest {
	@Test
	void removesWhatTheAuditMadeUnlessVouchered() {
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
		assertEquals(Map.of("sca_resourceabsorb", List.of(11L, 12L), "sca_finishdiffbill", List.of(21L),
				"cal_stdcostdiffbill", List.of(31L)), r.get(0).deleted);
		assertEquals(List.of("[3] 当前单据对应的费用吸收成本单已生成凭证或为凭证冲销单，反审核失败。",
				"[4] 当前单据对应的费用吸收成本单已生成凭证，反审核失败。"), r.get(1).messages);
	}
}
