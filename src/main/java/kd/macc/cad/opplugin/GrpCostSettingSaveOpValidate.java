/*
 * Save validator for group cost settings that applies only when the batch is in "group" cost mode.
 * For each document it requires at least one row in the "grpcostentry" table. In each row, the
 * accounting organization and the cost account must both be filled or both be empty.
 */
package kd.macc.cad.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * <p>
 * 集团成本设置保存校验器
 * </p>
 *
 */
public class GrpCostSettingSaveOpValidate extends AbstractValidator {

    /**
     * The mode is read from the first entity only and decides for the whole batch; with any mode
     * other than "group", no document is checked.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.dataEntities;
        if (CadEmptyUtils.isEmpty(datas)) {
            return;
        }
        DynamicObject item = datas[0].getDataEntity();
        if (item == null) {
            return;
        }
        String grpCostMode = item.getString("grpcostmode");
        // 集团成本模式不为集团时不校验
        if (!"group".equals(grpCostMode)){
            return;
        }

        for (int i = 0; i < datas.length; i++) {
            // 获取数据包对应的业务实体。校验逐单，所以其实多数时候只有一个实体。但可能同时更新多个单据。
            ExtendedDataEntity dataEntity = datas[i];
            // 调用校验器的实现，执行校验逻辑
            validateSave(dataEntity);
        }
    }

    protected void validateSave(ExtendedDataEntity dataEntity) {

        DynamicObject item = dataEntity.getDataEntity();

        //集团成本设置保存校验
        DynamicObjectCollection grpCostEntrys = item.getDynamicObjectCollection("grpcostentry");

        // The error is added but checking continues, so an empty table yields just this one
        // message.
        if(CadEmptyUtils.isEmpty(grpCostEntrys)){
            String tips = ResManager.loadKDString("请填写“集团成本账范围”。", "GrpCostSettingSaveOpValidate_1", "macc-cad-opplugin", new Object[0]);
            addErrorMessage(dataEntity, tips);
        }

        // Row numbers in messages start at 1 and advance for every row, valid or not, so they
        // match the table's order. For example, a third row with a cost account but no
        // organization reports row 3.
        int index = 1;
        for(DynamicObject grpCostEntry:grpCostEntrys){
            Object corpOrg = grpCostEntry.get("corporg");
            Object corpCostAccount = grpCostEntry.get("corpcostaccount");

            // A row with both fields empty is accepted; only a half-filled row is reported.
            if (corpOrg == null && corpCostAccount != null) {
                String tips = String.format(ResManager.loadKDString("“集团成本账范围”第%s行，请填写“核算组织”。", "GrpCostSettingSaveOpValidate_2", "macc-cad-opplugin", new Object[0]),index);
                addErrorMessage(dataEntity, tips);
            } else if (corpOrg != null && corpCostAccount == null) {
                String tips = String.format(ResManager.loadKDString("“集团成本账范围”第%s行，请填写“成本账簿”。", "GrpCostSettingSaveOpValidate_3", "macc-cad-opplugin", new Object[0]),index);
                addErrorMessage(dataEntity, tips);
            }
            index ++;
        }


    }

}
