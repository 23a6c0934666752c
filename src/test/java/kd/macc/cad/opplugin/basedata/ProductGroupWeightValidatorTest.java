/*
 * Runs save scenarios for cad_productintogroup through Host.run and checks the validation of
 * weight detail rows (weightentry) on group entries. Each step returns a StepResult with the
 * accepted record ids and the refusal messages in the order they were raised. Each message carries
 * the record id as a prefix. A weightentry under a producttype "A" entry passes. A weightentry
 * under a producttype "C" entry is refused. Inside a weight row, the allocweight and fixedamt
 * fields are checked against each other.
 */
package kd.macc.cad.opplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

class ProductGroupWeightValidatorTest {
	@Test
	void checksWeightDetailRows() {
		// Records 1 and 2 each pair a "C" entry with an "A" entry that holds one weight row.
		// Record 1 gives an allocweight only and record 2 a fixedamt only, so both pass. Record 3
		// puts two weight rows under a "C" entry.
		List<Host.StepResult> r = Host.run("""
				{"data": {"bos_org": [{"id": 100, "number": "O100"}],
				  "bd_material": [{"id": 20, "number": "M20"}, {"id": 21, "number": "M21"}, {"id": 22, "number": "M22"}, {"id": 23, "number": "M23"}]},
				 "steps": [
				  {"op": "save", "entity": "cad_productintogroup", "records": [
				   {"id": 1, "grouptype": "1", "groupfield": "x", "source": "MANUAL", "calorg": "@bos_org:100", "entryentity": [
				     {"material": "@bd_material:20", "producttype": "C", "alloctype": "1", "weight": 1},
				     {"material": "@bd_material:21", "producttype": "A", "alloctype": "1", "weight": 1,
				      "weightentry": [{"element": 1, "subelement": 2, "allocweight": 0.6}]}]},
				   {"id": 2, "grouptype": "1", "groupfield": "x", "source": "MANUAL", "calorg": "@bos_org:100", "entryentity": [
				     {"material": "@bd_material:22", "producttype": "C", "alloctype": "1", "weight": 1},
				     {"material": "@bd_material:23", "producttype": "A", "alloctype": "1", "weight": 1,
				      "weightentry": [{"element": 1, "subelement": 2, "fixedamt": 5.00}]}]}]},
				  {"op": "save", "entity": "cad_productintogroup", "records": [
				   {"id": 3, "grouptype": "1", "groupfield": "x", "source": "MANUAL", "calorg": "@bos_org:100", "entryentity": [
				     {"material": "@bd_material:21", "producttype": "C", "alloctype": "1", "weight": 1,
				      "weightentry": [{"element": 1, "subelement": 2, "allocweight": 1, "fixedamt": 5.00}, {"element": 1}]}]}]}]}""");
		// Only the first step's outcome is checked here; its two records must both be saved, in
		// input order.
		assertEquals(List.of(1L, 2L), r.get(0).successIds);
		// All validations run to the end rather than stopping at the first failure, so every
		// failure appears. The messages come per weight row: the product-type refusal comes first,
		// then that row's own fault. Row one gives allocweight and fixedamt together. Row two has
		// no subelement. That gives four messages for record 3.
		assertEquals(List.of("[3] 联产品分配权重明细有数据，产品类型要为联产品。",
				"[3] 联产品分配权重明细不符合规范，“分配权重”和“固定金额”不支持同时录入。",
				"[3] 联产品分配权重明细有数据，产品类型要为联产品。", "[3] 请填写成本子要素。"), r.get(1).messages);
	}

	@Test
	void zeroWeightAndAmountCountAsMissing() {
		List<Host.StepResult> r = Host.run("""
				{"data": {"bos_org": [{"id": 100, "number": "O100"}], "bd_material": [{"id": 20, "number": "M20"}, {"id": 21, "number": "M21"}]},
				 "steps": [{"op": "save", "entity": "cad_productintogroup", "records": [
				   {"id": 1, "grouptype": "1", "groupfield": "x", "source": "MANUAL", "calorg": "@bos_org:100", "entryentity": [
				     {"material": "@bd_material:20", "producttype": "C", "alloctype": "1", "weight": 1},
				     {"material": "@bd_material:21", "producttype": "A", "alloctype": "1", "weight": 1,
				      "weightentry": [{"element": 1, "subelement": 2, "allocweight": 0, "fixedamt": 0}]}]}]}]}""");
		// An allocweight of 0 and a fixedamt of 0 count as not entered. They raise the single
		// "weight required" message, not the message about entering both together.
		assertEquals(List.of("[1] 联产品分配权重明细有数据，分配权重必录。"), r.get(0).messages);
	}
}
