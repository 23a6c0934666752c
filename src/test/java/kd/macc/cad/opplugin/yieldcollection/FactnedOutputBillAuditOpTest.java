/*
 * Audits completed output bills and checks the bills built from them. These are a resource absorb
 * bill priced from cad_outsourceprice, and finish difference bills linked into a standard cost
 * difference bill. BILL, which holds the shared head fields, is spliced in with formatted as %1$s;
 * the second test adds %2$s for more fields. The first test checks one audit batch. The second
 * checks that each bill is judged and priced with its own cost account's settings, not with those
 * of the first bill in the batch.
 */
package kd.macc.cad.opplugin.yieldcollection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;

class FactnedOutputBillAuditOpTest {
	/**
	 * Ends with a comma and a space, so further fields must follow it. Every bill built from it
	 * sits in org 100 and cost account 200, has status B and sourcebill 0.
	 */
	private static final String BILL = "\"appnum\": \"sca\", \"org\": \"@bos_org:100\", \"collcostaccount\": \"@cal_bd_costaccount:200\", \"sourcebill\": 0, \"billstatus\": \"B\", ";

	@Test
	void buildsAbsorbAndDifferenceBills() {
		List<Host.StepResult> r = Host.run("""
				{"context": {"now": "2024-05-11 10:00:00"}, "data": {"bos_org": [{"id": 100}, {"id": 101}], "bd_currency": [{"id": 1, "amtprecision": 2}],
				  "cal_bd_calpolicy": [{"id": 1, "currency": "@bd_currency:1", "periodtype": 1}],
				  "cal_bd_costaccount": [{"id": 200, "calorg": "@bos_org:100"}],
				  "bd_period": [{"id": 202405, "periodtype": 1, "begindate": "2024-05-01", "enddate": "2024-05-31"}],
				  "cal_sysctrlentity": [{"id": 1, "org": "@bos_org:100", "entry": [{"costaccount": "@cal_bd_costaccount:200", "manuorg": "@bos_org:101", "costtype": 900, "calpolicy": "@cal_bd_calpolicy:1"}]}],
				  "cad_sysparam": [{"id": 1, "org": "@bos_org:100", "processcost": true}],
				  "bos_entityobject": [{"id": 2, "number": "im_mdc_omcmplinbill"}],
				  "cad_outsourceprice": [{"id": 1, "billstatus": "C", "costtype": 900, "keycolid": 501, "price": 2.345,
				    "effectdate": "2024-01-01", "expdate": "2025-01-01", "element": 61, "subelement": 62, "entryentity": [{"amount": 0}]}],
				  "cad_factnedoutputbill": [
				    {"id": 900, %1$s "srcbilltype": "@bos_entityobject:2", "manuorg": "@bos_org:101", "auditdate": "2024-05-10", "bookdate": "2024-05-15",
				     "completeqty": 3, "entrycost": [{"entrykeycolid": 501}], "entryentity": [{"costobject": 10}]},
				    {"id": 901, %1$s "bookdate": "2024-05-16", "completeqty": 5, "entrycost": [{"entrykeycolid": 501}], "entryentity": [{"costobject": 11}]},
				    {"id": 902, %1$s "auditdate": "2024-05-12", "bookdate": "2024-05-16", "completeqty": 1, "entryentity": [{"costobject": 11}]}]},
				 "steps": [{"op": "audit", "entity": "cad_factnedoutputbill", "ids": [900, 901, 902]}]}""".formatted(BILL));
		assertEquals(List.of(900L, 901L), r.get(0).successIds);
		// Bill 902 has no entrycost, so it is refused for lacking cost information.
		assertEquals(List.of("[902] 成本信息不能为空。"), r.get(0).messages);
		// Bill 901 has no auditdate, and its srcauditdate takes the context's now.
		assertEquals("2024-05-11 10:00:00", Store.stored("cad_factnedoutputbill", 901L).getString("srcauditdate"));
		DynamicObject absorb = Store.rows("sca_resourceabsorb").get(0);
		assertEquals(10L, absorb.getLong("costobject"));
		// 3 × 2.345 = 7.035 (completeqty × price for key 501), which rounds to 7.04 at the
		// currency's amtprecision of 2.
		assertEquals(new BigDecimal("7.04"), absorb.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("amount"));
		// Both passing bills belong to org 100, whose cad_sysparam has processcost true, and each
		// yields one finish difference bill.
		assertEquals(2, Store.rows("sca_finishdiffbill").size());
		DynamicObject diff = Store.rows("sca_finishdiffbill").get(0);
		// The standard cost difference bill's first entry points back to the first finish
		// difference bill through srcbillid.
		assertEquals(diff.getLong("id"), Store.rows("cal_stdcostdiffbill").get(0).getDynamicObjectCollection("entryentity").get(0).getLong("srcbillid"));
	}

