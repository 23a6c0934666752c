/*
 * Imports weight rows for joint products into existing product groups with override mode and
 * checks which rows are refused and why. Each import row finds a group by number. It must find
 * exactly one group, with a creating org that is set, unchanged and permitted, and the group must
 * have grouptype "1". Weight rows are accepted only for materials the group holds with product
 * type "A", and the creating org is never changed.
 */
package kd.macc.cad.opplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class ProductGroupDetailImportOpTest {
	@Test
	void overridesWeightsOfJointProductsOnly() {
		// Row 1 adds a weight to M1 ("A") in G1. Row 4 adds one to M2, which G1 holds only as "C".
		// G9 is missing, G3 matches two groups, G8 has no creating org, row 6 sends a different
		// creating org, and G7 has grouptype "2".
		List<Host.StepResult> r = Host.run("""
				{"data": {"bos_org": [{"id": 10, "number": "O10"}, {"id": 20, "number": "O20", "parent": "@bos_org:10"}],
				  "bd_material": [{"id": 100, "number": "M1"}, {"id": 200, "number": "M2"}],
				  "cad_productintogroup": [
				   {"id": 1, "number": "G1", "grouptype": "1", "source": "MANUAL", "createorg": "@bos_org:10", "calorg": "@bos_org:10",
				    "entryentity": [{"material": "@bd_material:200", "producttype": "C", "alloctype": "1", "weight": 1},
				     {"material": "@bd_material:100", "producttype": "A", "alloctype": "1", "weight": 1}]},
				   {"id": 7, "number": "G7", "grouptype": "2", "createorg": "@bos_org:10"}, {"id": 8, "number": "G8", "grouptype": "1"},
				   {"id": 9, "number": "G3", "createorg": "@bos_org:10"}, {"id": 10, "number": "G3", "createorg": "@bos_org:10"}]},
				 "steps": [{"import": "cad_productintogroup", "plugin": "ProductGroupDetailImportOp", "option": {"importtype": "override"}, "rows": [
				  {"number": "G1", "entryentity": [{"material": {"number": "M2"}, "producttype": "C", "alloctype": "1", "weight": 1},
				   {"material": {"number": "M1"}, "producttype": "A", "alloctype": "1", "weight": 1, "weightentry": [{"allocweight": 0.5}]}]},
				  {"number": "G9", "entryentity": []}, {"number": "G3", "entryentity": []},
				  {"number": "G1", "entryentity": [{"material": {"number": "M2"}, "weightentry": [{"allocweight": 0.5}]}]},
				  {"number": "G8", "entryentity": []}, {"number": "G1", "createorg": {"number": "O20"}, "entryentity": []},
				  {"number": "G7", "entryentity": []}]}]}""");
		// Import messages are prefixed "row n:", counted from 1 over the rows given, and end with
		// a "failed:" count. Here six of seven rows fail.
		assertEquals(List.of("row 2: 导入失败，产品组“G9”不存在。", "row 3: 导入失败，产品组“G3”存在多条。",
				"row 4: 导入的产品组数据编码 G1，不存在产品“M2”的数据并且产品类型为联产品，请检查。",
				"row 5: 需要导入更新的数据未填写创建组织，请检查。", "row 6: 覆盖导入无法修改单据头的创建组织，请检查。",
				"row 7: 导入失败，联产品分配权重明细导入，只支持导入分组依据为“主联副”的数据，请检查。", "failed: 6"), r.get(0).messages);
		assertEquals(List.of(1L), r.get(0).successIds);
		// The second entry of G1, which holds M1, is marked with importtype "w".
		assertEquals("w", Store.stored("cad_productintogroup", 1L).getDynamicObjectCollection("entryentity").get(1).getString("importtype"));
		// G1 keeps creating org 10 although row 6 asked for O20.
		assertEquals(10L, Store.stored("cad_productintogroup", 1L).getLong("createorg.id"));
	}

	@Test
	void refusesGroupsOfUnpermittedCreatingOrgs() {
		// The user may use only org 20, a child of the group's creating org 10.
		List<Host.StepResult> r = Host.run("""
				{"context": {"user": 7, "permOrgs": [20]},
				 "data": {"bos_org": [{"id": 10, "number": "O10"}, {"id": 20, "number": "O20", "parent": "@bos_org:10"}],
				  "bd_material": [{"id": 100, "number": "M1"}],
				  "cad_productintogroup": [{"id": 1, "number": "G1", "grouptype": "1", "createorg": "@bos_org:10",
				   "entryentity": [{"material": "@bd_material:100", "producttype": "C", "alloctype": "1", "weight": 1}]}]},
				 "steps": [{"import": "cad_productintogroup", "plugin": "ProductGroupDetailImportOp", "option": {"importtype": "override"},
				  "rows": [{"number": "G1", "entryentity": [{"material": {"number": "M1"}, "producttype": "C", "alloctype": "1", "weight": 2}]}]}]}""");
		// Permission on a child org does not cover the parent; the message names the creating org
		// by number.
		assertEquals(List.of("row 1: 用户没有组织“O10”的权限，请检查。", "failed: 1"), r.get(0).messages);
	}
}
