/*
 * Walks cost drivers through save and audit. A complex driver's formula is stored with each code
 * replaced by that driver's id. Saving refuses codes that start with a digit, and formulas that
 * add or subtract drivers of different allocation levels. It refuses project cost drivers on the
 * material level, and complex formulas that name an unknown code.
 */
package kd.macc.cad.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class CostDriverSaveOpPluginTest {
	@Test
	void savesFormulaAsIdsChecksAndAudits() {
		// User 7 in the context is the one the audit step is expected to record as auditor.
		List<Host.StepResult> r = Host.run("""
				{"context": {"user": 7, "now": "2024-06-01"},
				 "data": {"cad_costdriver": [
				  {"id": 101, "number": "CDA", "allocclass": "COSTCENTER", "status": "C", "enable": "1"},
				  {"id": 102, "number": "CDA1", "allocclass": "COSTCENTER", "status": "C", "enable": "1"},
				  {"id": 103, "number": "CDM", "allocclass": "MATERIAL", "status": "C", "enable": "1"}]},
				 "steps": [
				  {"op": "save", "entity": "cad_costdriver", "records": [
				    {"id": 10, "number": "CX", "iscomplexcd": true, "allocclass": "COSTCENTER", "formula": "CDA+CDA1*2", "appnum": "cad"},
				    {"id": 11, "number": "CY", "iscomplexcd": false, "allocclass": "COSTOBJECT", "appnum": "pct"}]},
				  {"op": "save", "entity": "cad_costdriver", "records": [
				    {"id": 12, "number": "1AB", "iscomplexcd": false, "allocclass": "COSTCENTER", "appnum": "cad"},
				    {"id": 13, "number": "CZ", "iscomplexcd": true, "allocclass": "COSTCENTER", "formula": "(CDA+CDM)*2", "appnum": "cad"},
				    {"id": 14, "number": "CP", "iscomplexcd": false, "allocclass": "MATERIAL", "appnum": "pct"}]},
				  {"op": "audit", "entity": "cad_costdriver", "ids": [10, 11]},
				  {"op": "save", "entity": "cad_costdriver", "records": [
				    {"id": 15, "number": "CQ", "iscomplexcd": true, "allocclass": "COSTCENTER", "formula": "CDA+CDQ", "appnum": "cad"},
				    {"id": 16, "number": "CR", "iscomplexcd": false, "allocclass": "COSTCENTER", "formula": "CDQ", "appnum": "cad"}]}]}""");
		assertEquals(List.of(10L, 11L), r.get(0).successIds);
		// CDA and CDA1 become 101 and 102, so the longer code CDA1 is not read as CDA followed by
		// a 1.
		assertEquals("101+102*2", Store.stored("cad_costdriver", 10L).getString("formula"));
		// All three records of the second save fail, each with its own message, so one failure
		// does not stop the rest of the batch from being checked.
		assertEquals(List.of("[12] 保存失败，成本动因编码不允许以数字开头，请修改编码。",
				"[13] 保存失败，公式中存在不同分配层级的成本动因的加减，请修改。",
				"[14] 项目成本成本动因分配层级只能为“成本核算对象”或“成本中心”。"), r.get(1).messages);
		// Drivers 10 and 11, saved in the first step, both pass the audit.
		assertEquals(List.of(10L, 11L), r.get(2).successIds);
		assertEquals("C", Store.stored("cad_costdriver", 11L).getString("status"));
		assertEquals("7", Store.stored("cad_costdriver", 11L).getString("auditor"));
		// A code that names no driver is a format error, or, outside a complex driver, kept as it is.
		assertEquals(List.of("[15] 保存失败，公式格式不正确，请修改。"), r.get(3).messages);
		assertEquals("CDQ", Store.stored("cad_costdriver", 16L).getString("formula"));
	}
}
