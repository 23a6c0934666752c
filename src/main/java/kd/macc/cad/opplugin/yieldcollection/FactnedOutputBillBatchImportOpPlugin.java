/*
 * Batch import plugin for output collection bills: after the base class's beforeSave, it sets
 * completetype to "EXCEL" on each imported bill that has data.
 */
package kd.macc.cad.opplugin.yieldcollection;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
* 产量归集批量导入插件
* 
*/
public class FactnedOutputBillBatchImportOpPlugin extends BatchImportPlugin {

private Log logger = LogFactory.getLog(FactnedOutputBillBatchImportOpPlugin.class);
@Override
public void beforeSave(List<ImportBillData> billdatas, ImportLogger log) {
	super.beforeSave(billdatas, log);
	Iterator<ImportBillData> it = billdatas.iterator();
	while (it.hasNext()) {
		ImportBillData bill = it.next();
		// Empty import rows are skipped, so they are not given completetype.
		if(bill.isEmpty())
			continue;
		JSONObject data = bill.getData();
		data.put("completetype", "EXCEL");
	}
}
}
