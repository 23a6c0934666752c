/*
 * Carries out the follow-up operations on settlement task reports: rerunning failed items or
 * classes, running an order item, confirming, recalculating and cancelling. onPreparePropertys
 * loads the header, step and task-row fields that SettleReportReCalcOpValidate reads. After the
 * transaction, endOperationTransaction reads an optional taskId from the operation options and
 * picks a CalcSettleEngine dispatch type from the operation key. The failed-item and failed-class
 * reruns pass 0L as the task id. Every other handled key requires a real task id.
 */
package kd.macc.cad.opplugin.settle;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.settle.CalcSettleEngine;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 核算任务报告的重新计算、确认、取消等操作插件
 */
public class SettleReportReCalcOpPlugin extends AbstractOperationServicePlugIn {
    protected static final Log logger = LogFactory.getLog(SettleReportReCalcOpPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("costaccount");
        fieldKeys.add("period");
        fieldKeys.add("status");
        fieldKeys.add("appnum");
        fieldKeys.add("entryentity");
        fieldKeys.add("subentryentity");
        fieldKeys.add("substatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SettleReportReCalcOpValidate());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dyns = e.getDataEntities();
        // taskId stays 0L when the option is absent, empty or not a number. Parse errors are only
        // logged, so the two rerun branches that ignore taskId still dispatch.
        Long taskId = 0L;
        try {
            String taskStrId = this.getOption().getVariableValue("taskId");
            if (!StringUtils.isEmpty(taskStrId)) {
                taskId = Long.valueOf(taskStrId);
            }
        } catch (Exception ex) {
            logger.error("taskId不存在");
        }

        // The operation key is the same for the whole call, so every entity in the loop takes the
        // same branch.
        for (DynamicObject dyn : dyns) {
            if ("dofailitem".equals(e.getOperationKey())) {
                CalcSettleEngine.dispatchTask(dyn.getLong("id"), 0L, CalcSettleEnum.SETTLE_INTYPE_RUNERREXEC.getValue(), null);
            } else if ("dofailclass".equals(e.getOperationKey())) {
                CalcSettleEngine.dispatchTask(dyn.getLong("id"), 0L, CalcSettleEnum.SETTLE_INTYPE_RUNERRCLAEXEC.getValue(), null);
            } else if ("doorderitem".equals(e.getOperationKey())) {
                // An empty task id returns from the whole method, not just this entity. As a
                // result, no report in the batch is dispatched for this key.
                if (CadEmptyUtils.isEmpty(taskId)) {
                    return;
                }
                CalcSettleEngine.dispatchTask(dyn.getLong("id"), taskId, CalcSettleEnum.SETTLE_INTYPE_RUN_ORDER_EXEC.getValue(), null);
            } else if ("confirm".equals(e.getOperationKey())) {
                if (CadEmptyUtils.isEmpty(taskId)) {
                    logger.error("确认操作失败：{}", taskId);
                    return;
                }
                // Confirmation is sent as a confirmed result with a success status under the
                // next-step dispatch type, rather than as a run request.
                CalcSettleResult execResult = new CalcSettleResult();
                execResult.setConfirm(true);
                execResult.setStatus(CalcSettleEnum.SETTLESTATUS_SUCC.getValue());
                CalcSettleEngine.dispatchTask(dyn.getLong("id"), taskId, CalcSettleEnum.SETTLE_INTYPE_NEXT.getValue(), execResult);
            } else if ("recalc".equals(e.getOperationKey())) {
                if (CadEmptyUtils.isEmpty(taskId)) {
                    logger.error("重新操作失败：{}", taskId);
                    return;
                }
                // A dispatch failure is logged here and then fails the operation.
                try {
                    // Recalculation reuses the failed-item rerun dispatch type, but here it
                    // targets the given task id instead of 0L.
                    CalcSettleEngine.dispatchTask(dyn.getLong("id"), taskId, CalcSettleEnum.SETTLE_INTYPE_RUNERREXEC.getValue(), null);
                } catch (Exception ex) {
                    logger.error("取消操作失败：", ex);
                    throw ex;
                }
            } else if ("cancel".equals(e.getOperationKey())) {
                // As with the other task-level keys, an empty task id ends the whole loop after
                // logging.
                if (CadEmptyUtils.isEmpty(taskId)) {
                    logger.error("取消操作失败：{}", taskId);
                    return;
                }
                CalcSettleEngine.dispatchTask(dyn.getLong("id"), taskId, CalcSettleEnum.SETTLE_INTYPE_CANCELRUN.getValue(), null);
            }
        }
    }
}
