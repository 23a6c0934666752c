/*
 * Confirms bills after CostCenterMatAllocConfirmValidator passes them. In
 * beginOperationTransaction every bill gets the confirmed allocstatus, billstatus "C" and the
 * current time as auditdate. All of them are then saved together.
 */
package kd.macc.cad.opplugin.feealloc.costcenter;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;

public class CostCenterMatAllocConfirmPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		// allocstatus, billstatus and auditdate are the fields written below.
		fieldKeys.add("id");
		fieldKeys.add("billno");
		fieldKeys.add("costaccount");
		fieldKeys.add("period");
		fieldKeys.add("allocstatus");
		fieldKeys.add("alloctype");
		fieldKeys.add("billstatus");
		fieldKeys.add("auditdate");
	}
	
	@Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CostCenterMatAllocConfirmValidator());
    }
	
	
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // One server time is used for every bill, so the whole batch shares one confirmation time.
        Date now = TimeServiceHelper.now();
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject entity : entities) {
            entity.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue()); // 已确认
            entity.set("billstatus", "C");
            entity.set("auditdate", now); // 确认时间
        }
        // The save runs in beginOperationTransaction, so the stamped values are written inside the
        // operation's transaction.
        SaveServiceHelper.save(entities);
    }

}
