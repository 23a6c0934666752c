/*
 * Performs the financial close of cost objects: onPreparePropertys loads the fields that the two
 * registered validators read, CostObjectFiCloseValidator checks entities whose ispct is false and
 * CostObjectFiClosePctValidator those whose ispct is true, and beginOperationTransaction then sets
 * the close flag through CostObjectFiCloseHelper.updateFiClose for the entities that reach it.
 */
package kd.macc.cad.opplugin.costobject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.macc.cad.common.helper.CostObjectFiCloseHelper;

public class CostObjectFiCloseOpPlugin extends AbstractOperationServicePlugIn {
	
	public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Validators only see loaded fields, so every field either validator reads must be listed
        // here; ispct decides which validator checks an entity.
        List<String> fieldKeys = e.getFieldKeys();
        // 以下为校验元数据属性
        fieldKeys.add("id");//单据id
        fieldKeys.add("costaccount");//成本核算账户
        fieldKeys.add("probill");//生产单据
        fieldKeys.add("biztype");//业务类型
        fieldKeys.add("srcbilltype");//成本对象来源类型
        fieldKeys.add("ficlose");//财务关闭标识
        fieldKeys.add("billstatus");//单据状态
        fieldKeys.add("ispct");
        fieldKeys.add("projectnumber");//项目
        fieldKeys.add("wbs");//WBS
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CostObjectFiCloseValidator());
        e.addValidator(new CostObjectFiClosePctValidator());
    }

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // The set drops repeated ids, and all ids go to the helper in one call with true as the
        // flag value.
        Set<Long> costObjectIdSet = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            costObjectIdSet.add(dataEntity.getLong("id"));
        }
        CostObjectFiCloseHelper.updateFiClose(costObjectIdSet, true);
	}
}
