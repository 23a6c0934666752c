/*
 * Enables four manually added product groups against two enabled groups and checks the rules for
 * grouptype "1" and "2". A material may be in only one grouptype "1" group and be the "C" product
 * of only one group. It may be in only one enabled grouptype "2" group.
 */
package kd.macc.cad.opplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class ProductGroupAuditAndEnbaleOpTest {
	@Test
	void refusesMainProductsAndGradesOfOtherGroups() {
		// Enabled G1 (grouptype "1") holds material 100 as "C", and enabled G6 (grouptype "2")
		// holds material 500. Groups 2 and 3 use fresh materials, group 4 reuses 100 and group 5
		// reuses 500.
		List<Host.StepResult> r = Host.run("""
				{"data": {"bos_org": [{"id": 10}],
				  "bd_material": [{"id": 100, "number": "M100", "name": "Mat100"}, {"id": 200}, {"id": 300}, {"id": 400},
				    {"id": 500, "number": "M500", "name": "Mat500"}],
				  "cad_productintogroup": [
				   {"id": 1, "name": "G1", "enable": "1", "calorg": "@bos_org:10", "grouptype": "1", "effectdate": "2000-01-01",
				    "expdate": "2100-01-01", "entryentity": [{"material": "@bd_material:100", "producttype": "C"}]},
				   {"id": 6, "name": "G6", "enable": "1", "calorg": "@bos_org:10", "grouptype": "2",
				    "entryentity": [{"material": "@bd_material:500", "producttype": "C"}]},
				   {"id": 2, "enable": "0", "source": "MANUAL", "calorg": "@bos_org:10", "grouptype": "1",
				    "entryentity": [{"material": "@bd_material:200", "producttype": "C"}]},
				   {"id": 3, "enable": "0", "source": "MANUAL", "calorg": "@bos_org:10", "grouptype": "1", "entryentity": [
				    {"material": "@bd_material:300", "producttype": "C"}, {"material": "@bd_material:400", "producttype": "B"}]},
				   {"id": 4, "enable": "0", "source": "MANUAL", "calorg": "@bos_org:10", "grouptype": "1",
				    "entryentity": [{"material": "@bd_material:100", "producttype": "C"}]},
				   {"id": 5, "enable": "0", "source": "MANUAL", "calorg": "@bos_org:10", "grouptype": "2",
				    "entryentity": [{"material": "@bd_material:500", "producttype": "C"}]}]},
				 "steps": [{"op": "enable", "entity": "cad_productintogroup", "ids": [2, 3, 4, 5]}]}""");
		// Group 3 mixes a "C" and a "B" product and is accepted.
		assertEquals(List.of(2L, 3L), r.get(0).successIds);
		// Group 4 gets two messages, one for the material being in more than one group and one for
		// it being the "C" product of G1. Products are named as number/name and groups by name.
		assertEquals(List.of("[4] 启用失败，手工新增产品组的分组依据为“主联副”时，不允许同一产品关联多个产品组，请检查产品“M100/Mat100”在产品组“G1”的设置",
				"[4] 启用失败，产品“M100/Mat100”在产品组“G1”中已设置为主产品，不允许重复设置。",
				"[5] 启用失败，产品“M500/Mat500”在产品组“G6”中已存在，不能设置多个“等级”类型的产品组。"), r.get(0).messages);
		// Only accepted groups get enable "1"; refused group 4 stays "0".
		assertEquals("1", Store.stored("cad_productintogroup", 3L).getString("enable"));
		assertEquals("0", Store.stored("cad_productintogroup", 4L).getString("enable"));
	}
}
