/*
 * Checks the save, audit, enable, unaudit and disable operations on cad_costobjectrule. Save
 * refuses a duplicate rule number and a biztype that does not match the rule's calculation method.
 * Enable refuses a rule when an audited, enabled rule already covers the same org, account and
 * cost center. Unaudit and disable refuse a rule that a cost object already uses. Audit records
 * the context user as auditor.
 */
package kd.macc.cad.opplugin.costobject;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class CostObjectRuleSaveOpPluginTest {
	/**
	 * The fragment ends inside the cost center reference, so the text after "%1$s" supplies the
	 * cost center id, for example 300.
	 */
	private static final String KEY = "\"accountorg\": \"@bos_org:100\", \"costaccount\": \"@cal_bd_costaccount:200\", \"costcenter\": \"@bos_costcenter:";

	@Test
	void checksRulesPerOperation() {
		// Rule 1 is referenced by cost object 10. Rule 4 shares cost center 300 with rule 1, which
		// is audited and enabled.
		List<Host.StepResult> r = Host.run("""
				{"context": {"user": 7, "now": "2024-06-01"},
				 "data": {"bos_org": [{"id": 100}], "cal_bd_costaccount": [{"id": 200}],
				  "cad_costobjectrule": [
				    {"id": 1, "number": "R001", "biztype": "RO", "rule": "SN", %1$s300", "status": "C", "enable": true},
				    {"id": 3, "number": "R003", "biztype": "PZ", "rule": "CP", %1$s301", "status": "B", "enable": false},
				    {"id": 4, "number": "R004", "biztype": "PZ", "rule": "CP", %1$s300", "status": "C", "enable": false},
				    {"id": 5, "number": "R005", "biztype": "PZ", "rule": "CP", %1$s302", "status": "C", "enable": true}],
				  "cad_costobject": [{"id": 10, "costobjectrule": "@cad_costobjectrule:1"}]},
				 "steps": [
				  {"op": "save", "entity": "cad_costobjectrule", "records": [
				    {"id": 2, "number": "R001", "biztype": "PZ", "rule": "CP", %1$s303", "status": "A"},
				    {"id": 6, "number": "R006", "biztype": "SO", "rule": "SN", %1$s304", "status": "A"},
				    {"id": 7, "number": "R007", "biztype": "SO", "rule": "PN", %1$s304", "status": "A"}]},
				  {"op": "audit", "entity": "cad_costobjectrule", "ids": [3]},
				  {"op": "enable", "entity": "cad_costobjectrule", "ids": [4]},
				  {"op": "unaudit", "entity": "cad_costobjectrule", "ids": [1]},
				  {"op": "disable", "entity": "cad_costobjectrule", "ids": [1, 5]}]}""".formatted(KEY));
		assertEquals(List.of(7L), r.get(0).successIds);
		// Rule 2 reuses number R001 from a different biztype and cost center, and it is still a
		// duplicate. Biztype SO is accepted with rule PN and refused with SN.
		assertEquals(List.of("[2] 保存失败，编码重复。", "[6] 保存失败，成本核算维度与成本计算方法不匹配。"), r.get(0).messages);
		assertEquals(List.of(3L), r.get(1).successIds);
		// The auditor comes from the context's user id.
		assertEquals(7L, Store.stored("cad_costobjectrule", 3L).getLong("auditor"));
		assertEquals(List.of("[4] 启用失败，当前“核算组织、成本账簿、成本中心”已经有可用的成本核算对象规则。"), r.get(2).messages);
		assertEquals(List.of("[1] 反审核失败，当前规则已生成了成本核算对象。"), r.get(3).messages);
		assertEquals(List.of(5L), r.get(4).successIds);
		// In the same disable batch, rule 5 passes while rule 1 is refused.
		assertEquals(List.of("[1] 禁用失败，当前规则已生成了成本核算对象。"), r.get(4).messages);
	}

	@Test
	void auditsRulesOfTwoAccountsWithoutCostCenterTogether() {
		// Both rules lack a cost center and differ only in cost account, and both are audited in
		// one batch.
		List<Host.StepResult> r = Host.run("""
				{"data": {"bos_org": [{"id": 100}], "cal_bd_costaccount": [{"id": 200}, {"id": 201}],
				  "cad_costobjectrule": [
				    {"id": 1, "number": "R001", "biztype": "PZ", "rule": "CP", "accountorg": "@bos_org:100", "costaccount": "@cal_bd_costaccount:200", "status": "B", "enable": true},
				    {"id": 2, "number": "R002", "biztype": "PZ", "rule": "CP", "accountorg": "@bos_org:100", "costaccount": "@cal_bd_costaccount:201", "status": "B", "enable": true}]},
				 "steps": [{"op": "audit", "entity": "cad_costobjectrule", "ids": [1, 2]}]}""");
		assertEquals(List.of(1L, 2L), r.get(0).successIds);
		// No clash is reported, so rules of different accounts do not conflict even when both lack
		// a cost center.
		assertEquals(List.of(), r.get(0).messages);
	}
}
