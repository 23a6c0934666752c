/*
 * Runs save, submit and unaudit on cad_costobject in a single scenario and checks each step's
 * result. Save refuses a second object for the same material under the same org, cost account and
 * cost center. Save also refuses a weight of 0. Unaudit refuses settled objects (bizstatus "B")
 * and objects referenced by another bill. Accepted unaudits return billstatus to "A".
 */
package kd.macc.cad.opplugin.costobject;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class CostObjectOpPluginTest {
	/**
	 * Fields shared by every object: org, cost account, cost center and biztype "PZ". The fragment
	 * ends with a comma so record-specific fields can follow "%1$s".
	 */
	private static final String CO = "\"org\": \"@bos_org:100\", \"costaccount\": \"@cal_bd_costaccount:200\", \"costcenter\": \"@bos_costcenter:300\", \"biztype\": \"PZ\", ";

	@Test
	void savesSubmitsAndUnaudits() {
		// Record 5 repeats the biztype key with "SO" after the shared fields. Record 2 uses
		// material 402 like existing object 7, but it carries a bomversion.
		List<Host.StepResult> r = Host.run("""
				{"data": {"bos_org": [{"id": 100}], "cal_bd_costaccount": [{"id": 200}], "bos_costcenter": [{"id": 300}],
				  "bd_material": [{"id": 400, "number": "M100"}, {"id": 402, "number": "M102"}],
				  "cad_costobject": [
				    {"id": 1, %1$s "material": "@bd_material:400", "bizstatus": "A", "billstatus": "C", "weight": 1},
				    {"id": 6, %1$s "material": "@bd_material:400", "bizstatus": "B", "billstatus": "C", "weight": 1},
				    {"id": 7, %1$s "material": "@bd_material:402", "bizstatus": "A", "billstatus": "C", "weight": 1}],
				  "cad_factnedoutputbill": [{"id": 900, "billno": "F001", "entryentity": [{"costobject": "@cad_costobject:1"}]}]},
				 "steps": [
				  {"op": "save", "entity": "cad_costobject", "records": [
				    {"id": 2, %1$s "material": "@bd_material:402", "bomversion": 1, "bizstatus": "A", "weight": 1},
				    {"id": 3, %1$s "material": "@bd_material:400", "bizstatus": "A", "weight": 1},
				    {"id": 4, %1$s "material": "@bd_material:402", "bomversion": 2, "bizstatus": "A", "weight": 0}]},
				  {"op": "submit", "entity": "cad_costobject", "records": [
				    {"id": 5, %1$s "biztype": "SO", "producenum": "P1", "material": "@bd_material:402", "bizstatus": "A", "billstatus": "A", "weight": 2}]},
				  {"op": "unaudit", "entity": "cad_costobject", "ids": [1, 6, 7]}]}""".formatted(CO));
		assertEquals(List.of(2L), r.get(0).successIds);
		// Record 3 clashes with existing objects on material 400. Record 4 fails only on its zero
		// weight.
		assertEquals(List.of("[3] 保存失败。在当前核算组织、成本账簿、成本中心下，该物料已存在成本核算对象。",
				"[4] 保存失败。分配权重不能为0。"), r.get(0).messages);
		assertEquals(List.of(5L), r.get(1).successIds);
		assertEquals(List.of(7L), r.get(2).successIds);
		// The reference refusal names the referencing bill by its billno, F001, which is taken
		// from the cad_factnedoutputbill entry that points at object 1.
		assertEquals(List.of("[6] 反审核失败，当前成本核算对象已结算。", "[1] 反审核失败，当前成本核算对象已经被F001引用。"), r.get(2).messages);
		assertEquals("A", Store.stored("cad_costobject", 7L).getString("billstatus"));
	}
}
