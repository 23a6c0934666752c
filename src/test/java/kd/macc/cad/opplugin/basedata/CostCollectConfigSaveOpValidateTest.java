/*
 * Saves cost-collect configurations and checks the validations of field mappings and of
 * cost-object carry rows, plus refusal of a second configuration with the same combination. The
 * JSON holds short tokens that are swapped for full references before the run.
 */
package kd.macc.cad.opplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

class CostCollectConfigSaveOpValidateTest {
	/**
	 * Shared org, cost-account and calc-dimension references, put into each record where the token
	 * "C," stands.
	 */
	private static final String C = "\"org\": \"@bos_org:2\", \"costaccount\": \"@cal_bd_costaccount:20\", \"costcalcdimension\": \"@cad_calcdimension:30\"";

	/**
	 * Builds an inline reference to a bos_entityobject with the given id as a string.
	 */
	private static String bill(String id) {
		return "{\"@entity\": \"bos_entityobject\", \"id\": \"" + id + "\"}";
	}

	@Test
	void checksMappingsCarryRowsAndRepeats() {
		// The `.replace("C,", ...)` call swaps every "C," in the text, so no other part of the
		// JSON may contain those two characters in a row. CC1 differs from CC0 only in sourcebill.
		// CC3 repeats CC0 exactly and has no mapping rows. CC5 has a blank cost field name, a row
		// with selectvalue "2", sources from two different entries ("e1", "e2") and cost-rule rows
		// with missing names.
		List<Host.StepResult> r = Host.run("""
				{"data": {"bos_org": [{"id": 1}, {"id": 2, "parent": "@bos_org:1"}],
				  "cad_costcollectconfig": [{"id": 1, "number": "CC0", "appnum": "eca", C, "sourcebill": SX, "costbill": CX}]},
				 "steps": [{"op": "save", "entity": "cad_costcollectconfig", "records": [
				  {"id": 11, "number": "CC1", "appnum": "eca", C, "sourcebill": SY, "costbill": CX, "fieldmapentity":
				   [{"seq": 1, "costfieldname": "qty", "sourcefieldname": "Qty", "sourcefield": "entry.qty", "selectvalue": "0"}]},
				  {"id": 12, "number": "CC2", "appnum": "aca", C, "sourcebill": SY, "costbill": CY,
				   "fieldmapentity": [{"seq": 1, "costfieldname": "amount", "selectvalue": "1", "formuladesc": "a+b"}],
				   "costruleinfoentity": [{"seq": 1, "costobjname": "物料", "srcbillname": "物料", "costobjfield": "material"}]},
				  {"id": 13, "number": "CC3", "appnum": "eca", C, "sourcebill": SX, "costbill": CX},
				  {"id": 15, "number": "CC5", "appnum": "aca", C, "sourcebill": SY, "costbill": CY, "fieldmapentity": [
				    {"seq": 1, "costfieldname": " ", "selectvalue": "0", "sourcefield": "e1.a"},
				    {"seq": 2, "costfieldname": "b", "sourcefieldname": "B", "selectvalue": "2", "sourcefield": "e2.b"}],
				   "costruleinfoentity": [{"seq": 1, "costobjname": "", "srcbillname": "物料", "costobjfield": "material"},
				    {"seq": 2, "costobjfield": "auxpty"}, {"seq": 3, "costobjfield": "material"}]}]}]}"""
				.replace("C,", C + ",").replace("SX", bill("src_x")).replace("SY", bill("src_y"))
				.replace("CX", bill("cad_x")).replace("CY", bill("cad_y")));
		// CC2 has a formula mapping (selectvalue "1") with no sourcefield and is still accepted.
		assertEquals(List.of(11L, 12L), r.get(0).successIds);
		// One record can get several messages, in the order mapping empty, duplicate combination,
		// per-row mapping checks, multi-entry check, then per-row carry checks. Carry row 2 of CC5
		// has only "auxpty" and draws no message, while row 3 with only "material" does.
		assertEquals(List.of("[13] 单据【CC3】字段映射关系不能为空。",
				"[13] “CC0”配置单已存在当前“核算组织+成本账簿+源单+成本单据+成本核算维度”。的可用组合，请进行修改。",
				"[15] 单据“CC5”字段映射中第1行成本单据字段名称或源单字段名称不能为空，请检查。",
				"[15] 单据“CC5”字段映射中第2行来源数据不能为空，请检查。",
				"[15] 单据“CC5”字段映射中源单字段名称不能选多个分录的来源数据，请检查。",
				"[15] 单据“CC5”成本核算对象携带信息第1行成本核算对象字段或源单字段名称不能为空，请检查。",
				"[15] 单据“CC5”成本核算对象携带信息第3行成本核算对象字段或源单字段名称不能为空，请检查。"), r.get(0).messages);
	}
}
