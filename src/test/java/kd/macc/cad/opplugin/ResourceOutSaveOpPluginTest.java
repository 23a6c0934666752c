/*
 * Saves six resource-out records through the save operation, against seeded cost types, units,
 * sub-elements, element mappings and one router, and checks what the operation refuses and what it
 * writes back. Each record names a router, a process sequence and an operation number, and the
 * plugin copies the matching router row's operation and description onto the record. It also
 * copies the router's sourceid into pdmrouteid, maps each sub-element to its element and takes the
 * currency from the cost type. Header and entry amounts are cleared.
 */
package kd.macc.cad.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;

class ResourceOutSaveOpPluginTest {
	@Test
	void takesOperationFromRouteAndFillsElementsAndCurrency() {
		// The router's process rows all have parent "10", so processseq "10" plus an operationno
		// picks one row: 20 gives 1001/"Cut", 30 gives "Weld", 40 gives "Cut@Edge" and 50 gives a
		// row with no description. Record 3 asks for sequence "0" and record 6 has no cost type.
		// Records 4 and 5 have no calcbasis or resourceunit and still pass.
		List<Host.StepResult> r = Host.run("""
				{"data": {
				  "cad_costtype": [{"id": 10, "type": "1", "currency": 7}],
				  "bd_measureunits": [{"id": 8, "number": "h"}],
				  "cad_resource": [{"id": 1}],
				  "cad_subelement": [{"id": 2, "type": "002"}, {"id": 3, "type": "003"}],
				  "cad_elementdetail": [{"id": 1, "element": 1, "subelement": 2}, {"id": 2, "element": 4, "subelement": 3}],
				  "mpdm_workprocedure": [{"id": 1001}, {"id": 1002}],
				  "cad_router": [{"id": 50, "sourceid": 900, "processentry": [
				    {"parent": "10", "operationno": "20", "operation": "@mpdm_workprocedure:1001", "operationdesc": "Cut"},
				    {"parent": "10", "operationno": "30", "operation": "@mpdm_workprocedure:1002", "operationdesc": "Weld"},
				    {"parent": "10", "operationno": "40", "operation": "@mpdm_workprocedure:1002", "operationdesc": "Cut@Edge"},
				    {"parent": "10", "operationno": "50", "operation": "@mpdm_workprocedure:1002"}]}]},
				 "steps": [{"op": "save", "entity": "cad_resourceout", "records": [
				   {"id": 1, "costtype": "@cad_costtype:10", "resource": "@cad_resource:1", "calcbasis": "001", "amount": 12.00,
				    "resourceunit": "@bd_measureunits:8", "subelement": "@cad_subelement:2", "srcroute": "cad_router",
				    "route": "@cad_router:50", "processseq": "10", "operationno": "20",
				    "entryentity": [{"attasubelement": "@cad_subelement:3", "attaamt": 5.00}]},
				   {"id": 2, "costtype": "@cad_costtype:10", "resource": "@cad_resource:1", "calcbasis": "001",
				    "resourceunit": "@bd_measureunits:8", "subelement": "@cad_subelement:2", "srcroute": "cad_router",
				    "route": "@cad_router:50", "processseq": "10", "operationno": "30"},
				   {"id": 3, "costtype": "@cad_costtype:10", "resource": "@cad_resource:1", "calcbasis": "001",
				    "resourceunit": "@bd_measureunits:8", "subelement": "@cad_subelement:2", "srcroute": "cad_router",
				    "route": "@cad_router:50", "processseq": "0", "operationno": "20"},
				   {"id": 4, "costtype": "@cad_costtype:10", "resource": "@cad_resource:1", "subelement": "@cad_subelement:2",
				    "srcroute": "cad_router", "route": "@cad_router:50", "processseq": "10", "operationno": "40"},
				   {"id": 5, "costtype": "@cad_costtype:10", "resource": "@cad_resource:1", "subelement": "@cad_subelement:2",
				    "srcroute": "cad_router", "route": "@cad_router:50", "processseq": "10", "operationno": "50"},
				   {"id": 6, "resource": "@cad_resource:1", "srcroute": "cad_router",
				    "route": "@cad_router:50", "processseq": "10", "operationno": "20"}]}]}""");
		// Only the two bad records drop out, so one refused record does not block the others in
		// the same save.
		assertEquals(List.of(1L, 2L, 4L, 5L), r.get(0).successIds);
		// The sequence check refuses "0" with a message naming the value, and a missing cost type
		// is reported on its own; each message is prefixed with the record id in brackets.
		assertEquals(List.of("[3] 序列号“0”不合法，请输入4位或4位以内的正整数。", "[6] 请填写“成本类型”。"), r.get(0).messages);
		DynamicObject o1 = Store.stored("cad_resourceout", 1L);
		// Record 1 was saved with amount 12.00 and stored with 0. operation 1001 and "Cut" come
		// from router row 20, 900 is the router's sourceid, element 1 comes from cad_elementdetail
		// for sub-element 2, and currency 7 comes from cost type 10. pricerule is expected to be
		// 4.
		assertEquals(List.of(0L, 1001L, "Cut", 900L, 1L, 7L, 4L), List.of(o1.getLong("amount"), o1.getLong("operation"),
				o1.getString("operationdesc"), o1.getLong("pdmrouteid"), o1.getLong("element"), o1.getLong("currency"),
				o1.getLong("pricerule")));
		DynamicObject row = o1.getDynamicObjectCollection("entryentity").get(0);
		// The entry row loses its 5.00 as well, and sub-element 3 maps to element 4 through the
		// second cad_elementdetail row.
		assertEquals(List.of(0L, 4L), List.of(row.getLong("attaamt"), row.getLong("attaelement")));
		assertEquals("Weld", Store.stored("cad_resourceout", 2L).getString("operationdesc"));
		// The description "Cut@Edge" contains "@" and still comes back unchanged as text, with
		// operation 1002 and the router's sourceid 900.
		assertEquals(List.of("Cut@Edge", 1002L, 900L), List.of(Store.stored("cad_resourceout", 4L).getString("operationdesc"),
				Store.stored("cad_resourceout", 4L).getLong("operation"), Store.stored("cad_resourceout", 4L).getLong("pdmrouteid")));
		// When the router row has no description, the record gets an empty string, not null.
		assertEquals("", Store.stored("cad_resourceout", 5L).getString("operationdesc"));
	}
}
