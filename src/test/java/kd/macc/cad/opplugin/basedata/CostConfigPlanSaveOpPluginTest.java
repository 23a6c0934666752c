/*
 * Saves cost-collect configuration plans and checks three outcomes. Linked collect configurations
 * take the plan's cost account. A plan is refused for a cost account caught by an "eliminPrice"
 * group-cost setting. A plan repeating an existing combination is refused.
 */
package kd.macc.cad.opplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class CostConfigPlanSaveOpPluginTest {
	/**
	 * Fragment filled with a cost-bill id and a cost-account id. The trailing backslash joins the
	 * two lines, and the escaped quote closes the account reference.
	 */
	private static final String PLAN = """
			"appnum": "aca", "calmethod": "X", "costcalcdimension": "@cad_costcalcdimension:30", \
			"costbill": {"@entity": "bos_entityobject", "id": "%s"}, "costaccount": "@cal_bd_costaccount:%s\"""";

	@Test
	void linksConfigsAndRefusesEliminPriceAccountsAndDuplicates() {
		// The five fragments fill the placeholders in order: P0 (seeded) gets
		// cad_matusecollect/21, P1 cad_mfgfeebill/21, P2 cad_mfgfeebill/22, P3
		// cad_matusecollect/22 and P4 cad_matusecollect/21. The "eliminPrice" setting on account
		// 20 lists org 200 with corporate account 22.
		List<Host.StepResult> r = Host.run("""
				{"data": {"cad_grpcostsetting": [{"id": 1, "grpcostscen": "eliminPrice", "costaccount": "@cal_bd_costaccount:20",
				    "grpcostentry": [{"corporg": "@bos_org:200", "corpcostaccount": "@cal_bd_costaccount:22"}]}],
				  "cad_costcollectconfig": [{"id": 501, "costaccount": "@cal_bd_costaccount:20"}, {"id": 502, "costaccount": "@cal_bd_costaccount:20"}],
				  "cad_costconfigplan": [{"id": 1, "number": "P0", "org": "@bos_org:100", %s}]},
				 "steps": [{"op": "save", "entity": "cad_costconfigplan", "records": [
				    {"id": 2, "number": "P1", "org": "@bos_org:100", %s, "configinfoentity": [{"costconfig": "@cad_costcollectconfig:501"}]},
				    {"id": 3, "number": "P2", "org": "@bos_org:200", %s, "configinfoentity": [{"costconfig": "@cad_costcollectconfig:502"}]},
				    {"id": 4, "number": "P3", "org": "@bos_org:200", %s},
				    {"id": 5, "number": "P4", "org": "@bos_org:100", %s}]}]}"""
				.formatted(PLAN.formatted("cad_matusecollect", 21), PLAN.formatted("cad_mfgfeebill", 21),
						PLAN.formatted("cad_mfgfeebill", 22), PLAN.formatted("cad_matusecollect", 22),
						PLAN.formatted("cad_matusecollect", 21)));
		// P2 also uses org 200 and account 22 but with cad_mfgfeebill, and it is accepted, so here
		// only P3 is refused by the group-cost rule.
		assertEquals(List.of(2L, 3L), r.get(0).successIds);
		// P4 repeats P0's org, account, cost bill, method and dimension, and the message names P0.
		assertEquals(List.of("[4] 集团成本核算“剔除加价”模式下，集团组织、法人组织的集团成本账簿的成本归集配置方案不允许维护。",
				"[5] 成本归集配置方案“P0”已存在相同的“核算组织、成本账簿、成本单据、成本计算方法、成本核算维度”组合，请修改。"),
				r.get(0).messages);
		// Collect configs 501 and 502 started on account 20. Saving P1 and P2 moves each onto the
		// account of the plan that lists it.
		assertEquals(21L, Store.stored("cad_costcollectconfig", 501L).getLong("costaccount.id"));
		assertEquals(22L, Store.stored("cad_costcollectconfig", 502L).getLong("costaccount.id"));
	}
}
