/*
 * Checks the financial close ("ficlose") of cost objects against the current period of each
 * object's own cost account, read from cal_sysctrlentity. An object is refused when it is not
 * audited (billstatus other than "C"). An order-based object is refused when its source order has
 * no close date or a close date past that period. An object is refused when it has cad_wipproduct
 * rows in that period. A project object is refused when its project or WBS is not bizclosed.
 * Objects that close have ficlose set to true.
 */
package kd.macc.cad.opplugin.costobject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class CostObjectFiCloseOpPluginTest {
	@Test
	void closesPlainAndProjectCostObjects() {
		// Object 10's source order closes inside the current period, while order 5001 has no
		// closedate. Object 12 has work in progress in the current period. Object 13 is still at
		// billstatus "A".
		List<Host.StepResult> r = Host.run("""
				{"data": {"cal_bd_costaccount": [{"id": 200}],
				  "bd_period": [{"id": 202405, "begindate": "2024-05-01", "enddate": "2024-05-31"}],
				  "cal_sysctrlentity": [{"id": 1, "entry": [{"costaccount": "@cal_bd_costaccount:200", "currentperiod": "@bd_period:202405"}]}],
				  "pom_mftorder": [{"id": 5000, "closedate": "2024-05-31 16:00:00"}, {"id": 5001}],
				  "bd_project": [{"id": 810, "bizclosed": true}], "bd_wbs": [{"id": 800, "bizclosed": false}],
				  "cad_wipproduct": [{"id": 1, "costobject": 12, "period": 202405}],
				  "cad_costobject": [
				    {"id": 10, "ficlose": false, "billstatus": "C", "costaccount": "@cal_bd_costaccount:200", "biztype": "RO", "srcbilltype": "pom_mftorder", "probill": 5000},
				    {"id": 11, "ficlose": false, "billstatus": "C", "costaccount": "@cal_bd_costaccount:200", "biztype": "RO", "srcbilltype": "pom_mftorder", "probill": 5001},
				    {"id": 12, "ficlose": false, "billstatus": "C", "costaccount": "@cal_bd_costaccount:200", "biztype": "PZ"},
				    {"id": 13, "ficlose": false, "billstatus": "A", "costaccount": "@cal_bd_costaccount:200", "biztype": "PZ"},
				    {"id": 20, "ispct": true, "ficlose": false, "billstatus": "C", "biztype": "XM", "projectnumber": "@bd_project:810"},
				    {"id": 21, "ispct": true, "ficlose": false, "billstatus": "C", "biztype": "WBS", "projectnumber": "@bd_project:810", "wbs": "@bd_wbs:800"}]},
				 "steps": [{"op": "ficlose", "entity": "cad_costobject", "ids": [10, 11, 12, 13, 20, 21]}]}""");
		assertEquals(List.of(10L, 20L), r.get(0).successIds);
		// The unaudited refusal for 13 comes before the others, so the audit check runs ahead of
		// the period checks rather than object by object.
		assertEquals(List.of("[13] 关闭失败，失败原因：单据未审核。", "[11] 源单未关闭或源单关闭日期大于当前期间，不允许关闭。",
				"[12] 当前期间存在期末在产品数据。", "[21] 关联WBS未关闭，不允许执行财务关闭。"), r.get(0).messages);
		// Only accepted objects are written back. Here the project object 20 is now stored with
		// ficlose true.
		assertTrue(Store.stored("cad_costobject", 20L).getBoolean("ficlose"));
	}

	@Test
	void checksEachObjectInItsOwnAccountAndEveryObjectOfAnOpenBill() {
		// Account 201 is one period ahead of account 200. Both of object 12's and object 14's
		// work-in-progress rows sit in account 201's current period.
		List<Host.StepResult> r = Host.run("""
				{"data": {"cal_bd_costaccount": [{"id": 200}, {"id": 201}],
				  "bd_period": [{"id": 202405, "begindate": "2024-05-01", "enddate": "2024-05-31"}, {"id": 202406, "begindate": "2024-06-01", "enddate": "2024-06-30"}],
				  "cal_sysctrlentity": [{"id": 1, "entry": [{"costaccount": "@cal_bd_costaccount:200", "currentperiod": "@bd_period:202405"},
				    {"costaccount": "@cal_bd_costaccount:201", "currentperiod": "@bd_period:202406"}]}],
				  "pom_mftorder": [{"id": 5001}],
				  "cad_wipproduct": [{"id": 1, "costobject": 12, "period": 202406}, {"id": 2, "costobject": 14, "period": 202406}],
				  "cad_costobject": [
				    {"id": 10, "ficlose": false, "billstatus": "C", "costaccount": "@cal_bd_costaccount:200", "biztype": "RO", "srcbilltype": "pom_mftorder", "probill": 5001},
				    {"id": 11, "ficlose": false, "billstatus": "C", "costaccount": "@cal_bd_costaccount:200", "biztype": "RO", "srcbilltype": "pom_mftorder", "probill": 5001},
				    {"id": 12, "ficlose": false, "billstatus": "C", "costaccount": "@cal_bd_costaccount:200", "biztype": "PZ"},
				    {"id": 14, "ficlose": false, "billstatus": "C", "costaccount": "@cal_bd_costaccount:201", "biztype": "PZ"}]},
				 "steps": [{"op": "ficlose", "entity": "cad_costobject", "ids": [10, 11, 12, 14]}]}""");
		// Object 12 closes because its own account 200 is still in the earlier period, where it
		// has no work in progress.
		assertEquals(List.of(12L), r.get(0).successIds);
		// Objects 10 and 11 share source order 5001, which has no close date. Each object gets its
		// own refusal instead of one per order.
		assertEquals(List.of("[10] 源单未关闭或源单关闭日期大于当前期间，不允许关闭。", "[11] 源单未关闭或源单关闭日期大于当前期间，不允许关闭。",
				"[14] 当前期间存在期末在产品数据。"), r.get(0).messages);
	}
}
