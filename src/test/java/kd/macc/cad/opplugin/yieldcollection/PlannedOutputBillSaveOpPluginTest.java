/*
 * Saves four planned output bills under two group cost settings and checks which ids pass and the
 * messages for the rest. The bills cover two checks: one refuses the corporate cost account of an
 * eliminPrice setting, and one refuses a bill whose business date is after its planned date.
 */
package kd.macc.cad.opplugin.yieldcollection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

class PlannedOutputBillSaveOpPluginTest {
	@Test
	void refusesEliminPriceAccountsAndLateBizDates() {
		// A value of the form "@entity:id" refers to that entity's record. Setting 1 is
		// eliminPrice with corporate cost account 22 in its entry, and setting 2 ("other") uses
		// account 23.
		List<Host.StepResult> r = Host.run("""
				{"data": {"cad_grpcostsetting": [{"id": 1, "grpcostscen": "eliminPrice", "costaccount": "@cal_bd_costaccount:20",
				    "grpcostentry": [{"corporg": "@bos_org:200", "corpcostaccount": "@cal_bd_costaccount:22"}]},
				   {"id": 2, "grpcostscen": "other", "costaccount": "@cal_bd_costaccount:23"}]},
				 "steps": [{"op": "save", "entity": "cad_plannedoutputbill", "records": [
				  {"id": 1, "source": 0, "costaccount": "@cal_bd_costaccount:21", "bizdate": "2024-06-01", "planneddate": "2024-06-30"},
				  {"id": 2, "source": 1, "costaccount": "@cal_bd_costaccount:23", "bizdate": "2024-06-30", "planneddate": "2024-06-01"},
				  {"id": 3, "source": 0, "costaccount": "@cal_bd_costaccount:21", "bizdate": "2024-06-30", "planneddate": "2024-06-01"},
				  {"id": 4, "source": 0, "costaccount": "@cal_bd_costaccount:22", "bizdate": "2024-06-01", "planneddate": "2024-06-30"}]}]}""");
		// Record 2 has its business date after its planned date yet passes. It differs from the
		// refused record 3 in source (1 rather than 0) and cost account (23 rather than 21).
		assertEquals(List.of(1L, 2L), r.get(0).successIds);
		// Messages are prefixed with the record id in brackets. The eliminPrice refusal of record
		// 4, whose account 22 is that setting's corporate cost account, is expected before the
		// date refusal of record 3, so changing the order of these checks breaks this assertion.
		assertEquals(List.of("[4] 集团成本核算“剔除加价”模式下，集团组织、法人组织的集团成本账簿不允许新增。",
				"[3] 不满足条件：“计划完工日期≥业务日期”。"), r.get(0).messages);
	}
}
