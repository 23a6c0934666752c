/*
 * Operation plugin that adds the org, element, subelement, expenseitem and appnum fields to the
 * list of fields prepared for the operation. It also registers SubElementExpenseSaveOpValidate as
 * the validator that runs for it.
 */
package kd.macc.cad.opplugin.basedata;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class SubElementExpenseSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The list from the event is changed in place; no field is removed.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("element");
        fieldKeys.add("subelement");
        fieldKeys.add("expenseitem");
        fieldKeys.add("appnum");
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SubElementExpenseSaveOpValidate());
    }
}
