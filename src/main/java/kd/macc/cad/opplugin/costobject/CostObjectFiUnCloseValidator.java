/*
 * Allows financial reopening only for cost objects that are already closed: validate adds an error
 * to each entity whose ficlose flag is false, and returns at once for an empty batch.
 */
package kd.macc.cad.opplugin.costobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 成本核算对象执行财务反关闭时，反关闭条件校验器：<br/>
 * <ul>1. 已关闭状态。</ul>
 */
public class CostObjectFiUnCloseValidator extends AbstractValidator {

    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // 参数校验
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            // 规则1：已关闭状态
            boolean fiClose = entity.getBoolean("ficlose");
            // Each entity is checked on its own, so one open entity does not block the others in
            // the batch.
            if (!fiClose) {
                addErrorMessage(dataEntity, ResManager.loadKDString("单据状态必须为已关闭才能反关闭。", "CostObjectFiUnCloseValidator_0", "macc-cad-opplugin", new Object[0]));
            }
        }
    }
}
