/*
 * Imports new product groups and checks required fields, with grouptype "1" also requiring product
 * type, allocation type and weight on each entry. It checks permission on the calc org and on the
 * creating org. A group with no creating org gets the user's current org.
 */
package kd.macc.cad.opplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

class ProductGroupImportOpTest {
	@Test
	void dropsIncompleteOrUnpermittedGroups() {
		// The user works in org 100 and may use only org 100. O200 is its child with the same duty
		// value. PG3 has an entry row with no weight, PG4 uses O200 and PG5 has no grouptype.
		List<Host.StepResult> r = Host.run("""
				{"context": {"user": 7, "org": 100, "permOrgs": [100]},
				 "data": {"bos_org": [{"id": 100, "number": "O100", "duties": "10"},
				   {"id": 200, "number": "O200", "parent": "@bos_org:100", "duties": "10"}]},
				 "steps": [{"import": "cad_productintogroup", "plugin": "ProductGroupImportOp", "option": {"importtype": "new"}, "rows": [
				  {"number": "PG1", "grouptype": "3", "groupfield": "x", "calorg": {"number": "O100"}},
				  {"number": "PG2", "grouptype": "2", "groupfield": "x", "calorg": {"number": "O100"}, "createorg": {"number": "O100"}},
				  {"number": "PG3", "grouptype": "1", "calorg": {"number": "O100"}, "entryentity": [{"producttype": "C", "alloctype": "1"}]},
				  {"number": "PG4", "grouptype": "2", "calorg": {"number": "O200"}},
				  {"number": "PG5", "calorg": {"number": "O100"}}]}]}""");
		// O200 is refused even though its parent is permitted and its duty value matches.
		assertEquals(List.of("row 3: 分组依据为主联副时，产品类型、分配类型及分配权重是必填项。", "row 4: 用户没有组织“O200”的权限，请检查。",
				"row 5: 导入失败，请填写分组依据。", "failed: 3"), r.get(0).messages);
		// PG1 and PG2 are the two new groups.
		assertEquals(2, r.get(0).successIds.size());
		// PG1 had no createorg: a new import gives it the current org (100)
		assertTrue(String.valueOf(r.get(0).changed.get("cad_productintogroup").get(0).get("createorg")).contains("100"));
	}

	@Test
	void refusesCreatingOrgsWhenNoPermittedOrgHasTheDuty() {
		// The user may use only org 300, whose duty value differs from O100's.
		List<Host.StepResult> r = Host.run("""
				{"context": {"user": 7, "org": 300, "permOrgs": [300]},
				 "data": {"bos_org": [{"id": 100, "number": "O100", "duties": "10"},
				   {"id": 300, "number": "O300", "parent": "@bos_org:100", "duties": "05"}]},
				 "steps": [{"import": "cad_productintogroup", "plugin": "ProductGroupImportOp", "option": {"importtype": "new"}, "rows": [
				  {"number": "PG1", "grouptype": "3", "groupfield": "x", "calorg": {"number": "O300"}, "createorg": {"number": "O100"}}]}]}""");
		// O100 is refused as creating org though it is O300's parent.
		assertEquals(List.of("row 1: 用户没有组织“O100”的权限，请检查。", "failed: 1"), r.get(0).messages);
	}
}
