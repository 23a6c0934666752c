/*
 * Aborts the calculation of settlement task reports. onPreparePropertys adds the org, cost
 * account, period and status fields to the loaded properties. The validator rejects reports whose
 * status is success or warning, and reports that are already aborted. After the operation's
 * transaction, each report passed to endOperationTransaction is sent to CalcSettleEngine with the
 * abort dispatch type.
 */
package kd.macc.cad.opplugin.settle;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.business.settle.CalcSettleEngine;
import kd.macc.cad.business.settle.common.CalcSettleEnum;

/**
 *  终止核算任务报告的计算。
 */
public class SettleReportAbortCalcOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("costaccount");
        fieldKeys.add("period");
        fieldKeys.add("status");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                ExtendedDataEntity[] datas = this.dataEntities;
                for (ExtendedDataEntity dataEntity : datas) {
                    DynamicObject dyn = dataEntity.getDataEntity();
                    String status = dyn.getString("status");
                    // A success status and a warning status both count as a finished calculation.
                    // Any other status except abort passes this check.
                    if (CalcSettleEnum.SETTLESTATUS_SUCC.getValue().equals(status)
                            || CalcSettleEnum.SETTLESTATUS_WARN.getValue().equals(status)) {
                        String tips = ResManager.loadKDString("操作失败。当前任务已计算完成，不允许执行。",
                                "SettleReportAbortCalcOpPlugin_0", "macc-cad-opplugin");
                        this.addErrorMessage(dataEntity, tips);
                    }

                    // This check is separate from the one above, but a report has a single status,
                    // so at most one of the two adds an error.
                    if (CalcSettleEnum.SETTLESTATUS_ABORT.getValue().equals(status)) {
                        String tips = ResManager.loadKDString("操作失败，状态已为终止计算，不需要执行。",
                                "SettleReportAbortCalcOpPlugin_2", "macc-cad-opplugin");
                        this.addErrorMessage(dataEntity, tips);
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dyns = e.getDataEntities();
        for (DynamicObject dyn : dyns) {
            // Task id 0L and a null result are passed, unlike the per-task operations in the
            // recalculation plugin, which pass an actual task id.
            CalcSettleEngine.dispatchTask(dyn.getLong("id"), 0L,
                    CalcSettleEnum.SETTLE_INTYPE_ABORT.getValue(), null);
        }
    }
}
