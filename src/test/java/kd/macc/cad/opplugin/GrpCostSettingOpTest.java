/*
 * Checks saving group cost settings. The number is built from the organization's number. The
 * account book is kept only for the eliminPrice scene. Every non-empty cost-account entry row must
 * name a cost account.
 */
package kd.macc.cad.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class GrpCostSettingOpTest {
	@Test
	void numbersFromOrgAndChecksEntryRows() {
		List<Host.StepResult> r = Host.run("""
				{"data": {"bos_org": [{"id": 1001, "number": "1001"}, {"id": 1002, "number": "1002"}],
				  "cal_bd_costaccount": [{"id": 2, "number": "CA2"}], "gl_accountbook": [{"id": 9, "number": "AB9"}]},
				 "steps": [
				  {"op": "save", "entity": "cad_grpcostsetting", "records": [
				    {"id": 1, "grpcostmode": "group", "org": "@bos_org:1001", "grpcostscen": "x", "accountbook": "@gl_accountbook:9",
				     "grpcostentry": [{"corporg": "@bos_org:1002", "corpcostaccount": "@cal_bd_costaccount:2"}]},
				    {"id": 2, "grpcostmode": "group", "org": "@bos_org:1002", "grpcostscen": "eliminPrice", "accountbook": "@gl_accountbook:9",
				     "grpcostentry": [{}]}]},
				  {"op": "save", "entity": "cad_grpcostsetting", "records": [
				    {"id": 3, "grpcostmode": "group", "org": "@bos_org:1001",
				     "grpcostentry": [{"corporg": "@bos_org:1002", "corpcostaccount": "@cal_bd_costaccount:2"}, {"corporg": "@bos_org:1001"}]}]}]}""");
		assertEquals(List.of(1L, 2L), r.get(0).successIds);
		// Setting 1 belongs to org 1001 and gets the org number followed by -001.
		assertEquals("1001-001", Store.stored("cad_grpcostsetting", 1L).getString("number"));
		// Its scene x is not eliminPrice, so the account book it gave is cleared.
		assertNull(Store.stored("cad_grpcostsetting", 1L).get("accountbook"));
		// Setting 2 uses eliminPrice, so its book 9 is kept, and its entirely empty entry row does
		// not block the save.
		assertEquals(9L, Store.stored("cad_grpcostsetting", 2L).getLong("accountbook.id"));
		// Setting 3's second entry row names an org but no cost account and is refused. Rows are
		// counted from one.
		assertEquals(List.of("[3] “集团成本账范围”第2行，请填写“成本账簿”。"), r.get(1).messages);
	}
}
