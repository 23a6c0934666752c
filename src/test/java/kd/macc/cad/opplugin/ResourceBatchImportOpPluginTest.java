/*
 * Checks the batch import of resource rates. The header element is filled from the subelement, or
 * checked against it when given. Each entry row's attached element must match its attached
 * subelement. A failure is reported at the start row of the record it belongs to.
 */
package kd.macc.cad.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class ResourceBatchImportOpPluginTest {
	@Test
	void checksElementsAndLogsFailuresAtTheirOwnRow() {
		List<Host.StepResult> r = Host.run("""
				{"data": {"bos_org": [{"id": 100, "number": "O1"}], "bd_currency": [{"id": 7, "priceprecision": 2}],
				  "cad_costtype": [{"id": 10, "number": "CT1", "type": "1", "currency": "@bd_currency:7"}],
				  "bd_measureunits": [{"id": 8, "number": "h"}], "cad_resource": [{"id": 30, "number": "R1"}],
				  "cad_element": [{"id": 5, "number": "E1"}, {"id": 6, "number": "E2"}],
				  "cad_subelement": [{"id": 1, "number": "SE1", "type": "003"}, {"id": 2, "number": "SE2", "type": "003"}],
				  "cad_elementdetail": [{"id": 1, "subelement": "@cad_subelement:1", "element": "@cad_element:5"},
				    {"id": 2, "subelement": "@cad_subelement:2", "element": "@cad_element:6"}],
				  "cad_resourcerate": [{"id": 1, "org": "@bos_org:100", "costtype": "@cad_costtype:10", "resource": "@cad_resource:30",
				    "resourceunit": "@bd_measureunits:8", "subelement": "@cad_subelement:1", "element": "@cad_element:5",
				    "entryentity": [{"attasubelement": "@cad_subelement:2", "attaelement": "@cad_element:6"}]}]},
				 "steps": [{"import": "cad_resourcerate", "option": {"importtype": "new"}, "rows": [
				  {"org": {"number": "O1"}, "costtype": {"number": "CT1"}, "resource": {"number": "R1"}, "resourceunit": {"number": "h"},
				   "calcbasis": "001", "subelement": {"number": "SE1"}, "entryentity": [{"attasubelement": {"number": "SE2"}}, {"attaqty": 3}]},
				  {"org": {"number": "O1"}, "costtype": {"number": "CT1"}, "resource": {"number": "R1"}, "resourceunit": {"number": "h"},
				   "calcbasis": "001", "subelement": {"number": "SE2"}, "element": {"number": "E2"}, "entryentity": []},
				  {"costtype": {"number": "CT1"}, "entryentity": [{"attasubelement": {"number": "SE1"}, "attaelement": {"number": "E2"}}]},
				  {"@start": 4, "@end": 5, "subelement": {"number": "SE1"}, "element": {"number": "E2"}, "entryentity": []},
				  {"@start": 7, "subelement": {"number": "SE1"}}]}]}""");
		// Row 3 fails on an entry row and row 4 on its header. Row 7 gives a subelement as a bare
		// string, so its data cannot be read.
		assertEquals(List.of("row 3: 单据体要素与子要素不匹配。", "row 4: 单据头要素与子要素不匹配。",
				"row 7: 数据包校验出现异常，请查看日志分析。", "failed: 3"), r.get(0).messages);
		// The first two rows are imported, even though the first one's second entry row gives only
		// a quantity.
		assertEquals(2, r.get(0).successIds.size());
		// The first row gave only SE1 and gets E1, id 5, from the detail table.
		assertEquals(5L, Store.stored("cad_resourcerate", r.get(0).successIds.get(0)).getLong("element.id"));
	}
}
