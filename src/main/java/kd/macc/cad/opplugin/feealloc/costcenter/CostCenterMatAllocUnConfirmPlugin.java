/*
 * Reverses confirmation of cost center material allocation bills. The fields loaded for the
 * operation cover what both the validator and the transaction step read, and the validator
 * registered here supplies the pre-checks. Inside the transaction, the allocation records built
 * from the bills' source entries are deleted first, and then the bills themselves are reset and
 * saved.
 */
package kd.macc.cad.opplugin.feealloc.costcenter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;

public class CostCenterMatAllocUnConfirmPlugin extends AbstractOperationServicePlugIn {
    //反确认
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys decide which fields are loaded; srcbillentryentity and its srcbillentryid are
        // needed, or the entry loops here and in the validator would not see source entry ids.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("billno");
        fieldKeys.add("costaccount");
        fieldKeys.add("period");
        fieldKeys.add("allocstatus");
        fieldKeys.add("alloctype");
        fieldKeys.add("billstatus");
        fieldKeys.add("auditdate");
        fieldKeys.add("auditor");
        fieldKeys.add("vouchernum");
        fieldKeys.add("srcbillentryentity");
        fieldKeys.add("srcbillentryentity.srcbillentryid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // This validator supplies the unconfirm checks: confirmed status, no voucher, current
        // period, and no vouchered allocation record.
        e.addValidator(new CostCenterMatAllocUnConfirmValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null) {
            return;
        }
        //删除数据：删除材料费用分配计算表中使用当前单据来源分录出来的数据
        List<Long> srcBillEntryIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject dynamicObject : dataEntities) {
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("srcbillentryentity");
            for (DynamicObject entry : collection) {
                srcBillEntryIds.add(entry.getLong("srcbillentryid"));
            }
        }
        // An aca_matalloc record is removed when either its merged-entry source id or its
        // matcollect value is one of these ids, so the two deletes cover both fields.
        DeleteServiceHelper.delete("aca_matalloc", new QFilter("srcmergeentry.srcmermatcollid", "in",
                srcBillEntryIds).toArray());
        DeleteServiceHelper.delete("aca_matalloc", new QFilter("matcollect", "in", srcBillEntryIds).toArray());
        // After the derived records are deleted, each bill goes back to the allocated status, with
        // audit date and auditor cleared and bill status set to "A". The whole batch is then saved
        // in one call.
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("auditdate", null);
            dataEntity.set("auditor", null);
            dataEntity.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
            dataEntity.set("billstatus", "A");
        }
        SaveServiceHelper.save(dataEntities);
    }
}
