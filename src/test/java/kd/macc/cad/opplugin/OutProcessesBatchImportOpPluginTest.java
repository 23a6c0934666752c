/*
 * Checks the batch import of outsourcing prices. A row that names only a subelement gets its
 * element from the element detail table, and an element that is given must match the subelement's.
 * A missing cost type is refused. A subelement given as a bare string instead of an object fails
 * as a data error.
 */
package kd.macc.cad.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class OutProcessesBatchImportOpPluginTest {
	@Test
	void fillsElementFromSubElementAndRefusesMismatches() {
		List<Host.StepResult> r = Host.run("""
				{"data": {"bos_org": [{"id": 100, "number": "O1"}], "bd_currency": [{"id": 7, "priceprecision": 2}],
				  "cad_costtype": [{"id": 10, "number": "CT1", "type": "1", "currency": "@bd_currency:7"}],
				  "bd_material": [{"id": 20, "number": "M1", "masterid": 20, "isuseauxpty": false}],
				  "cad_element": [{"id": 5, "number": "E1"}, {"id": 6, "number": "E2"}],
				  "cad_subelement": [{"id": 1, "number": "SE1"}, {"id": 2, "number": "SE2"}],
				  "cad_elementdetail": [{"id": 1, "subelement": "@cad_subelement:1", "element": "@cad_element:5"},
				    {"id": 2, "subelement": "@cad_subelement:2", "element": "@cad_element:6"}],
				  "cad_outsourceprice": [{"id": 1, "org": "@bos_org:100", "costtype": "@cad_costtype:10", "material": "@bd_material:20",
				    "subelement": "@cad_subelement:1", "element": "@cad_element:5", "price": 1.00}]},
				 "steps": [{"import": "cad_outsourceprice", "option": {"importtype": "new"}, "rows": [
				  {"org": {"number": "O1"}, "costtype": {"number": "CT1"}, "material": {"number": "M1"}, "price": 5.00, "subelement": {"number": "SE1"}},
				  {"org": {"number": "O1"}, "costtype": {"number": "CT1"}, "material": {"number": "M1"}, "price": 6.00,
				   "subelement": {"number": "SE2"}, "element": {"number": "E2"}},
				  {"@start": 3, "@end": 4, "material": {"number": "M1"}, "price": 7.00, "subelement": {"number": "SE1"}},
				  {"@start": 5, "costtype": {"number": "CT1"}, "subelement": {"number": "SE1"}, "element": {"number": "E2"}},
				  {"@start": 6, "costtype": {"number": "CT1"}, "subelement": "SE1"}]}]}""");
		// The messages use each row's start number, and the last line counts the three refused
		// rows.
		assertEquals(List.of("row 3: 成本类型编码不能为空。", "row 5: 要素与子要素不匹配。", "row 6: 数据包校验出现异常，请查看日志分析。",
				"failed: 3"), r.get(0).messages);
		assertEquals(2, r.get(0).successIds.size());
		// The first imported row gave only SE1 and gets E1, id 5, from the detail table. It is
		// imported even though a stored price has the same org, cost type, material and
		// subelement.
		assertEquals(5L, Store.stored("cad_outsourceprice", r.get(0).successIds.get(0)).getLong("element.id"));
		// The second row gave E2 with SE2, which match in the detail table, so 6 is kept.
		assertEquals(6L, Store.stored("cad_outsourceprice", r.get(0).successIds.get(1)).getLong("element.id"));
	}
}
