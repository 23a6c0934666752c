/*
 * Runs deletevoucher on three material allocation bills. Only bills in cost account 200's current
 * period 300 pass, and since no allocstatus is given, the period is the only rule this test
 * exercises.
 */
package kd.macc.cad.opplugin.feealloc.costcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

class CostCenterMatAllocVoucherDeleteValidatorTest {
	@Test
	void refusesBillsOutsideCurrentPeriod() {
		List<Host.StepResult> r = Host.run("""
				{"data": {"cal_sysctrlentity": [{"id": 1, "entry": [{"costaccount": 200, "currentperiod": 300}]}],
				 "cad_mfgmatallocco": [{"id": 1, "billno": "M1", "costaccount": 200, "period": 300},
				  {"id": 2, "billno": "M2", "costaccount": 200, "period": 300},
				  {"id": 3, "billno": "M3", "costaccount": 200, "period": 299}]},
				 "steps": [{"op": "deletevoucher", "entity": "cad_mfgmatallocco", "ids": [1, 2, 3]}]}""");
		assertEquals(List.of(1L, 2L), r.get(0).successIds);
		// Bill 3, in period 299, is refused with a message naming billno M3.
		assertEquals(List.of("[3] 单据“M3”非成本账簿当前期间，不能删除凭证。"), r.get(0).messages);
	}
}
