/*
 * Before a voucher is generated for cost center material allocation bills, requires each bill to
 * be confirmed and to lie in its cost account's current period. The first pass flags unconfirmed
 * bills and collects cost accounts. Current periods are then fetched in one batch lookup and
 * compared in a second pass. A bill can receive both errors.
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

public class CostCenterMatAllocVoucherValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Only null returns early; an empty array passes through loops that do nothing.
        if (dataEntities == null) {
            return;
        }
        Set<Long> costAccountSet = new HashSet<>(dataEntities.length);
        String info = ResManager.loadKDString("单据“%s”未确认，不能生成凭证。", "CostCenterMatAllocVoucherValidator_0", "macc-cad-opplugin",
                new Object[0]);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // Accounts are collected before the status test, so unconfirmed bills still get the
            // period check.
            costAccountSet.add(CostCenterAllocHelper.getLongValue(dynamicObject, "costaccount"));
            if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(dynamicObject.getString("allocstatus"))) {
                continue;
            }
            addErrorMessage(dataEntity, String.format(info, dynamicObject.getString("billno")));
        }
        Map<Long, Long> accountCurrentPeriod = PeriodHelper.getAccountCurrentPeriod(costAccountSet);
        // The same variable now holds the period template, since the status template is no longer
        // used.
        info = ResManager.loadKDString("单据“%s”非成本账簿当前期间，不能生成凭证。", "CostCenterMatAllocVoucherValidator_1", "macc-cad-opplugin",
                new Object[0]);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // A null or empty lookup gives every bill the lookup-failure message.
            if (CadEmptyUtils.isEmpty(accountCurrentPeriod)) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("获取成本账簿当前期间失败。", "CostCenterMatAllocConfirmValidator_1", "macc-cad-opplugin", new Object[0]));
                continue;
            }
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Long period = CostCenterAllocHelper.getLongValue(dynamicObject, "period");
            Long costAccount = CostCenterAllocHelper.getLongValue(dynamicObject, "costaccount");

            // A bill in period 101 passes only when its account maps to 101; an account mapped to
            // 102, or absent from the map, gets the error.
            if (period.equals(accountCurrentPeriod.get(costAccount)))
                continue;
            addErrorMessage(dataEntity, String.format(info, dynamicObject.getString("billno")));
        }
    }
}
