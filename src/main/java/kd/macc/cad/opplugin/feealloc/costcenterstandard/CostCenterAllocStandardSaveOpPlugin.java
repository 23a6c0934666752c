/*
 * Save operation handler for cost center allocation standards. It has the header and entry fields
 * that the checks read loaded and registers CostCenterAllocStandardSaveValidator. Once the
 * operation enters its transaction, it fills in default effective and expiry dates where none are
 * set.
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
 * 成本中心分配标准 保存插件
 */
public class CostCenterAllocStandardSaveOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // The entry cost center's org duty id and the material group's standard id are listed
        // because the save validator compares them.
        fieldKeys.add("id");
        fieldKeys.add("billno");
        fieldKeys.add("org");
        fieldKeys.add("costaccount");
        fieldKeys.add("materialgroupstandard.id");
        fieldKeys.add("appnum");
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.seq");
        fieldKeys.add("entryentity.costcenter");
        fieldKeys.add("entryentity.costcenter.orgduty.id");
        fieldKeys.add("entryentity.material");
        fieldKeys.add("entryentity.auxpty");
        fieldKeys.add("entryentity.materialgroup");
        fieldKeys.add("entryentity.costdriver");
        fieldKeys.add("entryentity.allocdim");
        fieldKeys.add("entryentity.materialgroup.standard.id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Only the field and type checks run on save; the duplicate-entry check is registered by
        // the submit handler alone.
        e.addValidator(new CostCenterAllocStandardSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // 生效日期
            Date date = dataEntity.getDate("effectdate");
            // Only missing dates are filled, so dates already on the bill are kept; the defaults
            // come from TimeUtils.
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
