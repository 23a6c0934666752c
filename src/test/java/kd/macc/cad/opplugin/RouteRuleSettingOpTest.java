/*
 * Checks that one cost type cannot have enabled route-rule settings pointing at two different
 * route sources. The check runs against stored settings and across two separate save steps.
 */
package kd.macc.cad.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

class RouteRuleSettingOpTest {
	@Test
	void keepsOneRouteSourcePerCostType() {
		// Setting 1 already ties cost type 5 to "cad_router". Step one adds a second "cad_router"
		// setting for type 5 and a "pdm_route" setting for type 6. Step two tries "pdm_route" for
		// type 5.
		List<Host.StepResult> r = Host.run("""
				{"data": {"cad_costtype": [{"id": 5, "name": "CT5"}, {"id": 6, "name": "CT6"}],
				  "cad_routerulesetting": [{"id": 1, "costtype": "@cad_costtype:5", "srcroute": "cad_router", "enable": true}]},
				 "steps": [
				  {"op": "save", "entity": "cad_routerulesetting", "records": [
				    {"id": 2, "costtype": "@cad_costtype:5", "srcroute": "cad_router", "enable": true},
				    {"id": 3, "costtype": "@cad_costtype:6", "srcroute": "pdm_route", "enable": true}]},
				  {"op": "save", "entity": "cad_routerulesetting", "records": [
				    {"id": 4, "costtype": "@cad_costtype:5", "srcroute": "pdm_route", "enable": true}]}]}""");
		// Repeating the same source for cost type 5 is allowed, and type 6 has no earlier setting.
		assertEquals(List.of(2L, 3L), r.get(0).successIds);
		assertEquals(List.of(), r.get(0).messages);
		// The refusal in step two sees the settings stored by step one, and the message names the
		// cost type by its name "CT5", not by its id.
		assertEquals(List.of("[4] 成本类型“CT5”已设置了工艺路线来源为成本工艺路线，不能再设置为制造工艺路线，请重新设置。"), r.get(1).messages);
	}
}
