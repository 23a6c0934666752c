/*
 * Adds validation and a post-save adjustment to cost objects. Two validators are registered, and
 * extra fields are loaded so that the validators and the transaction-end step can read them. On
 * save or submit, each cost object's auxiliary property is either cleared or trimmed to its
 * price-affecting parts. A per-material flag map, fetched once for the whole batch, drives that
 * choice, and the whole array is then written back with one update.
 */
package kd.macc.cad.opplugin.costobject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.opplugin.GroupCostOpValidate;

/**
 * 成本核算对象保存操作后处理
 *
 */
public class CostObjectOpPlugin extends AbstractOperationServicePlugIn{

    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
        // Both validators are added for every operation this plugin serves; CostObjectOpValidator
        // itself picks its checks by operation key.
        e.addValidator(new GroupCostOpValidate());
        e.addValidator(new CostObjectOpValidator());
    }

    /**
     * 重载方法，增加要提供给校验器参数的属性
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keys read later include biztype and material in resetAuxpty, and weight, srcbillrow and
        // wbs in the validator.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("material");
        fieldKeys.add("bomversion");
        fieldKeys.add("auxpty");
        fieldKeys.add("bizstatus");
        fieldKeys.add("biztype");
        fieldKeys.add("productgroup");
        fieldKeys.add("producttype");
        fieldKeys.add("srcbillnumber");
        fieldKeys.add("org");
        fieldKeys.add("costcenter");
        fieldKeys.add("srcbillrow");
        fieldKeys.add("isoutsource");
        fieldKeys.add("producenum");
        fieldKeys.add("costaccount");
        fieldKeys.add("projectnumber");
        fieldKeys.add("tracknumber");
        fieldKeys.add("configuredcode");
        fieldKeys.add("lot");
        fieldKeys.add("wbs");
        fieldKeys.add("weight");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if ("save".equals(e.getOperationKey()) || "submit".equals(e.getOperationKey())) {
            Set<Long> materialIds = new HashSet(10);
            // org and costaccount are overwritten on each pass, so the helper below receives the
            // values of the last entity in the array, while the materials of all entities go
            // together in one set.
            Long orgId = 0L, costAccountId = 0L;
            for (DynamicObject data : dataEntities) {
                orgId = data.getLong("org.id");
                costAccountId = data.getLong("costaccount.id");
                materialIds.add(data.getLong("material.id"));
            }

            // One helper call for the batch yields a Boolean per material id, which resetAuxpty
            // uses in place of the material's own price flag for non-RO business types.
            Map<Long, Boolean> materialMap = CostObjectHelper.getAssistMap(materialIds, orgId, costAccountId);
            for (DynamicObject data : dataEntities) {
                String biztype = data.getString("biztype");
                DynamicObject material = data.getDynamicObject("material");
                // Entities without a material keep their auxpty unchanged but are still part of
                // the update below.
                if (!CadEmptyUtils.isEmpty(material)){
                    resetAuxpty(material, data, materialMap, biztype);
                }
            }
            // Persists the auxpty changes made by resetAuxpty for all entities in one call.
            SaveServiceHelper.update(dataEntities);
        }
    }

    /**
     * calmethod receives the entity's biztype. Rows that do not affect price collect their
     * property ids, and any price-affecting row sets both flags to true.
     */
    private void resetAuxpty(DynamicObject mat, DynamicObject data, Map<Long, Boolean> materialMap, String calmethod) {
        Set<Long> auxptyIdSet = new HashSet<Long>(16);
        long id = mat.getLong("id");
        DynamicObjectCollection auxptyEntries = mat.getDynamicObjectCollection("auxptyentry");
        Boolean isAffectPriceFlag = Boolean.FALSE;
        Boolean isAffectPrice = Boolean.FALSE;
        for (DynamicObject auxptyEntry : auxptyEntries) {
            Long auxptyId = auxptyEntry.getLong("auxpty.id");
            boolean isaffectprice = auxptyEntry.getBoolean("isaffectprice");
            if (!isaffectprice){
                auxptyIdSet.add(auxptyId);
            } else {
                isAffectPriceFlag = isaffectprice;
                isAffectPrice = isaffectprice;
            }
        }
        // For non-RO types, the batch map replaces isAffectPriceFlag when it holds this material;
        // isAffectPrice keeps the material's own answer and still decides the trimming below.
        if (!CostObjectEnum.BIZTYPE_RO.getValue().equals(calmethod) && !CadEmptyUtils.isEmpty(materialMap) && materialMap.containsKey(id)) {
            isAffectPriceFlag = materialMap.get(id);
        }
        // A material with no auxptyentry rows, or a non-RO type whose effective flag is false,
        // leaves no auxiliary property. An RO type with rows but none price-affecting falls
        // through and changes nothing.
        if (CadEmptyUtils.isEmpty(auxptyEntries) || (!CostObjectEnum.BIZTYPE_RO.getValue().equals(calmethod) && !isAffectPriceFlag)) {
            data.set("auxpty", null);
        } else {
            if (isAffectPrice) {
                DynamicObject auxpty = (DynamicObject) data.get("auxpty");
                if (CadEmptyUtils.isEmpty(auxpty)) {
                    return;
                }
                // 辅助属性值的 JSON 串
                String auxStr = (String) auxpty.get(1);
                if (CadEmptyUtils.isEmpty(auxStr)) {
                    return;
                }
                // Example: row A affects price and row B does not, so auxptyIdSet = {B}. The loop
                // removes B's flexfield key from this JSON, and the remaining text is written back
                // as the value.
                JSONObject auxptyJsonObject = (JSONObject) JSON.parse(auxStr);
                DynamicObject[] auxproperty = BusinessDataServiceHelper.load("bd_auxproperty",
                        "flexfield", new QFilter[] { new QFilter("id", QCP.in, auxptyIdSet) });
                for (DynamicObject aux : auxproperty) {
                    auxptyJsonObject.remove(aux.getString("flexfield"));
                }
                String jsonString = auxptyJsonObject.toJSONString();
                auxpty.set("value", jsonString);
                data.set("auxpty", auxpty);
            }
        }
    }
}
