/*
 * Operation plugin for enabling router settings. It loads the material entry, material, auxiliary
 * property, router type and cost type fields into the operation's data entities and registers
 * CadRouterSettingEnableOpValidate. beforeExecuteOperationTransaction has an empty body, so
 * nothing runs at that point.
 */
package kd.macc.cad.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class CadRouterSettingEnableOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> fieldKeys = e.getFieldKeys();
        // Only fields added here, plus those the framework already loads, are present on the data
        // entities that reach the validator.
        fieldKeys.add("materialentry");
        fieldKeys.add("material");
        fieldKeys.add("auxpty");
        fieldKeys.add("routertype");
        fieldKeys.add("costtype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CadRouterSettingEnableOpValidate());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }
}
