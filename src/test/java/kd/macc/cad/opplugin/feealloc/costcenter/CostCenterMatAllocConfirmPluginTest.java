/*
 * Confirms four material allocation bills of cost account 200, whose current period is 300. Only
 * an allocated bill ("1") in the current period passes, and a confirmed bill then carries
 * allocstatus "2" and billstatus "C".
 */
package kd.macc.cad.opplugin.feealloc.costcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class CostCenterMatAllocConfirmPluginTest {
	@Test
	void confirmsAllocatedCurrentPeriodBills() {
		List<Host.StepResult> r = Host.run("""
				{"data": {"cal_sysctrlentity": [{"id": 1, "entry": [{"costaccount": 200, "currentperiod": 300}]}],
				 "cad_mfgmatallocco": [
				  {"id": 1, "billno": "M1", "costaccount": 200, "period": 300, "allocstatus": "1", "billstatus": "A"},
				  {"id": 2, "billno": "M2", "costaccount": 200, "period": 300, "allocstatus": "1", "billstatus": "A"},
				  {"id": 3, "billno": "M3", "costaccount": 200, "period": 300, "allocstatus": "0", "billstatus": "A"},
				  {"id": 4, "billno": "M4", "costaccount": 200, "period": 299, "allocstatus": "1", "billstatus": "A"}]},
				 "steps": [{"op": "confirm", "entity": "cad_mfgmatallocco", "ids": [1, 2, 3, 4]}]}""");
		// Bill 3 fails on its status "0" and bill 4 on period 299, and each message names the
		// billno.
		assertEquals(List.of(1L, 2L), r.get(0).successIds);
		assertEquals(List.of("[3] 单据“M3”的分配状态不是“已分配”，不能确认。", "[4] 单据“M4”非成本账簿当前期间，不能确认。"),
				r.get(0).messages);
		assertEquals("2", Store.stored("cad_mfgmatallocco", 2L).getString("allocstatus"));
		assertEquals("C", Store.stored("cad_mfgmatallocco", 2L).getString("billstatus"));
	}
}
