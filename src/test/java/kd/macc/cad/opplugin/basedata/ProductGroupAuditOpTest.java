/*
 * Audits product groups in two steps and checks that missing effect and expiry dates get defaults
 * while given dates are kept. A material may not be "C" in one group and "B" in an audited one.
 */
package kd.macc.cad.opplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.macc.cad.algox.function.TimeUtils;

class ProductGroupAuditOpTest {
	@Test
	void fillsMissingDatesAndRefusesMainAndByProduct() {
		// PG1 has no dates and holds material 21 as "B". PG2 has its own dates. PG3 makes material
		// 21 "C" and is audited in a later step, after PG1.
		List<Host.StepResult> r = Host.run("""
				{"data": {"bos_org": [{"id": 100, "number": "O100"}],
				  "bd_material": [{"id": 20, "number": "M20", "name": "Mat20"}, {"id": 21, "number": "M21", "name": "Mat21"}],
				  "cad_productintogroup": [
				   {"id": 1, "name": "PG1", "grouptype": "1", "source": "MANUAL", "calorg": "@bos_org:100", "probill": 0, "enable": "1",
				    "entryentity": [{"material": "@bd_material:20", "producttype": "C"}, {"material": "@bd_material:21", "producttype": "B"}]},
				   {"id": 2, "name": "PG2", "grouptype": "3", "source": "MANUAL", "calorg": "@bos_org:100", "probill": 0, "enable": "1",
				    "effectdate": "2024-01-01", "expdate": "2024-12-31"},
				   {"id": 3, "name": "PG3", "grouptype": "1", "source": "MANUAL", "calorg": "@bos_org:100", "probill": 0, "enable": "1",
				    "entryentity": [{"material": "@bd_material:21", "producttype": "C"}]}]},
				 "steps": [{"op": "audit", "entity": "cad_productintogroup", "ids": [1, 2]},
				  {"op": "audit", "entity": "cad_productintogroup", "ids": [3]}]}""");
		assertEquals(List.of(1L, 2L), r.get(0).successIds);
		// Missing dates get the default effect date and the default expiry date.
		assertEquals(TimeUtils.getDefaultEffectDate(), Store.stored("cad_productintogroup", 1L).getDate("effectdate"));
		assertEquals(TimeUtils.getDeFaultExpDate(), Store.stored("cad_productintogroup", 1L).getDate("expdate"));
		// An expiry date that was given is kept and not replaced by the default.
		assertEquals("2024-12-31", String.format("%tF", Store.stored("cad_productintogroup", 2L).getDate("expdate")));
		assertEquals(List.of(), r.get(1).successIds);
		// PG3 gets more than one message; the second names product M21 and group PG1.
		assertEquals("[3] 审核失败，不支持同一物料即是主产品又是副产品，请检查产品“M21/Mat21”在产品组“PG1”的设置", r.get(1).messages.get(1));
	}
}
