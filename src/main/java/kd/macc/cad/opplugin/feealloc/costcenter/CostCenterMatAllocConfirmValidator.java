/*
 * Checks cost center material allocation bills before confirmation: each bill must be in the
 * allocated status and must lie in its cost account's current period. The first pass flags status
 * errors and gathers the distinct cost accounts, so current periods come from one batch lookup.
 * The second pass then compares each bill's period with that lookup. Errors are attached per bill,
 * so one failing bill does not stop the others being checked.
 */
package kd.macc.cad.opplugin.feealloc.costcenter;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.CostCenterAllocHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostCenterMatAllocConfirmValidator extends AbstractValidator {
    @Override
    public void validate() {
        // A null or empty batch has nothing to check, so no period lookup is made.
        if (CadEmptyUtils.isEmpty(this.dataEntities)) {
            return;
        }
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        Set<Long> costAccountSet = new HashSet<>(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // The account is collected even when the status check fails, so the period pass still
            // finds that bill's account.
            costAccountSet.add(CostCenterAllocHelper.getLongValue(dynamicObject, "costaccount"));
            String allocStatus = dynamicObject.getString("allocstatus");
            if (!ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue().equals(allocStatus)) {
                addErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString("单据“%s”的分配状态不是“已分配”，不能确认。", "CostCenterMatAllocConfirmValidator_0", "macc-cad-opplugin",
                            new Object[0]),
                        dynamicObject.getString("billno")));
            }
        }

        // Maps each cost account id in the set to its current period id.
        Map<Long, Long> accountCurrentPeriod = PeriodHelper.getAccountCurrentPeriod(costAccountSet);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // When the lookup is null or empty, every bill gets the lookup-failure message instead
            // of a period comparison.
            if (CadEmptyUtils.isEmpty(accountCurrentPeriod)) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("获取成本账簿当前期间失败。", "CostCenterMatAllocConfirmValidator_1", "macc-cad-opplugin", new Object[0]));
                continue;
            }
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Long costAccount = CostCenterAllocHelper.getLongValue(dynamicObject, "costaccount");
            Long period = CostCenterAllocHelper.getLongValue(dynamicObject, "period");
            // An account missing from the map gives null, which never equals the period, so the
            // bill fails; e.g. a bill in period 101 passes only if its account maps to 101.
            if (!period.equals(accountCurrentPeriod.get(costAccount))) {
                addErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString("单据“%s”非成本账簿当前期间，不能确认。", "CostCenterMatAllocConfirmValidator_2", "macc-cad-opplugin", new Object[0]),
                        dynamicObject.getString("billno")));
            }
        }
    }
}
