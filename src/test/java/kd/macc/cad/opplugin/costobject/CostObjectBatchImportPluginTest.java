/*
 * Drives the import of cost objects through CostObjectBatchImportPlugin, for both cad_costobject
 * and pct_costobject. Each imported row is matched to a cost object rule by biztype. Then a billno
 * is built from the rule's objruleass prefix and the numbers of the referenced data. A row fails
 * when a required reference is missing or when the built billno already exists. Each step ends its
 * messages with a "failed: n" count. Rows from both imports land in the cad_costobject store.
 */
package kd.macc.cad.opplugin.costobject;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class CostObjectBatchImportPluginTest {
	/**
	 * Shared rule fields that are spliced into each rule through "%1$s". The fragment ends on the
	 * rulenumberext key, so the text written after the placeholder becomes that rule's
	 * rulenumberext value.
	 */
	private static final String RULE = "\"accountorg\": \"@bos_org:100\", \"costaccount\": \"@cal_bd_costaccount:200\", \"status\": \"C\", \"enable\": true, \"rulenumberext\": ";

	@Test
	void importsCadAndProjectCostObjects() {
		// The data already holds object 10 with billno R-CC01-M102-X2. The third row would rebuild
		// exactly that number. The fourth row omits costaccount.
		List<Host.StepResult> r = Host.run("""
				{"data": {"bos_org": [{"id": 100, "number": "ORG1", "status": "C", "enable": true}],
				  "cal_bd_costaccount": [{"id": 200, "number": "CA01", "enable": true}],
				  "bos_costcenter": [{"id": 300, "number": "CC01", "accountorg": "@bos_org:100", "enable": true, "orgduty": 4}],
				  "cad_costobjectrule": [{"id": 1, "biztype": "PZ", %1$s"CRN_GGXH", "objruleass": "R", "costcenter": "@bos_costcenter:300"},
				    {"id": 3, "biztype": "XM", %1$s"", "objruleass": "P"}, {"id": 4, "biztype": "WBS", %1$s"", "objruleass": "W"}],
				  "bd_material": [{"id": 400, "number": "M100", "modelnum": "X1", "status": "C", "enable": true},
				    {"id": 401, "number": "M101", "status": "C", "enable": true}, {"id": 402, "number": "M102", "modelnum": "X2", "status": "C", "enable": true}],
				  "bd_project": [{"id": 810, "number": "PRJ1", "status": "C", "enable": true}],
				  "bd_wbs": [{"id": 800, "number": "WBS1", "project": "@bd_project:810", "status": "C", "enable": true}],
				  "cad_costobject": [{"id": 10, "billno": "R-CC01-M102-X2", "org": "@bos_org:100", "costcenter": "@bos_costcenter:300", "costaccount": "@cal_bd_costaccount:200"}]},
				 "steps": [{"import": "cad_costobject", "plugin": "CostObjectBatchImportPlugin", "rows": [
				  {"costcenter": {"number": "CC01"}, "costaccount": {"number": "CA01"}, "biztype": "PZ", "material": {"number": "M100"}},
				  {"costcenter": {"number": "CC01"}, "costaccount": {"number": "CA01"}, "biztype": "PZ", "material": {"number": "M101"}},
				  {"costcenter": {"number": "CC01"}, "costaccount": {"number": "CA01"}, "biztype": "PZ", "material": {"number": "M102"}},
				  {"costcenter": {"number": "CC01"}, "biztype": "PZ", "material": {"number": "M101"}}]},
				 {"import": "pct_costobject", "plugin": "CostObjectBatchImportPlugin", "rows": [
				  {"org": {"number": "ORG1"}, "costaccount": {"number": "CA01"}, "biztype": "XM", "projectnumber": {"number": "PRJ1"}},
				  {"org": {"number": "ORG1"}, "costaccount": {"number": "CA01"}, "biztype": "WBS", "projectnumber": {"number": "PRJ1"}, "wbs": {"number": "WBS1"}}]}]}
				""".formatted(RULE));
		// Failures are reported with their 1-based row number before the total. Rows 1 and 2 still
		// import even though later rows fail.
		assertEquals(List.of("row 3: 生成的成本核算对象编码重复。", "row 4: 成本账簿编码为空。", "failed: 2"), r.get(0).messages);
		// The project rows take org instead of costcenter. XM needs only the project and WBS also
		// needs the wbs, and both import with no failures.
		assertEquals(List.of("failed: 0"), r.get(1).messages);
		// Existing rows come first, then the new ones in import order. The model number is
		// appended only when the material has one: M101 gives R-CC01-M101. Project objects combine
		// the P or W prefix with the project number and, for WBS, with the WBS number.
		assertEquals(List.of("R-CC01-M102-X2", "R-CC01-M100-X1", "R-CC01-M101", "P-PRJ1", "W-PRJ1-WBS1"),
				Store.rows("cad_costobject").stream().map(o -> o.getString("billno")).collect(Collectors.toList()));
	}

	@Test
	void importsMaterialRowWithUnknownWbsWithoutIt() {
		// The first row names a wbs number that matches no bd_wbs row. The rule has an empty
		// rulenumberext.
		List<Host.StepResult> r = Host.run("""
				{"data": {"bos_org": [{"id": 100}], "cal_bd_costaccount": [{"id": 200, "number": "CA01", "enable": true}],
				  "bos_costcenter": [{"id": 300, "number": "CC01", "accountorg": "@bos_org:100", "enable": true, "orgduty": 4}],
				  "cad_costobjectrule": [{"id": 1, "biztype": "PZ", %1$s"", "objruleass": "R", "costcenter": "@bos_costcenter:300"}],
				  "bd_material": [{"id": 400, "number": "M100", "status": "C", "enable": true}, {"id": 401, "number": "M101", "status": "C", "enable": true}]},
				 "steps": [{"import": "cad_costobject", "plugin": "CostObjectBatchImportPlugin", "rows": [
				  {"costcenter": {"number": "CC01"}, "costaccount": {"number": "CA01"}, "biztype": "PZ", "material": {"number": "M100"}, "wbs": {"number": "NO-WBS"}},
				  {"costcenter": {"number": "CC01"}, "costaccount": {"number": "CA01"}, "biztype": "PZ", "material": {"number": "M101"}}]}]}
				""".formatted(RULE));
		// An unknown wbs on a material row is dropped rather than reported, so neither row fails.
		assertEquals(List.of("failed: 0"), r.get(0).messages);
		assertEquals(List.of("R-CC01-M100", "R-CC01-M101"),
				Store.rows("cad_costobject").stream().map(o -> o.getString("billno")).collect(Collectors.toList()));
	}
}
