/*
 * Checks the batch import of cost drivers. Plain drivers are created and a complex driver is
 * refused. A row whose complex flag is an object instead of a plain value fails with a general
 * data error.
 */
package kd.macc.cad.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class CostDriverBatchImportPluginTest {
	@Test
	void dropsComplexDriversAndUnreadableBills() {
		List<Host.StepResult> r = Host.run("""
				{"data": {"bos_org": [{"id": 100, "number": "O1"}]},
				 "steps": [{"import": "cad_costdriver", "plugin": "CostDriverBatchImportPlugin", "option": {"importtype": "new"}, "rows": [
				  {"number": "CDA", "allocclass": "COSTCENTER", "iscomplexcd": false, "appnum": "cad"},
				  {"number": "CDB", "allocclass": "COSTCENTER", "appnum": "cad"},
				  {"@start": 3, "@end": 4, "number": "CDX", "allocclass": "COSTCENTER", "iscomplexcd": true, "formula": "CDA+CDB"},
				  {"@start": 5, "@end": 6, "number": "CDY", "allocclass": "COSTCENTER", "iscomplexcd": {"number": "1"}}]}]}""");
		// The messages use each failed row's start number, 3 and 5, taken from the row ranges
		// given in the data.
		assertEquals(List.of("row 3: 导入失败，不支持复合成本动因导入。", "row 5: 数据包校验出现异常，请查看日志分析。", "failed: 2"),
				r.get(0).messages);
		assertEquals(2, r.get(0).successIds.size());
		// Only CDA and CDB are stored, in row order.
		assertEquals(List.of("CDA", "CDB"), Store.rows("cad_costdriver").stream().map(d -> d.getString("number")).toList());
	}
}
