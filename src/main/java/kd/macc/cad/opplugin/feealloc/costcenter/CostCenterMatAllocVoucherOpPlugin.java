/*
 * Loads the bill number, period, cost account and allocation status, and registers the validator
 * that guards voucher generation for these bills.
 */
package kd.macc.cad.opplugin.feealloc.costcenter;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class CostCenterMatAllocVoucherOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("billno");
        fieldKeys.add("period");
        fieldKeys.add("costaccount");
        fieldKeys.add("allocstatus");
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Its confirmed-status and current-period checks read the fields added above.
        e.addValidator(new CostCenterMatAllocVoucherValidator());
    }
}
