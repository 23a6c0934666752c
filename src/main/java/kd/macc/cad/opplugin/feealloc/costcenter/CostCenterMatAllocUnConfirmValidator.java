/*
 * Checks cost center material allocation bills before unconfirmation. A first pass flags bills
 * that are not confirmed or already carry a voucher number, and collects cost accounts, periods
 * and source entry ids. A second pass requires each bill's period to be its account's current
 * period. A third step queries aca_matalloc for records built from those source entries that
 * already have a voucher, and flags each bill linked to one. The sets built in the first pass feed
 * the period lookup and the query, so the steps must run in this order.
 */
package kd.macc.cad.opplugin.feealloc.costcenter;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.CostCenterAllocHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostCenterMatAllocUnConfirmValidator extends AbstractValidator {
    @Override
    public void validate() {
        // A null or empty batch returns before any lookup or query.
        if (CadEmptyUtils.isEmpty(this.dataEntities)) {
            return;
        }
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        Set<Long> costAccountSet = new HashSet<>(this.dataEntities.length);
        // Starts as the filter ids for the allocation query; it is later cleared and refilled with
        // only the ids whose allocation records have vouchers.
        Set<Long> matUseCollectEntryId = new HashSet<>(this.dataEntities.length);
        Set<Long> periodIds = new HashSet<>(10);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            costAccountSet.add(CostCenterAllocHelper.getLongValue(dynamicObject, "costaccount"));
            String allocStatus = dynamicObject.getString("allocstatus");
            // The periods of all bills limit the allocation query to those periods.
            periodIds.add(CostCenterAllocHelper.getLongValue(dynamicObject, "period"));
            if (!ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(allocStatus)) {
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("单据“%s”非确认状态，不能反确认。", "CostCenterMatAllocUnConfirmValidator_0",
                                        "macc-cad-opplugin", new Object[0]), dynamicObject.getString("billno")));
            }
            String voucher = dynamicObject.getString("vouchernum");
            // A bill is blocked when CadEmptyUtils finds its voucher number non-empty, or when the
            // number is any string other than null, "" or a single space.
            if (!CadEmptyUtils.isEmpty(voucher) || (voucher != null && !voucher.isEmpty() && !" ".equals(voucher))) {
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("单据“%s”已生成凭证，不能反确认。", "CostCenterMatAllocUnConfirmValidator_1",
                                        "macc-cad-opplugin", new Object[0]), dynamicObject.getString("billno")));
            }
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("srcbillentryentity");
            for (DynamicObject entry : collection) {
                matUseCollectEntryId.add(entry.getLong("srcbillentryid"));
            }
        }

        // This is one batch lookup of current periods for all collected accounts.
        Map<Long, Long> accountCurrentPeriod = PeriodHelper.getAccountCurrentPeriod(costAccountSet);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // A null or empty lookup gives every bill the lookup-failure message, which shares its
            // resource key with the confirm validator.
            if (CadEmptyUtils.isEmpty(accountCurrentPeriod)) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("获取成本账簿当前期间失败。", "CostCenterMatAllocConfirmValidator_1", "macc-cad-opplugin", new Object[0]));
                continue;
            }
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Long costAccount = CostCenterAllocHelper.getLongValue(dynamicObject, "costaccount");
            Long period = CostCenterAllocHelper.getLongValue(dynamicObject, "period");
            // A missing account gives null, so the bill fails; e.g. period 101 passes only when
            // its account maps to 101.
            if (!period.equals(accountCurrentPeriod.get(costAccount)))
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("单据“%s”非成本账簿当前期间，不能反确认。", "CostCenterMatAllocUnConfirmValidator_3", "macc-cad-opplugin", new Object[0]),
                                dynamicObject.getString("billno")));
        }

        // This keeps only records whose merged-entry source id is one of the bills' source
        // entries, whose voucher number is neither "" nor a single space, and whose period is
        // among the bills' periods.
        QFilter matAllocFilter = new QFilter("srcmergeentry.srcmermatcollid", "in", matUseCollectEntryId);
        matAllocFilter = matAllocFilter.and("vouchernum", "not in", new String[]{"", " "});
        matAllocFilter = matAllocFilter.and("period", "in", periodIds);
        // The merged-entry source id is read under the alias collectentryid, which the loop below
        // uses.
        DynamicObjectCollection matAllocCollection = QueryServiceHelper.query("aca_matalloc",
                "vouchernum, srcmergeentry.srcmermatcollid collectentryid", matAllocFilter
                        .toArray());
        //重置set值，用来set匹配到的凭证数据
        matUseCollectEntryId.clear();
        // Matching uses srcmergeentry.srcmermatcollid (aliased collectentryid), the field used in
        // the filter.
        for (DynamicObject dynamicObject : matAllocCollection) {
            // After this loop the set holds only source entry ids that already have a vouchered
            // allocation record.
            matUseCollectEntryId.add(dynamicObject.getLong("collectentryid"));
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("srcbillentryentity");
            for (DynamicObject entry : collection) {
                // The break gives one message per bill, so a bill with three vouchered source
                // entries still gets a single error.
                if (matUseCollectEntryId.contains(entry.getLong("srcbillentryid"))) {
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("单据“%s”对应材料耗用分配单已生成凭证，不能反确认。", "CostCenterMatAllocUnConfirmValidator_4",
                                            "macc-cad-opplugin", new Object[0]),
                                    dynamicObject.getString("billno")));
                    break;
                }
            }
        }
    }
}
