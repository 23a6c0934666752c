/*
 * Runs delete on five fee allocation bills and checks the rule for deletion. A bill is removed
 * only when its cost account has a current period, the bill sits in that period, and its
 * allocstatus is not "2".
 */
package kd.macc.cad.opplugin.feealloc.costcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

class CostCenterAllocStatusValidatorTest {
	@Test
	void deletesOnlyUnconfirmedBillsOfTheCurrentPeriod() {
		List<Host.StepResult> r = Host.run("""
				{"data": {"bd_period": [{"id": 40}, {"id": 41}],
				  "cal_sysctrlentity": [{"id": 1, "entry": [{"costaccount": "@cal_bd_costaccount:20", "currentperiod": "@bd_period:41"},
				    {"costaccount": "@cal_bd_costaccount:21"}]}],
				  "cad_mfgfeeallocco": [
				   {"id": 1, "costaccount": "@cal_bd_costaccount:20", "period": "@bd_period:41", "allocstatus": "1"},
				   {"id": 2, "costaccount": "@cal_bd_costaccount:20", "period": "@bd_period:41", "allocstatus": "0"},
				   {"id": 3, "costaccount": "@cal_bd_costaccount:20", "period": "@bd_period:41", "allocstatus": "2"},
				   {"id": 4, "costaccount": "@cal_bd_costaccount:20", "period": "@bd_period:40", "allocstatus": "1"},
				   {"id": 5, "costaccount": "@cal_bd_costaccount:21", "period": "@bd_period:41", "allocstatus": "1"}]},
				 "steps": [{"op": "delete", "entity": "cad_mfgfeeallocco", "ids": [1, 2, 3, 4, 5]}]}""");
		// Bill 1 with "1" and bill 2 with "0" are both deleted, so any status other than "2" may
		// be removed.
		assertEquals(List.of(1L, 2L), r.get(0).deleted.get("cad_mfgfeeallocco"));
		assertEquals(List.of("[3] 不能删除分配状态为“已确认”的数据。", "[4] 不能删除非当前期间的数据。", "[5] 成本账簿当前期间不存在。"),
				r.get(0).messages);
	}
}
