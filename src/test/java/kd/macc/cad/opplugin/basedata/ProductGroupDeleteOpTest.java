/*
 * Deletes product groups and checks that a group with an effect date cannot be deleted when a
 * system parameter for its org lists cad_productintogroup under enableeffect. Groups of other orgs
 * and groups with no effect date are deleted.
 */
package kd.macc.cad.opplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

class ProductGroupDeleteOpTest {
	@Test
	void refusesDatedGroupsUnderValidityControl() {
		// Org 100 lists the entity alone and org 300 lists it in a comma-separated list, while org
		// 200 has no parameter row.
		List<Host.StepResult> r = Host.run("""
				{"data": {"cad_sysparam": [{"id": 1, "org": "@bos_org:100", "appnum": "aca", "enableeffect": "cad_productintogroup"},
				    {"id": 2, "org": "@bos_org:300", "appnum": "sca", "enableeffect": "cad_costcentergroup,cad_productintogroup"}],
				  "cad_productintogroup": [{"id": 1, "calorg": "@bos_org:100", "effectdate": "2024-01-01"},
				    {"id": 2, "calorg": "@bos_org:100"}, {"id": 3, "calorg": "@bos_org:200", "effectdate": "2024-01-01"},
				    {"id": 4, "calorg": "@bos_org:300", "effectdate": "2024-01-01"}]},
				 "steps": [{"op": "delete", "entity": "cad_productintogroup", "ids": [1, 2, 3, 4]}]}""");
		// Group 2 has no effect date and group 3's org has no parameter, so both are deleted.
		// Groups 1 and 4 are kept, the second showing that a listed entity is found inside a
		// comma-separated value.
		assertEquals(List.of(2L, 3L), r.get(0).successIds);
		assertEquals(List.of("[1] 单据已打开有效期控制，不能删除。", "[4] 单据已打开有效期控制，不能删除。"), r.get(0).messages);
		// The deleted map holds exactly the ids that succeeded.
		assertEquals(List.of(2L, 3L), r.get(0).deleted.get("cad_productintogroup"));
	}
}
