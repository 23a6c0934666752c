/*
 * Saves settle schemes in two steps. All of one scheme's problems are joined into a single
 * message.
 */
package kd.macc.cad.opplugin.settle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

class SchemeSettingSaveOpValidateTest {
	@Test
	void gathersSchemeProblemsInOneMessage() {
		// Scheme 1 marks item 2 parallel in its only step and still saves, so a parallel row is
		// refused only in a step that follows another.
		List<Host.StepResult> r = Host.run("""
				{"data": {"cad_settleitem": [{"id": 1, "parallel": true}, {"id": 2, "parallel": false}]},
				 "steps": [
				  {"op": "save", "entity": "cad_settlescheme", "records": [
				   {"id": 1, "schemename_set": "S1", "entryentity": [{"subentryentity": [
				     {"settleitem": "@cad_settleitem:1"}, {"settleitem": "@cad_settleitem:2", "parallel": true}]}]},
				   {"id": 2, "schemename_set": "S2", "entryentity": [{"subentryentity": [{"settleitem": "@cad_settleitem:2"}]}]}]},
				  {"op": "save", "entity": "cad_settlescheme", "records": [
				   {"id": 3, "schemename_set": " ", "entryentity": [{"subentryentity": [{"parallel": false}]},
				     {"subentryentity": [{"settleitem": "@cad_settleitem:2"}, {"settleitem": "@cad_settleitem:1", "parallel": true}]}]},
				   {"id": 4, "entryentity": []}]}]}""");
		assertEquals(List.of(1L, 2L), r.get(0).successIds);
		// Scheme 3 has a blank name, a step 1 row without a settleitem, and a parallel row in step
		// 2. Each step problem ends with %n, and the name problem runs straight on. Scheme 4, with
		// no name and no steps, reports the name alone.
		assertEquals(List.of(String.format("[3] 请填写“方案名称”。“核算步骤”第1步，核算任务项第1行，核算执行项不能为空。%n"
				+ "“核算步骤”第2步，核算任务项第2行，不允许和上一步同时执行。%n"), "[4] 请填写“方案名称”。"), r.get(1).messages);
	}
}
