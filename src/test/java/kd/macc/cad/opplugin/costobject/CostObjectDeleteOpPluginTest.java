/*
 * Checks deletion of cost objects. A main object (producttype "C", tied to a product group) is
 * deleted together with its co-products, which are the objects whose mainproobj points at it. The
 * delete is refused when the object itself is settled (bizstatus "B"), and also when any of its
 * co-products is settled or referenced by another bill. When a main object goes, its product group
 * is deleted with it.
 */
package kd.macc.cad.opplugin.costobject;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

class CostObjectDeleteOpPluginTest {
	@Test
	void deletesMainWithCoProductsUnlessReferenced() {
		// Main 110 is held back because its co-product 111 is referenced by resource absorb bill
		// RA01. Main 140 is held back because its co-product 141 has bizstatus "B". Plain object
		// 120 is settled itself.
		List<Host.StepResult> r = Host.run("""
				{"data": {"bos_org": [{"id": 100}], "cad_productintogroup": [{"id": 50, "probill": 5000}, {"id": 51, "probill": 5001}, {"id": 52, "probill": 5002}],
				  "cad_costobject": [
				    {"id": 100, "billno": "CO-M", "producttype": "C", "biztype": "RO", "productgroup": "@cad_productintogroup:50", "probill": 5000, "org": "@bos_org:100", "bizstatus": "A", "billstatus": "A"},
				    {"id": 101, "billno": "CO-X", "producttype": "J", "biztype": "RO", "mainproobj": "@cad_costobject:100", "probill": 5000, "org": "@bos_org:100", "bizstatus": "A", "billstatus": "C"},
				    {"id": 110, "billno": "CO-M2", "producttype": "C", "biztype": "RO", "productgroup": "@cad_productintogroup:51", "probill": 5001, "org": "@bos_org:100", "bizstatus": "A", "billstatus": "A"},
				    {"id": 111, "billno": "CO-X2", "producttype": "J", "biztype": "RO", "mainproobj": "@cad_costobject:110", "probill": 5001, "org": "@bos_org:100", "bizstatus": "A", "billstatus": "C"},
				    {"id": 140, "billno": "CO-M3", "producttype": "C", "biztype": "RO", "productgroup": "@cad_productintogroup:52", "probill": 5002, "org": "@bos_org:100", "bizstatus": "A", "billstatus": "A"},
				    {"id": 141, "billno": "CO-X3", "producttype": "J", "biztype": "RO", "mainproobj": "@cad_costobject:140", "probill": 5002, "org": "@bos_org:100", "bizstatus": "B", "billstatus": "C"},
				    {"id": 120, "billno": "CO-P", "biztype": "PZ", "bizstatus": "B", "billstatus": "A"},
				    {"id": 130, "billno": "CO-Q", "biztype": "PZ", "bizstatus": "A", "billstatus": "A"}],
				  "sca_resourceabsorb": [{"id": 900, "billno": "RA01", "costobject": "@cad_costobject:111"}]},
				 "steps": [{"op": "delete", "entity": "cad_costobject", "ids": [100, 110, 140, 120, 130]}]}""");
		// The expected order is 130 before 100, not the order of the requested ids, so this
		// assertion depends on that ordering.
		assertEquals(List.of(130L, 100L), r.get(0).successIds);
		// The co-product refusal names the main object's billno and not the co-product's billno.
		assertEquals(List.of("[120] 删除失败，当前成本核算对象已结算。",
				"[110] 删除失败，成本核算对象“CO-M2”关联的联副产品被其他单据引用，无法删除。",
				"[140] 删除失败，成本核算对象“CO-M3”关联的联副产品被其他单据引用，无法删除。"), r.get(0).messages);
		// Co-product 101 was never requested, yet it is deleted along with its main object 100.
		assertEquals(List.of(100L, 101L, 130L), r.get(0).deleted.get("cad_costobject"));
		// a settled co-product holds back its main object; the group of a deleted main object goes
		assertEquals(List.of(50L), r.get(0).deleted.get("cad_productintogroup"));
	}
}
