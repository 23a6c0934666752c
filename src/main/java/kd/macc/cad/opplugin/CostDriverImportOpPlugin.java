/*
 * Checks each imported row and rejects any row whose iscomplexcd value is true, adding a log
 * message; every other row passes.
 */
package kd.macc.cad.opplugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;

/**
 * @Description 成本动因批量引入插件，过滤掉复合成本动因
 */
public class CostDriverImportOpPlugin implements IImportPlugin {
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importLog) {
        if (data != null) {
            Object iscomplexcd = data.get("iscomplexcd");
            // The value is read as text, so only "true" (in any letter case) rejects the row; a
            // missing or other value passes.
            if (iscomplexcd != null && Boolean.parseBoolean(iscomplexcd.toString())) {
                ImportLogger.ImportLog log = new ImportLogger.ImportLog(ResManager.loadKDString("导入失败，不支持复合成本动因导入。", "CostDriverImportOpPlugin_0", "macc-cad-opplugin"));
                importLog.add(log);
                return false;
            }
        }
        return true;
    }
}