	@Test
	void judgesAndBuildsEachBillOnItsOwn() {
		// Fields shared by bills 900 and 903: source bill type, manuorg 101, dates, completeqty 2
		// and cost key 501.
		String ww = "\"srcbilltype\": \"@bos_entityobject:2\", \"manuorg\": \"@bos_org:101\", \"auditdate\": \"2024-05-10\", \"bookdate\": \"2024-05-15\", \"completeqty\": 2, \"entrycost\": [{\"entrykeycolid\": 501}], ";
		// Org 103's account 203 uses costtype 903, whose price is 4, while account 200 uses
		// costtype 900, priced at 2.345.
		List<Host.StepResult> r = Host.run("""
				{"context": {"now": "2024-05-11 10:00:00"}, "data": {"bos_org": [{"id": 100}, {"id": 101}, {"id": 103}], "bd_currency": [{"id": 1, "amtprecision": 2}],
				  "cal_bd_calpolicy": [{"id": 1, "currency": "@bd_currency:1", "periodtype": 1}],
				  "cal_bd_costaccount": [{"id": 200, "calorg": "@bos_org:100"}, {"id": 203, "calorg": "@bos_org:103"}],
				  "bd_period": [{"id": 202405, "periodtype": 1, "begindate": "2024-05-01", "enddate": "2024-05-31"}],
				  "cal_sysctrlentity": [{"id": 1, "org": "@bos_org:100", "entry": [{"costaccount": "@cal_bd_costaccount:200", "manuorg": "@bos_org:101", "costtype": 900, "calpolicy": "@cal_bd_calpolicy:1"}]},
				    {"id": 3, "org": "@bos_org:103", "entry": [{"costaccount": "@cal_bd_costaccount:203", "manuorg": "@bos_org:101", "costtype": 903, "calpolicy": "@cal_bd_calpolicy:1"}]}],
				  "cad_sysparam": [{"id": 1, "org": "@bos_org:100", "processcost": true}],
				  "bos_entityobject": [{"id": 2, "number": "im_mdc_omcmplinbill"}],
				  "cad_outsourceprice": [{"id": 1, "billstatus": "C", "costtype": 900, "keycolid": 501, "price": 2.345, "effectdate": "2024-01-01", "expdate": "2025-01-01", "element": 61},
				    {"id": 3, "billstatus": "C", "costtype": 903, "keycolid": 501, "price": 4, "effectdate": "2024-01-01", "expdate": "2025-01-01", "element": 61}],
				  "cad_factnedoutputbill": [
				    {"id": 900, %1$s %2$s "entryentity": [{"costobject": 10}]},
				    {"id": 904, %1$s "bookdate": "2024-05-16", "entryentity": [{"costobject": 11}]},
				    {"id": 903, "appnum": "sca", "org": "@bos_org:103", "collcostaccount": "@cal_bd_costaccount:203", "sourcebill": 0, "billstatus": "B", %2$s "entryentity": [{"costobject": 13}]},
				    {"id": 905, %1$s "bookdate": "2024-05-16", "entryentity": [{"costobject": 11}]}]},
				 "steps": [{"op": "audit", "entity": "cad_factnedoutputbill", "ids": [900, 904, 903, 905]}]}""".formatted(BILL, ww));
		// Bills 904 and 905 lack entrycost and are refused, while 903 passes even though it
		// follows a refused bill.
		assertEquals(List.of(900L, 903L), r.get(0).successIds);
		assertEquals(List.of("[904] 成本信息不能为空。", "[905] 成本信息不能为空。"), r.get(0).messages);
		DynamicObject absorb = Store.rows("sca_resourceabsorb").stream().filter(a -> a.getLong("sourcebill") == 903L).findFirst().get();
		// Bill 903's absorb bill takes the org 103 and account 203 of bill 903.
		assertEquals(List.of(103L, 203L), List.of(absorb.getLong("org"), absorb.getLong("costaccount")));
		// 2 × 4 = 8, scaled to 8.00 by amtprecision 2. This is costtype 903's price, not bill
		// 900's 2.345.
		assertEquals(new BigDecimal("8.00"), absorb.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("amount"));
		// Only bill 900 gets a finish difference bill; bill 903's org 103 has no cad_sysparam row.
		assertEquals(List.of(900L), Store.rows("sca_finishdiffbill").stream().map(d -> d.getLong("sourcebill")).toList());
	}
}
