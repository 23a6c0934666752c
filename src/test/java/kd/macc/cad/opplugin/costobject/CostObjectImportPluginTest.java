/*
 * Drives CostObjectImportPlugin on cad_costobject rows. These rows carry no biztype, only a cost
 * center, a cost account, a material and optionally a source order number and row. A plain
 * material row gets the "R"-prefixed number built from the cost center and material. A row naming
 * source order MO001 and row 1 gets a number built from cost center, order number, row and
 * material, and it records the order's tree entry id. Missing cost centers and duplicate numbers
 * fail the row. Unknown WBS numbers are dropped.
 */
package kd.macc.cad.opplugin.costobject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class CostObjectImportPluginTest {
	@Test
	void importsMaterialAndOrderCostObjects() {
		// The source row "1" is matched to the order entry with seq 1, whose id is 5100. Existing
		// object 10 already holds R-CC01-M101, which the third row would rebuild. The fourth row
		// has no costcenter.
		List<Host.StepResult> r = Host.run("""
				{"data": {"bos_org": [{"id": 100}], "cal_bd_costaccount": [{"id": 200, "number": "CA01", "enable": true}],
				  "bos_costcenter": [{"id": 300, "number": "CC01", "accountorg": "@bos_org:100", "enable": true, "orgduty": 4},
				    {"id": 301, "number": "CC02", "accountorg": "@bos_org:100", "enable": true, "orgduty": 4}],
				  "cad_costobjectrule": [
				    {"id": 1, "biztype": "PZ", "rulenumberext": "CRN_GGXH", "objruleass": "R", "accountorg": "@bos_org:100", "costcenter": "@bos_costcenter:300", "costaccount": "@cal_bd_costaccount:200", "status": "C", "enable": true},
				    {"id": 2, "biztype": "RO", "rulenumberext": "CR_CPBM", "objruleass": "", "accountorg": "@bos_org:100", "costcenter": "@bos_costcenter:301", "costaccount": "@cal_bd_costaccount:200", "status": "C", "enable": true}],
				  "bd_material": [{"id": 400, "masterid": "@bd_material:400", "number": "M100", "name": "A", "modelnum": "X1", "status": "C", "enable": true},
				    {"id": 401, "masterid": "@bd_material:401", "number": "M101", "status": "C", "enable": true}],
				  "pom_mftorder_f7": [{"id": 1, "headbillno": "MO001", "planstatus": "C", "entryseq": 1, "material": "@bd_material:400"}],
				  "pom_mftorder": [{"id": 5000, "billno": "MO001", "org": "@bos_org:100",
				    "treeentryentity": [{"id": 5100, "seq": 1, "taskstatus": "B", "material": "@bd_material:400", "producttype": "C"}]}],
				  "cad_costobject": [{"id": 10, "billno": "R-CC01-M101", "org": "@bos_org:100", "costcenter": "@bos_costcenter:300"}]},
				 "steps": [{"import": "cad_costobject", "plugin": "CostObjectImportPlugin", "rows": [
				  {"costcenter": {"number": "CC01"}, "costaccount": {"number": "CA01"}, "material": {"number": "M100"}},
				  {"costcenter": {"number": "CC02"}, "costaccount": {"number": "CA01"}, "material": {"number": "M100"}, "srcbillnumber": "MO001", "srcbillrow": "1"},
				  {"costcenter": {"number": "CC01"}, "costaccount": {"number": "CA01"}, "material": {"number": "M101"}},
				  {"costaccount": {"number": "CA01"}, "material": {"number": "M100"}}]}]}""");
		// Row 3 is the duplicate and row 4 lacks a cost center; each message uses the 1-based row
		// number.
		assertEquals(List.of("row 3: 生成的成本核算对象编码重复。", "row 4: 成本中心编码为空。", "failed: 2"), r.get(0).messages);
		// successIds lists the accepted rows in import order, so index 0 is row 1. M100's model
		// number X1 is appended.
		assertEquals("R-CC01-M100-X1", Store.stored("cad_costobject", r.get(0).successIds.get(0)).getString("billno"));
		// The rule matched through CC02 has an empty objruleass, and this billno carries no
		// prefix.
		assertEquals("CC02-MO001-1-M100", Store.stored("cad_costobject", r.get(0).successIds.get(1)).getString("billno"));
		// probillentryid holds the id of the matched tree entry, not its seq.
		assertEquals(5100L, Store.stored("cad_costobject", r.get(0).successIds.get(1)).getLong("probillentryid"));
	}

	@Test
	void importsRowWithUnknownWbsWithoutIt() {
		// The first row names a wbs number with no matching bd_wbs row.
		List<Host.StepResult> r = Host.run("""
				{"data": {"bos_org": [{"id": 100}], "cal_bd_costaccount": [{"id": 200, "number": "CA01", "enable": true}],
				  "bos_costcenter": [{"id": 300, "number": "CC01", "accountorg": "@bos_org:100", "enable": true, "orgduty": 4}],
				  "cad_costobjectrule": [{"id": 1, "biztype": "PZ", "rulenumberext": "", "objruleass": "R", "accountorg": "@bos_org:100", "costcenter": "@bos_costcenter:300", "costaccount": "@cal_bd_costaccount:200", "status": "C", "enable": true}],
				  "bd_material": [{"id": 400, "number": "M100", "status": "C", "enable": true}, {"id": 401, "number": "M101", "status": "C", "enable": true}]},
				 "steps": [{"import": "cad_costobject", "plugin": "CostObjectImportPlugin", "rows": [
				  {"costcenter": {"number": "CC01"}, "costaccount": {"number": "CA01"}, "material": {"number": "M100"}, "wbs": {"number": "NO-WBS"}},
				  {"costcenter": {"number": "CC01"}, "costaccount": {"number": "CA01"}, "material": {"number": "M101"}}]}]}""");
		assertEquals(List.of("failed: 0"), r.get(0).messages);
		assertEquals(2, r.get(0).successIds.size());
		// The unknown WBS is left out of the stored object rather than failing the row.
		assertNull(Store.stored("cad_costobject", r.get(0).successIds.get(0)).get("wbs"));
	}
}
