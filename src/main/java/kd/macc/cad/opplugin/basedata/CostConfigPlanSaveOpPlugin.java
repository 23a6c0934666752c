/*
 * Save operation plug-in for cost collection configuration plans (cad_costconfigplan). It loads
 * every field of the plan and registers CostConfigPlanSaveOpValidate to check each plan. After the
 * save transaction it copies each plan's cost account onto every cad_costcollectconfig bill that
 * the plan's configinfoentity rows reference, issuing one load and one update per plan.
 */
package kd.macc.cad.opplugin.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostConfigPlanSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Adds every field key of the cad_costconfigplan type, so the configinfoentity rows and
        // the costaccount reference read after the transaction are loaded.
        fieldKeys.addAll(EntityMetadataCache.getDataEntityType("cad_costconfigplan").getFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CostConfigPlanSaveOpValidate());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // 处理成本归集配置方案与成本归集配置单据关联关系
        for (DynamicObject dataEntity : dataEntities) {
            // Read once per plan; this same id is written to each linked bill below.
            long costAccount = dataEntity.getLong("costaccount.id");
            DynamicObjectCollection configInfoEntries = dataEntity.getDynamicObjectCollection("configinfoentity");
            // 成本归集配置单据集合
            List<Long> configBillIds = new ArrayList<>(10);
            for (DynamicObject configInfoEntity : configInfoEntries) {
                Long costConfigId = configInfoEntity.getLong("costconfig.id");
                // Rows whose costconfig id CadEmptyUtils treats as empty are skipped, so they add
                // nothing to the id filter.
                if (CadEmptyUtils.isEmpty(costConfigId)) {
                    continue;
                }
                configBillIds.add(costConfigId);
            }
            // 更新成本归集配置单据的成本账簿
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_costcollectconfig", "costaccount",
                    new QFilter[]{new QFilter("id", "in", configBillIds)});
            // Only costaccount is loaded and changed. For example, a plan on cost account 1001
            // whose rows link bills 5 and 6 sets costaccount to 1001 on both bills.
            for (DynamicObject dynamicObject : dynamicObjects) {
                dynamicObject.set("costaccount", costAccount);
            }
            SaveServiceHelper.update(dynamicObjects);
        }
    }
}
