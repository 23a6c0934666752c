/*
 * Before vouchers of cost center material allocation bills are deleted, requires each bill to lie
 * in its cost account's current period. The distinct accounts are gathered first, so current
 * periods come from one batch lookup. No status is checked here.
 */
package kd.macc.cad.opplugin.feealloc.costcenter;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.helper.CostCenterAllocHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostCenterMatAllocVoucherDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Only null returns early; with an empty array the loops do nothing and the lookup is
        // called with an empty set.
        if (dataEntities == null) {
            return;
        }
        Set<Long> costAccountSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            costAccountSet.add(CostCenterAllocHelper.getLongValue(dynamicObject, "costaccount"));
        }
        Map<Long, Long> accountCurrentPeriod = PeriodHelper.getAccountCurrentPeriod(costAccountSet);
        // The template is loaded once outside the loop and filled with each bill number.
        String info = ResManager.loadKDString("单据“%s”非成本账簿当前期间，不能删除凭证。", "CostCenterMatAllocVoucherDeleteValidator_0", "macc-cad-opplugin",
                new Object[0]);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // A null or empty lookup gives every bill the lookup-failure message instead of a
            // period comparison.
            if (CadEmptyUtils.isEmpty(accountCurrentPeriod)) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("获取成本账簿当前期间失败。", "CostCenterMatAllocConfirmValidator_1", "macc-cad-opplugin", new Object[0]));
                continue;
            }
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Long period = CostCenterAllocHelper.getLongValue(dynamicObject, "period");
            Long costAccount = CostCenterAllocHelper.getLongValue(dynamicObject, "costaccount");

            // An account absent from the map yields null, which never equals the period, so that
            // bill fails.
            if (!period.equals(accountCurrentPeriod.get(costAccount)))
                addErrorMessage(dataEntity, String.format(info, dynamicObject.getString("billno")));
        }
    }
}
