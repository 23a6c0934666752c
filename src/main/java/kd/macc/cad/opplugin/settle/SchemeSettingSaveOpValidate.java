/*
 * Checks a settlement scheme before it is saved and gathers every problem with one scheme into a
 * single message. The validator checks the scheme name first. It then walks each step in
 * entryentity and each task row in that step's subentryentity. A row is flagged when it has no
 * settle item, or when it is marked parallel but follows a row that is not. One error is attached
 * to the scheme only if the gathered text is not empty.
 */
package kd.macc.cad.opplugin.settle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 修改保存核算方案校验
 */
public class SchemeSettingSaveOpValidate extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The anonymous validator runs once for all selected schemes. Each scheme builds its own
        // message buffer, so problems from one scheme never appear under another.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] checkItems = this.getDataEntities();
                for (ExtendedDataEntity checkItem:checkItems) {
                    DynamicObject item = checkItem.getDataEntity();

                    StringBuilder failMessage = new StringBuilder();
                    String schemename = item.getString("schemename_set");

                    if (CadEmptyUtils.isEmpty(schemename)){
                        failMessage.append(ResManager.loadKDString("请填写“方案名称”。", "SchemeSettingSaveOpValidate_5",
                               "macc-cad-opplugin"));
                    }

                    DynamicObjectCollection entry = item.getDynamicObjectCollection("entryentity");

                    // Steps and task rows are reported 1-based, so index 0 and i 0 show as step 1,
                    // row 1. An empty step list skips only this loop.
                    for (int index = 0; !CadEmptyUtils.isEmpty(entry) && index < entry.size(); index++) {
                        DynamicObject dynamicObject = entry.get(index);
                        DynamicObjectCollection subentryentity = dynamicObject.getDynamicObjectCollection("subentryentity");
                        // A step with no task rows adds no errors, and a null row collection is
                        // treated the same as an empty one.
                        if (subentryentity == null || subentryentity.isEmpty()){
                            continue;
                        }

                        for (int i = 0; i < subentryentity.size(); i++) {
                            DynamicObject dyn = subentryentity.get(i);
                            String settleitem = dyn.getString("settleitem");
                            if (CadEmptyUtils.isEmpty(settleitem)) {
                                String schemeStr = String.format(
                                        ResManager.loadKDString("“核算步骤”第%1$s步，核算任务项第%2$s行，核算执行项不能为空。%n", "SchemeSettingSaveOpValidate_6",
                                                "macc-cad-opplugin"), index + 1, i + 1);
                                failMessage.append(schemeStr);
                            }

                            // 校验下一个任务项是否允许并行执行
                            if (subentryentity.size() > i + 1) {
                                DynamicObject dynNext = subentryentity.get(i + 1);
                                boolean parallel = dyn.getBoolean("settleitem.parallel");
                                boolean parallelNext = dynNext.getBoolean("parallel");
                                if (!parallel && parallelNext) {
                                    String schemeStr = String.format(
                                            ResManager.loadKDString("“核算步骤”第%1$s步，核算任务项第%2$s行，不允许和上一步同时执行。%n", "SchemeSettingSaveOpValidate_7",
                                                    "macc-cad-opplugin"), index + 1, i + 2);
                                    failMessage.append(schemeStr);
                                }
                            }
                        }
                    }

                    // Each message ends with %n, so several problems appear as separate lines in
                    // one error.
                    if (!CadEmptyUtils.isEmpty(failMessage.toString())) {
                        this.addErrorMessage(checkItem, failMessage.toString());
                    }
                }
            }
        });
    }
}
