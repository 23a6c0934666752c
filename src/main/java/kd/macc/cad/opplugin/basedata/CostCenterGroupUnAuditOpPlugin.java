/*
 * Runs after an unaudit operation on cost centre groups and keeps a record of each version. It
 * does nothing unless the operation option enableEffect is "true". For each bill it builds a clone
 * as an expired version: the number gets a timestamp suffix, expdate is set to now and status is
 * set to "C". It also makes the original effective from now until the default expiry date. The
 * originals are updated first. Their auditor and audit date are then read back from the database
 * and copied onto the clones, which are saved last.
 */
package kd.macc.cad.opplugin.basedata;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.function.TimeUtils;
import kd.macc.cad.common.utils.DateUtils;

public class CostCenterGroupUnAuditOpPlugin extends AbstractOperationServicePlugIn

{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e)
    {
        List<String> fieldKeys = e.getFieldKeys();
        // The requested field list is replaced by every field of cad_costcentergroup plus
        // costcenter, so the clones copy the whole record.
        fieldKeys.clear();
        fieldKeys.addAll(EntityMetadataCache.getDataEntityType("cad_costcentergroup").getFields().keySet());
        fieldKeys.add("costcenter");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e)
    {
        super.beginOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e)
    {
        super.endOperationTransaction(e);
        // If the option is missing, the default "false" makes the method return here.
        boolean enableEffect = Boolean.parseBoolean(this.getOption().getVariableValue("enableEffect", "false"));
        if (!enableEffect)
        {
            return;
        }

        Date nowTime = new Date();
        Set<Long> ids = new HashSet<>(16);
        // 复制单据编号映射原单据id
        Map<String, Long> billIdMap = new HashMap<>(16);
        DynamicObject[] dataEntities = e.getDataEntities();
        // 复制出的失效版本单据
        List<DynamicObject> saveDataList = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities)
        {
            DynamicObject newDataEntity = (DynamicObject)OrmUtils.clone(dataEntity, dataEntity.getDataEntityType(), true, true);
            // 单据编号
            String number = dataEntity.getString("number") + "-" + DateUtils.formatDate(new Date(), "MMddHHmmss");
            newDataEntity.set("number", number);
            newDataEntity.set("expdate", nowTime);// 失效日期 截至当前
            newDataEntity.set("status", "C");
            saveDataList.add(newDataEntity);

            dataEntity.set("effectdate", nowTime);
            dataEntity.set("expdate", TimeUtils.getDeFaultExpDate());
            // The clone's new number is the key that later links the clone back to the id of its
            // original.
            billIdMap.put(number, dataEntity.getLong("id"));
            ids.add(dataEntity.getLong("id"));
        }
        if (dataEntities != null)
        {
            SaveServiceHelper.update(dataEntities);
        }
        // The originals are queried by id only after they have been updated, so the auditor and
        // audit date come from the stored rows.
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection dynamicObjects =
            QueryServiceHelper.query("cad_costcentergroup", "id,auditor,auditdate", qFilter.toArray());
        Map<Long, DynamicObject> map = new HashMap<>(20);
        for (DynamicObject dynamicObject : dynamicObjects)
        {
            map.put(dynamicObject.getLong("id"), dynamicObject);
        }
        if (!saveDataList.isEmpty())
        {
            for (DynamicObject dynamicObject : saveDataList)
            {
                // The lookup goes from clone number to original id to queried row. If no row is
                // found, the clone keeps whatever audit values it already had.
                DynamicObject oldBill = map.get(billIdMap.get(dynamicObject.getString("number")));
                if (oldBill != null)
                {
                    dynamicObject.set("auditor", oldBill.getLong("auditor"));
                    // The auditor is written both as auditor and as auditor_id, using the id read
                    // from the query.
                    dynamicObject.set("auditor_id", oldBill.getLong("auditor"));
                    dynamicObject.set("auditdate", oldBill.getDate("auditdate"));
                }
            }
            SaveServiceHelper.save(saveDataList.toArray(new DynamicObject[0]));
        }

    }
}
