/*
 * Checks bills before deletion, going by its messages. A confirmed bill is rejected. The current
 * period of every cost account in the batch is then fetched in one call. Each bill is rejected
 * when its account has no current period or when its period differs from that current period.
 */
package kd.macc.cad.opplugin.feealloc.costcenter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostCenterAllocStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 校验分配状态
        // 校验是否当前期间数据
        Set<Long> costAccountIdSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // This check does not stop the period check, so a confirmed bill in an old period gets
            // two messages.
            if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(dynamicObject.getString("allocstatus"))) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("不能删除分配状态为“已确认”的数据。", "CostCenterAllocStatusValidator_0", "macc-cad-opplugin", new Object[0]));
            }
            costAccountIdSet.add(dynamicObject.getLong("costaccount.id"));
        }
        // With no account ids the period check is skipped entirely.
        if (CadEmptyUtils.isEmpty(costAccountIdSet)) {
            return;
        }
        Map<Long, DynamicObject> accountCurrentPeriodMap = PeriodHelper.getAccountCurrentPeriodDynamicObject(costAccountIdSet);
        if (CadEmptyUtils.isEmpty(accountCurrentPeriodMap)) {
            // An empty or null result becomes an empty map. Every bill then fails with "current
            // period does not exist" instead of causing a null dereference.
            accountCurrentPeriodMap = Collections.emptyMap();
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            long costAccountId = dynamicObject.getLong("costaccount.id");
            long periodId = dynamicObject.getLong("period.id");
            DynamicObject period = accountCurrentPeriodMap.get(costAccountId);
            // A missing entry or a period with id 0 both count as having no current period.
            if (period == null || period.getLong("id") == 0) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("成本账簿当前期间不存在。", "CostCenterAllocStatusValidator_1", "macc-cad-opplugin", new Object[0]));
            }else {
                // For example, a bill in period 5 when the account's current period is 6 is
                // rejected.
                if(periodId!=period.getLong("id")) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("不能删除非当前期间的数据。", "CostCenterAllocStatusValidator_2", "macc-cad-opplugin", new Object[0]));
                }                    
            }
        }
    }
}
