/*
 * Checks auditing resource rates that share cost type, price rule and work center and differ by
 * resource. A newly audited rate ends the earlier audited rate for the same resource. Two rates
 * for one resource in the same batch are refused, and so is a rate that repeats an audited rate
 * with the same effect date.
 */
package kd.macc.cad.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class PriceAuditPluginTest {
	@Test
	void auditsOnePricePerDimension() {
		// Each rate is formatted from its id, its resource and the month of its effect date.
		String rate = "{\"id\": %d, \"billstatus\": \"B\", \"costtype\": 10, \"pricerule\": 3, \"workcenter\": 5, \"resource\": %d,"
				+ " \"effectdate\": \"2024-0%d-01\", \"expdate\": \"2999-12-31\"}";
		List<Host.StepResult> r = Host.run("{\"data\": {\"cad_resourcerate\": [" + String.format(rate, 1, 7, 1) + ","
				+ String.format(rate, 2, 8, 1) + "," + String.format(rate, 3, 7, 6) + "," + String.format(rate, 4, 8, 6) + ","
				+ String.format(rate, 5, 8, 7) + "," + String.format(rate, 6, 7, 6) + "]}, \"steps\": ["
				+ "{\"op\": \"audit\", \"entity\": \"cad_resourcerate\", \"ids\": [1, 2]},"
				+ "{\"op\": \"audit\", \"entity\": \"cad_resourcerate\", \"ids\": [3]},"
				+ "{\"op\": \"audit\", \"entity\": \"cad_resourcerate\", \"ids\": [4, 5, 6]}]}");
		assertEquals(List.of(1L, 2L), r.get(0).successIds);
		assertEquals(List.of(3L), r.get(1).successIds);
		// Auditing rate 3 for resource 7 sets rate 1's expiry date to rate 3's effect date.
		assertEquals("2024-06-01 00:00:00", Store.stored("cad_resourcerate", 1L).getString("expdate"));
		assertEquals(List.of(4L), r.get(2).successIds);
		// Rate 5 shares resource 8 with rate 4 in the same batch and is refused although its month
		// differs. Rate 6 repeats resource 7 and the month of audited rate 3.
		assertEquals(List.of("[5] 相同维度的组合不允许同时审核。", "[6] 当前维度组合已经存在已审核的价目表，不允许重复审核。"),
				r.get(2).messages);
	}
}
