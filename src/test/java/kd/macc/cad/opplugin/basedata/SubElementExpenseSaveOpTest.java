/*
 * Checks saving of cad_subelementexpense mappings, which tie an element, a subelement and an
 * expense item within an org and an appnum. cad_elementdetail seeds the allowed pairs: element 11
 * with subelement 21, and element 12 with subelement 22. One mapping already exists for expense
 * item 31 under appnum "aca".
 */
package kd.macc.cad.opplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class SubElementExpenseSaveOpTest {
	@Test
	void savesMappingsAndRefusesUnrelatedSubElementAndTakenExpenseItem() {
		// Record 3 repeats the existing mapping exactly except for appnum "sca", and it is
		// accepted. Record 4 pairs element 12 with subelement 21 and reuses item 31 under "aca",
		// so it fails both checks.
		List<Host.StepResult> r = Host.run("""
				{"data": {"cad_element": [{"id": 11}, {"id": 12}],
				  "cad_elementdetail": [{"id": 1, "element": "@cad_element:11", "subelement": "@cad_subelement:21"},
				    {"id": 2, "element": "@cad_element:12", "subelement": "@cad_subelement:22"}],
				  "bd_expenseitem": [{"id": 31, "number": "EX01"}, {"id": 32, "number": "EX02"}],
				  "cad_subelementexpense": [{"id": 1, "org": "@bos_org:100", "appnum": "aca", "element": "@cad_element:11",
				    "subelement": "@cad_subelement:21", "expenseitem": "@bd_expenseitem:31"}]},
				 "steps": [{"op": "save", "entity": "cad_subelementexpense", "records": [
				    {"id": 2, "org": "@bos_org:100", "appnum": "aca", "element": "@cad_element:12", "subelement": "@cad_subelement:22", "expenseitem": "@bd_expenseitem:32"},
				    {"id": 3, "org": "@bos_org:100", "appnum": "sca", "element": "@cad_element:11", "subelement": "@cad_subelement:21", "expenseitem": "@bd_expenseitem:31"},
				    {"id": 4, "org": "@bos_org:100", "appnum": "aca", "element": "@cad_element:12", "subelement": "@cad_subelement:21", "expenseitem": "@bd_expenseitem:31"}]},
				  {"op": "save", "entity": "cad_subelementexpense", "ids": [1]}]}""");
		assertEquals(List.of(2L, 3L), r.get(0).successIds);
		// Both refusals for record 4 appear, so the element-pair check does not stop the
		// expense-item check. The item is named in the message by its number, EX01.
		assertEquals(List.of("[4] 成本要素与成本子要素没有关联关系。", "[4] 费用项目“EX01”已存在对应的成本子要素，请修改。"),
				r.get(0).messages);
		// Re-saving the existing mapping by id is not counted as a clash with itself.
		assertEquals(List.of(1L), r.get(1).successIds);
		// The rows are 1, 2 and 3. The re-save of 1 updates it in place, and the refused record 4
		// is never stored.
		assertEquals(3, Store.rows("cad_subelementexpense").size());
	}
}
