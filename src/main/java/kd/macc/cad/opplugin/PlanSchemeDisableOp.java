/*
 * Runs alongside disabling a plan scheme. It loads every property of cad_planscheme so the entity
 * is complete. Inside the transaction, when exactly one scheme is being processed, it executes a
 * save operation on cad_planperiod with that same scheme object.
 */
package kd.macc.cad.opplugin;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.helper.EntityPropertyHelper;

/**
 * @Description 计划方案禁用操作插件
 */
public class PlanSchemeDisableOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.addAll(EntityPropertyHelper.getPropertys("cad_planscheme"));
	}


	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		// When zero or several schemes are selected, nothing extra is saved.
		if(dataEntities != null && dataEntities.length == 1) {
			DynamicObject dataEntity = dataEntities[0];
			OperationServiceHelper.executeOperate("save", "cad_planperiod", new DynamicObject[] {dataEntity}, OperateOption.create());
		}
	}
}
