/*
 * Rejects the save of any document whose cost account is a group or corporate-group cost account
 * whose group costing mode removes the markup. The check reads the account from the "costaccount"
 * field, or from "collcostaccount" when the entity type has no "costaccount". validate first
 * collects the property names of the batch's entity type. It then builds a map from each distinct
 * account id to a reject flag, asking GroupCostHelper once per account. Finally it checks every
 * entity against that shared map.
 */
package kd.macc.cad.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Description: 集团单据保存校验
 *
 */
public class GroupCostOpValidate extends AbstractValidator {

    /**
     * Runs only for the "save" operation key; for any other operation, and for an empty batch, it
     * adds no errors.
     */
    @Override
    public void validate() {
        if (!"save".equals(getOperateKey())) {
            return;
        }
        ExtendedDataEntity[] datas = this.dataEntities;
        if (CadEmptyUtils.isEmpty(datas)) {
            return;
        }
        // Property names come from the first entity's type only, so the whole batch is assumed to
        // share one type and one choice of account field.
        Set<String> propertys = new HashSet<>(10);
        DataEntityPropertyCollection properties = datas[0].getDataEntity().getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            propertys.add(property.getName());
        }

        //校验集团成本账簿是否能够新增
        Map<Long, Boolean> costAccountMap = getCostAccountMap(propertys, datas);

        // Every entity is checked against the same map, so the helper queries below run once per
        // distinct account, not once per document.
        for (ExtendedDataEntity dataEntity : datas) {
            validateSave(dataEntity, propertys, costAccountMap);
        }
    }

    /**
     * 校验成本账簿是否是集团核算模式的剔除加价
     */
    private Map<Long, Boolean> getCostAccountMap(Set<String> propertys, ExtendedDataEntity[] datas) {
        //校验集团成本账簿是否能够新增
        Map<Long,Boolean> costAccountMap = new HashMap<>(16);

        // Only the first entity seen with a given account fills the map; later ones are skipped by
        // the containsKey test. Null data entities are skipped.
        for (ExtendedDataEntity data : datas) {
            DynamicObject item = data.getDataEntity();
            if (item == null){
                continue;
            }
            // When both fields exist, "costaccount" wins; when neither exists, the id stays 0L.
            Long costAccount = 0L;
            if (propertys.contains("costaccount")) {
                // The field may hold a loaded reference object or a bare id, so the ".id" path is
                // used only in the first case.
                if (item.get("costaccount") instanceof DynamicObject) {
                    costAccount = item.getLong("costaccount.id");
                } else {
                    costAccount = item.getLong("costaccount");
                }
            } else if (propertys.contains("collcostaccount")) {
                if (item.get("collcostaccount") instanceof DynamicObject) {
                    costAccount = item.getLong("collcostaccount.id");
                } else {
                    costAccount = item.getLong("collcostaccount");
                }
            }

            // 成本账簿不为空，并且未加入校验缓存中
            if (!CadEmptyUtils.isEmpty(costAccount) && !costAccountMap.containsKey(costAccount)){
                // 成本账簿为集团核算体系
                if (GroupCostHelper.isGroupCostAccount(costAccount) || GroupCostHelper.isCropGroupCostAccount(costAccount)) {
                    // 集团核算模式为剔除加价
                    if (GroupCostHelper.isEliminPrice(costAccount)) {
                        // A true flag marks an account whose documents validateSave rejects.
                        costAccountMap.put(costAccount, true);
                    } else {
                        costAccountMap.put(costAccount, false);
                    }

                } else {
                    // Accounts outside the group costing system are also cached, as false, so they
                    // are not queried again.
                    costAccountMap.put(costAccount, false);
                }

            }
        }
        return costAccountMap;
    }

    /**
     * Re-derives the account id by the same field rules as getCostAccountMap; the two must stay in
     * step or the map lookup misses. A document is rejected only when its account maps to true,
     * and an id absent from the map passes.
     */
    protected void validateSave(ExtendedDataEntity dataEntity, Set<String> propertys, Map<Long, Boolean> costAccountMap) {

        if (dataEntity == null || dataEntity.getDataEntity() == null){
            return;
        }
        Long costAccount = 0L;
        DynamicObject item = dataEntity.getDataEntity();
        if (propertys.contains("costaccount")) {
            if (item.get("costaccount") instanceof DynamicObject) {
                costAccount = item.getLong("costaccount.id");
            } else {
                costAccount = item.getLong("costaccount");
            }
        } else if (propertys.contains("collcostaccount")) {
            if (item.get("collcostaccount") instanceof DynamicObject) {
                costAccount = item.getLong("collcostaccount.id");
            } else {
                costAccount = item.getLong("collcostaccount");
            }
        }

        // The containsKey test comes first because get returns null for an absent key, and
        // unboxing that null Boolean would throw.
        if (costAccountMap.containsKey(costAccount) && costAccountMap.get(costAccount)) {

            //集团成本核算“剔除加价”模式下，集团组织、法人组织的集团成本账簿不允许新增。
            addErrorMessage(dataEntity,ResManager.loadKDString("集团成本核算“剔除加价”模式下，集团组织、法人组织的集团成本账簿不允许新增。", "GroupCostOpValidate_0", "macc-cad-opplugin", new Object[0]));
            return;
        }
    }
}
