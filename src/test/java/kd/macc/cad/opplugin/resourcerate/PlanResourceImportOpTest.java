package kd.macc.cad.opplugin.resourcerate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class PlanResourceImportOpTest {
	@Test
	void importsRowsWhosePeriodFitsThePolicy() {
		List<Host.StepResult> r = Host.run("""
				{"context": {"permOrgs": [100]}, "data": {"bos_org": [{"id": 100, "number": "O1", "name": "Org1", "duties": "10"}],
				 "cal_bd_calpolicy": [{"id": 300, "periodtype": 400}],
				 "cal_bd_costaccount": [{"id": 200, "number": "CA1", "calpolicy": 300, "calorg": 100, "enable": true}],
				 "bd_period": [{"id": 500, "number": "2024-01", "periodtype": 400, "begindate": "2024-01-01", "enddate": "2024-01-31"}, {"id": 501, "number": "2024-02", "periodtype": 401}, {"id": 502, "number": "2024-03", "periodtype": 400, "enddate": "2024-03-31"}],
				 "bos_orgduty": [{"id": 1, "number": "1"}],
				 "bos_costcenter": [{"id": 700, "number": "CC1", "accountorg": "@bos_org:100", "orgduty": "@bos_orgduty:1"}],
				 "cad_planscheme": [{"id": 800, "number": "PS1", "costaccount": "@cal_bd_costaccount:200", "enable": true}]},
				 "steps": [{"import": "cad_planresource", "rows": [
				  {$H: "2024-01"}},
				  {$H: "2024-03"}},
				  {$H: "2024-02"}}]}]}""".replace("$H", "\"org\": {\"number\": \"O1\"}, \"costaccount\": {\"number\": \"CA1\"}, \"costcenter\": {\"number\": \"CC1\"}, \"planscheme\": {\"number\": \"PS1\"}, \"period\": {\"importprop\": \"number\", \"number\""));
		assertEquals(List.of("row 3: 核算期间“2024-02”未找到对应数据。", "failed: 1"), r.get(0).messages);
		List<Object> ids = r.get(0).successIds;
		assertEquals(2, ids.size());
		assertEquals(502L, Store.stored("cad_planresource", ids.get(1)).getLong("period.id"));
		assertEquals("2024-03-31", new java.text.SimpleDateFormat("yyyy-MM-dd").format(Store.stored("cad_planresource", ids.get(1)).getDate("bizdate")));
	}
}
