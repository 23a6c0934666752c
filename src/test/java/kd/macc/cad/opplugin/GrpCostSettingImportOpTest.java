/*
 * Checks importing group cost settings. The cost account's book type must be the kind marked C.
 * The eliminPrice scene needs an account book, and that book must be found by its number. A row
 * that cannot be parsed fails as a whole.
 */
package kd.macc.cad.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

class GrpCostSettingImportOpTest {
	@Test
	void refusesNonGroupBooksAndMissingAccountBooks() {
		List<Host.StepResult> r = Host.run("""
				{"data": {"bos_org": [{"id": 100, "number": "O1"}],
				  "bd_accountbookstype": [{"id": 1, "groupcosttype": "C"}, {"id": 2, "groupcosttype": "A"}],
				  "cal_bd_costaccount": [{"id": 11, "number": "CA1", "booktype": "@bd_accountbookstype:1"},
				    {"id": 12, "number": "CA2", "booktype": "@bd_accountbookstype:2"}, {"id": 13, "number": "CA3"}],
				  "gl_accountbook": [{"id": 31, "number": "AB1"}],
				  "cad_grpcostsetting": [{"id": 1, "org": "@bos_org:100", "costaccount": "@cal_bd_costaccount:11", "accountbook": "@gl_accountbook:31"}]},
				 "steps": [{"import": "cad_grpcostsetting", "option": {"importtype": "new"}, "rows": [
				  {"org": {"number": "O1"}, "costaccount": {"number": "CA1"}, "grpcostscen": "eliminPrice", "accountbook": {"number": "AB1"}},
				  {"org": {"number": "O1"}, "costaccount": {"number": "CA9"}, "grpcostscen": "normal"},
				  {"org": {"number": "O1"}, "costaccount": {"number": "CA2"}, "grpcostscen": "eliminPrice"},
				  {"org": {"number": "O1"}, "costaccount": {"number": "CA3"}, "grpcostscen": "eliminPrice", "accountbook": {"number": "AB9"}},
				  {"org": {"number": "O1"}, "costaccount": {"name": "no number"}}]}]}""");
		// Row 3 fails two checks and gets both messages. Row 4's account has no book type at all
		// and is refused in the same way as one of the wrong type.
		assertEquals(List.of("row 3: 集团成本账对应的账簿类别不是法人集团账，不允许导入。",
				"row 3: 集团账应用场景为剔除加价模式，制造费用归集对应的会计账簿不能为空。",
				"row 4: 集团成本账对应的账簿类别不是法人集团账，不允许导入。",
				"row 4: 根据制造费用归集对应的会计账簿编码，未找到会计账簿，请检查编码是否维护正确。",
				"row 5: 引入失败，数据解析异常。", "failed: 3"), r.get(0).messages);
		// Rows 1 and 2 are imported, and row 2's normal scene needs no account book.
		assertEquals(2, r.get(0).successIds.size());
	}
}
