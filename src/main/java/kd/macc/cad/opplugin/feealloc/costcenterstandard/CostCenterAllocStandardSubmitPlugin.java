/*
 * Submit operation handler for cost center allocation standards. It has the fields both checks
 * read loaded, including the effective and expiry dates. It registers the save checks and the
 * duplicate-entry check. Inside the operation's transaction it fills in default dates where none
 * are set.
 */
package kd.macc.cad.opplugin.feealloc.costcenterstandard;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.macc.cad.algox.function.TimeUtils;

/**
 * 成本中心分配标准 提交插件
 */
public class CostCenterAllocStandardSubmitPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // CostCenterAllocStandardExistsValidator reads billno, org, costaccount and the entry cost
        // center, material, auxpty and material group from these fields.
        fieldKeys.add("billno");
        fieldKeys.add("org");
        fieldKeys.add("costaccount");
        fieldKeys.add("materialgroupstandard.id");
        fieldKeys.add("appnum");
        // 生效日期
        fieldKeys.add("effectdate");
        // 失效日期
        fieldKeys.add("expdate");
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.seq");
        fieldKeys.add("entryentity.costcenter");
        fieldKeys.add("entryentity.costcenter.orgduty.id");
        fieldKeys.add("entryentity.material");
        fieldKeys.add("entryentity.auxpty");
        fieldKeys.add("entryentity.materialgroup");
        fieldKeys.add("entryentity.costdriver");
        fieldKeys.add("entryentity.allocdim");
        // 标准
        fieldKeys.add("entryentity.materialgroup.standard.id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CostCenterAllocStandardSaveValidator());
        // The duplicate-entry check runs on submit only, and its query leaves out stored bills
        // with status A.
        e.addValidator(new CostCenterAllocStandardExistsValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // 生效日期
            Date date = dataEntity.getDate("effectdate");
            // Only missing dates are filled, as on save, so a bill saved without dates still gets
            // the defaults here.
            if (date == null) {
                dataEntity.set("effectdate", TimeUtils.getDefaultEffectDate());
            }
            // 失效日期
            date = dataEntity.getDate("expdate");
            if (date == null) {
                dataEntity.set("expdate", TimeUtils.getDeFaultExpDate());
            }
        }
    }
}
