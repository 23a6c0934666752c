/*
 * Saves three calc-material lists and checks the required-field rules for the header cost type and
 * for each entry row's material, organization and keycol. All errors for one record are reported
 * together, the header first and then the rows in order.
 */
package kd.macc.cad.opplugin.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

class CalcMaterialListSaveOpTest {
	@Test
	void requiresCostTypeAndFullEntryRows() {
		// Records 1 and 2 repeat the same material, org and keycol, and neither is refused for
		// that. In record 3 the first row's keycol is only spaces, and the second row names a
		// material by number "MX", which is not seeded, and has no org.
		List<Host.StepResult> r = Host.run("""
				{"data": {"bos_org": [{"id": 100, "number": "O1"}], "cad_costtype": [{"id": 10, "number": "CT1"}],
				  "bd_material": [{"id": 20, "number": "M1"}, {"id": 21, "number": "M2"}]},
				 "steps": [{"op": "save", "entity": "cad_calcmateriallist", "records": [
				  {"id": 1, "costtype": "@cad_costtype:10", "entryentity": [
				    {"material": "@bd_material:20", "org": "@bos_org:100", "keycol": "material:20"},
				    {"material": "@bd_material:21", "org": "@bos_org:100", "keycol": "material:21"}]},
				  {"id": 2, "costtype": "@cad_costtype:10", "entryentity": [
				    {"material": "@bd_material:20", "org": "@bos_org:100", "keycol": "material:20"}]},
				  {"id": 3, "entryentity": [{"material": "@bd_material:21", "org": "@bos_org:100", "keycol": "  "},
				    {"material": {"@entity": "bd_material", "number": "MX"}, "keycol": "material:0"}]}]}]}""");
		assertEquals(List.of(1L, 2L), r.get(0).successIds);
		// Rows are counted from 1. A keycol of only spaces counts as empty. The unresolved
		// material and the missing org each get their own message for row 2.
		assertEquals(List.of("[3] 成本类型不能为空，请选择成本类型后保存。", "[3] 第1行：核算维度键（Keycol）不能为空，请检查分录数据。",
				"[3] 第2行：物料不能为空，请检查分录数据。", "[3] 第2行：所属组织不能为空，请检查分录数据。"), r.get(0).messages);
	}
}
