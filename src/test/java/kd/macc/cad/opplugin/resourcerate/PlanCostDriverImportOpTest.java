package kd.macc.cad.opplugin.resourcerate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class PlanCostDriverImportOpTest {
	@Test
	void importsValidRowsWithPeriodAndQty() {
		List<Host.StepResult> r = Host.run("""
				{"context": {"permOrgs": [100]}, "data": {"bos_org": [{"id": 100, "number": "O1", "name": "Org1", "duties": "10"}],
				 "cal_bd_calpolicy": [{"id": 300, "periodtype": 400}],
				 "cal_bd_costaccount": [{"id": 200, "number": "CA1", "calpolicy": 300, "calorg": 100, "enable": true}],
				 "bd_period": [{"id": 500, "number": "2024-01", "periodtype": 400, "begindate": "2024-01-01", "enddate": "2024-01-31"}],
				 "bos_orgduty": [{"id": 1, "number": "1"}],
				 "bos_costcenter": [{"id": 700, "number": "CC1", "accountorg": "@bos_org:100", "orgduty": "@bos_orgduty:1"}],
				 "cad_planscheme": [{"id": 800, "number": "PS1", "costaccount": "@cal_bd_costaccount:200", "enable": true}]},
				 "steps": [{"import": "cad_plancostdriver", "rows": [
				  {$H: "2024-01"}, "entryentity": [{"entryqty": 2.5}, {"entryqty": 3}]},
				  {$H: "2024-01"}, "entryentity": [{"entryqty": 4}]},
				  {$H: "2099-01"}, "entryentity": [{"entryqty": 1}]}]}]}""".replace("$H", "\"org\": {\"number\": \"O1\"}, \"costaccount\": {\"number\": \"CA1\"}, \"costcenter\": {\"number\": \"CC1\"}, \"planscheme\": {\"number\": \"PS1\"}, \"period\": {\"importprop\": \"number\", \"number\""));
		assertEquals(List.of("row 3: 核算期间“2099-01”未找到对应数据。", "failed: 1"), r.get(0).messages);
		List<Object> ids = r.get(0).successIds;
		assertEquals(2, ids.size());
		assertEquals("5.5", Store.stored("cad_plancostdriver", ids.get(0)).getBigDecimal("qty").toPlainString());
		assertEquals(500L, Store.stored("cad_plancostdriver", ids.get(1)).getLong("period.id"));
	}
}
