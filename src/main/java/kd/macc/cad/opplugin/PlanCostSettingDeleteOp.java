/*
 * Guards deletion of plan cost configuration rules. The enable field is added to the loaded
 * properties so the inline validator can read it. Each selected rule whose enable flag is false
 * gets an error message saying disabled rules cannot be deleted, while rules with the flag set
 * pass without a message.
 */
package kd.macc.cad.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description 计划成本配置规则删除操作插件
 *
 */
public class PlanCostSettingDeleteOp extends AbstractOperationServicePlugIn {
	
	private static final String ENABLE = "enable";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add(ENABLE);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            public void validate() {
                ExtendedDataEntity[] checkItems = this.getDataEntities();
                for (ExtendedDataEntity checkItem : checkItems) {
                    DynamicObject item = checkItem.getDataEntity();
                    // A rule saved with enable unchecked reads false here and so triggers the
                    // deletion error.
                    boolean enable = item.getBoolean(ENABLE);
                    if (!enable) {
                    	addErrorMessage(checkItem, ResManager.loadKDString("删除失败，禁用的计划成本配置规则不允许删除。", "PlanCostSettingDeleteOp_1",
								"macc-cad-opplugin"));
                    }
                }
            }
        });
    }

}
