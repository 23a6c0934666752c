/*
 * Import hooks for cost BOMs. beforeImportData rejects a row when the main product number repeats
 * among the co-product and by-product entry numbers, or when the entries repeat each other.
 * afterImportData fills an empty control strategy on the imported BOMs from the creating
 * organization's default, then saves them.
 */
package kd.macc.cad.opplugin;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * @Description 成本BOM导入插件
 */
public class CostBomImportOp implements IImportPlugin {

    private static final Log logger = LogFactory.getLog(CostBomImportOp.class);

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importLog) {
        try {
            Set<String> numberSet = new HashSet<>(16);
            // The material and each copentry value arrive as JSON text and are parsed into maps to
            // read their number.
            HashMap materialMap = JSONUtils.cast(data.get("material").toString(), HashMap.class);
            String materialNumber = (String) materialMap.get("number");
            numberSet.add(materialNumber);
            List<HashMap> copentry = JSON.parseArray(data.get("copentry").toString(), HashMap.class);
            for (HashMap entry : copentry) {
                HashMap copentrymaterial = JSONUtils.cast(entry.get("copentrymaterial").toString(), HashMap.class);
                String copMatNumber = (String) copentrymaterial.get("number");
                numberSet.add(copMatNumber);
            }
            // The set drops duplicates, so its size equals the entry count plus one only when all
            // numbers differ. For example, main M1 with entries M2 and M2 gives a set of size 2
            // against 3 expected, so the row is rejected.
            if (numberSet.size() == copentry.size() + 1) {
                return true;
            } else {
                importLog.add(new ImportLogger.ImportLog("引入失败。主产品、联产品、副产品编号存在重复。"));
                return false;
            }
        } catch (IOException e) {
            importLog.add(new ImportLogger.ImportLog("引入失败，数据解析异常。"));
            logger.error(e.getMessage());
            return false;
        }
    }

    /**
     * 根据创建组织的默认控制策略来给ctrlstrategy字段赋值
     */
    public void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> importLog) {
        // Nothing is loaded or saved when no primary keys were imported.
        if (!CollectionUtils.isEmpty(pkIds)) {
            DynamicObject[] costBoms = BusinessDataServiceHelper.load("cad_costbom", "createorg,ctrlstrategy", new QFilter[]{new QFilter("id", "in", pkIds)});
            for (DynamicObject costBom : costBoms) {
                String createOrgId = costBom.getDynamicObject("createorg").getString("id");
                // Only an empty control strategy is filled; a value that came in with the import
                // is kept.
                if (StringUtils.isEmpty(costBom.getString("ctrlstrategy"))) {
                    String bdCtrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy("cad_costbom", createOrgId);
                    costBom.set("ctrlstrategy", bdCtrlStrgy);
                }
            }

            // All loaded BOMs are saved, including those whose strategy was not changed.
            SaveServiceHelper.save(costBoms);
        }
    }
}
