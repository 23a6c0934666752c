/*
 * Checks the confirm operation on cad_mfgfeeallocco. A bill must be in allocstatus "1" and have
 * entry rows. Each failing condition adds its own message. Confirming an "aca" bill sets
 * allocstatus to "2". An "eca" bill is instead audited by the context user, and one
 * eca_costcarrybill is pushed with srcbillid pointing back at it.
 */
package kd.macc.cad.opplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class MfgInnerCsConfirmOpPluginTest {
	@Test
	void confirmsAndPushesEcaBills() {
		List<Host.StepResult> r = Host.run("""
				{"context": {"user": 7}, "data": {"cad_mfgfeeallocco": [
				  {"id": 1, "allocstatus": "1", "appnum": "aca", "entryentity": [{"costobject": 11}]},
				  {"id": 2, "allocstatus": "1", "appnum": "eca", "entryentity": [{"costobject": 12}]},
				  {"id": 3, "allocstatus": "2", "appnum": "aca"}]},
				 "steps": [{"op": "confirm", "entity": "cad_mfgfeeallocco", "ids": [1, 2, 3]}]}""");
		assertEquals(List.of(1L, 2L), r.get(0).successIds);
		// Bill 3 is already at "2" and has no entries, so both refusals appear for it.
		assertEquals(List.of("[3] 单据在已分配状态才可以操作确认。", "[3] 单据分配结果为空，不能确认，请检查。"), r.get(0).messages);
		assertEquals("2", Store.stored("cad_mfgfeeallocco", 1L).getString("allocstatus"));
		assertEquals("C", Store.stored("cad_mfgfeeallocco", 2L).getString("billstatus"));
		assertEquals(7L, Store.stored("cad_mfgfeeallocco", 2L).getLong("auditor"));
		// Only the "eca" bill pushes a carry bill. The "aca" bill creates none.
		assertEquals(1, Store.rows("eca_costcarrybill").size());
		assertEquals(2L, Store.rows("eca_costcarrybill").get(0).getLong("srcbillid"));
	}
}
