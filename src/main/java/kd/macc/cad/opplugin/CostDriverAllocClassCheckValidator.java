/*
 * Checks cost drivers that belong to the app "pct": their allocation class must be COSTCENTER or
 * COSTOBJECT, and each record that fails gets an error. Drivers of other apps are not checked.
 */
package kd.macc.cad.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description 项目成本动因 成本动因分配层级的校验器
 */
public class CostDriverAllocClassCheckValidator extends AbstractValidator {

    /**
     * 项目app：pct
     * 根据动因所属app来判断分配层级是否满足：pct需要分配层级为“成本中心”或者“成本核算对象”
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject costDriver = dataEntity.getDataEntity();
            String appNum = costDriver.getString("appnum");
            if ("pct".equals(appNum)) {
                String allocClass = costDriver.getString("allocclass");
                // An empty or missing allocation class fails too, since it equals neither allowed
                // value.
                if (!"COSTCENTER".equals(allocClass) && !"COSTOBJECT".equals(allocClass)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("项目成本成本动因分配层级只能为“成本核算对象”或“成本中心”。",
                            "CostDriverAllocClassCheckValidator_0", "macc-cad-opplugin", new Object[0]));
                }
            }
        }
    }

}
