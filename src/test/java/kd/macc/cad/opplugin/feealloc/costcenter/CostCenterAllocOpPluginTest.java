/*
 * Runs the alloc operation on four fee allocation bills of cost account 200, whose current period
 * is 300, and checks which bills pass, the refusal messages, the stored allocstatus and the
 * allocation report. Bill 2 already has allocstatus "1" and still passes, so an allocated bill can
 * be allocated again.
 */
package kd.macc.cad.opplugin.feealloc.costcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;

class CostCenterAllocOpPluginTest {
	@Test
	void allocatesCurrentPeriodBillsAndSavesReport() {
		List<Host.StepResult> r = Host.run("""
				{"data": {"cal_sysctrlentity": [{"id": 1, "entry": [{"costaccount": 200, "currentperiod": 300}]}],
				 "bd_period": [{"id": 299}, {"id": 300}],
				 "cad_mfgfeeallocco": [
				  {"id": 1, "org": 100, "costaccount": 200, "period": "@bd_period:300", "allocstatus": "0", "costdriver": 50},
				  {"id": 2, "org": 100, "costaccount": 200, "period": "@bd_period:300", "allocstatus": "1", "costdriver": 50},
				  {"id": 3, "org": 100, "costaccount": 200, "period": "@bd_period:300", "allocstatus": "0"},
				  {"id": 4, "org": 100, "costaccount": 200, "period": "@bd_period:299", "allocstatus": "0", "costdriver": 50}]},
				 "steps": [{"op": "alloc", "entity": "cad_mfgfeeallocco", "ids": [1, 2, 3, 4]}]}""");
		// Bill 3 has no costdriver and bill 4 sits in period 299, so only bills 1 and 2 pass,
		// listed in id order.
		assertEquals(List.of(1L, 2L), r.get(0).successIds);
		assertEquals(List.of("[3] 不能分配。“分配标准”为空。", "[4] 非当前期间的数据不能进行分配。"), r.get(0).messages);
		assertEquals("1", Store.stored("cad_mfgfeeallocco", 1L).getString("allocstatus"));
		// Bill 4 was refused, so it keeps "0", while bill 1 moves to "1".
		assertEquals("0", Store.stored("cad_mfgfeeallocco", 4L).getString("allocstatus"));
		DynamicObject report = Store.rows("cad_allocreport").get(0);
		assertEquals(300L, report.getLong("period"));
		// The detail counts the two allocated bills, not the four requested.
		assertEquals("已分配2张单据。", report.getDynamicObjectCollection("entryentity").get(0).getString("detail"));
	}
}
