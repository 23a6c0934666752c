/*
 * Imports new cad_equivalent rows and checks how each row's period and manufacturing org are
 * resolved. The period number is looked up among periods of the periodtype set on the cost
 * account's calculation policy, through cal_sysctrlentity. The org must be the calorg of the cost
 * account. The manuorg is kept only for an org whose cad_sysparam has multifactory. Saved rows are
 * flagged isimport.
 */
package kd.macc.cad.opplugin.equivalent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;

class EquivalentBatchImportOpPluginTest {
	@Test
	void setsPeriodsDropsManuOrgAndRefusesMismatchedAccounts() {
		// Two periods share the first number but differ in periodtype, and only period 50 matches
		// policy 30's type 40. The third row's number exists only under type 41. The fourth row
		// pairs O1 with CA2, whose calorg is O2.
		List<Host.StepResult> r = Host.run("""
				{"context": {"permOrgs": [100, 101]},
				 "data": {"bos_org": [{"id": 100, "number": "O1", "duties": "10"}, {"id": 101, "number": "O2", "duties": "10"}],
				  "cad_sysparam": [{"id": 1, "org": "@bos_org:101", "multifactory": true}],
				  "cal_bd_calpolicy": [{"id": 30, "periodtype": "@bd_periodtype:40"}],
				  "cal_bd_costaccount": [{"id": 20, "number": "CA1", "calorg": "@bos_org:100"}, {"id": 21, "number": "CA2", "calorg": "@bos_org:101"}],
				  "cal_sysctrlentity": [{"id": 1, "entry": [{"costaccount": "@cal_bd_costaccount:20", "calpolicy": "@cal_bd_calpolicy:30"},
				    {"costaccount": "@cal_bd_costaccount:21", "calpolicy": "@cal_bd_calpolicy:30"}]}],
				  "bd_period": [{"id": 50, "number": "2024-01", "periodtype": "@bd_periodtype:40"}, {"id": 51, "number": "2024-01", "periodtype": "@bd_periodtype:41"},
				    {"id": 52, "number": "2024-02", "periodtype": "@bd_periodtype:40"}, {"id": 53, "number": "2024-03", "periodtype": "@bd_periodtype:41"}]},
				 "steps": [{"import": "cad_equivalent", "option": {"importtype": "new"}, "rows": [
				  {"org": {"number": "O1"}, "costaccount": {"number": "CA1"}, "period": {"importprop": "number", "number": "2024-01"}, "manuorg": {"number": "M1"}},
				  {"org": {"number": "O2"}, "costaccount": {"number": "CA2"}, "period": {"importprop": "number", "number": "2024-02"}, "manuorg": {"number": "M1"}},
				  {"org": {"number": "O1"}, "costaccount": {"number": "CA1"}, "period": {"importprop": "number", "number": "2024-03"}},
				  {"org": {"number": "O1"}, "costaccount": {"number": "CA2"}, "period": {"importprop": "number", "number": "2024-01"}}]}]}""");
		// Row 4's org and account mismatch is reported ahead of row 3's period failure, so that
		// check runs before the period lookup.
		assertEquals(List.of("row 4: 核算组织与成本账簿不对应。", "row 3: 核算组织“O1”与成本账簿“CA1”未在“启用实际成本核算”设置相应的期间，请检查。", "failed: 2"), r.get(0).messages);
		List<JSONObject> saved = r.get(0).changed.get("cad_equivalent");
		assertEquals(2, saved.size());
		// Row 1 resolves to period 50 rather than period 51, because the lookup is limited to the
		// policy's periodtype.
		assertEquals("@bd_period:50", saved.get(0).getString("period"));
		assertEquals("@bd_period:52", saved.get(1).getString("period"));
		assertTrue(saved.get(0).getBooleanValue("isimport"));
		// Org O1 has no multifactory parameter, so its manuorg is dropped. Org O2 has one, so row
		// 2 keeps its manuorg.
		assertFalse(saved.get(0).containsKey("manuorg"));
		assertTrue(saved.get(1).containsKey("manuorg"));
	}
}
