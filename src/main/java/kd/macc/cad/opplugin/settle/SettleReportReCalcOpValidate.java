/*
 * Decides whether a settlement report operation from SettleReportReCalcOpPlugin may go ahead.
 * Every report must belong to the current period of its cost account, and for confirm, recalc and
 * cancel that is the only check. The other operations also require a failed or aborted status. An
 * aborted report must have no running task row. No running report may exist for the same cost
 * account, period and app number.
 */
package kd.macc.cad.opplugin.settle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.business.settle.CalcSettleEngine;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class SettleReportReCalcOpValidate extends AbstractValidator {

    /**
     * Caches the current period id per cost account for the life of this validator instance, so
     * repeated accounts need only one lookup. The first report seen for an account decides whether
     * the project-cost lookup or the general lookup is used.
     */
    Map<Long, Long> accCurPeriodMap = new HashMap<>();

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.dataEntities;
        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject dyn = dataEntity.getDataEntity();
            Long costaccountId = dyn.getLong("costaccount.id");
            String appnum = dyn.getString("appnum");

            // Stays 0L when the general lookup finds no current period, so the period comparison
            // below fails for any report that has a real period.
            Long curPeriodId = 0L;
            if (!accCurPeriodMap.containsKey(costaccountId)) {
                // Reports with appnum "pct" take their current period from the project cost
                // account helper. All other reports read it from the period record, which may be
                // null.
                if ("pct".equals(appnum)) {
                    curPeriodId = PeriodHelper.getProjectCostAccountCurrentPeriod(costaccountId);
                } else {
                    DynamicObject periodDyn = PeriodHelper.getCurrentPeriod(costaccountId);
                    if (periodDyn != null) {
                        curPeriodId = periodDyn.getLong("id");
                    }
                }
                accCurPeriodMap.put(costaccountId, curPeriodId);
            } else {
                curPeriodId = accCurPeriodMap.get(costaccountId);
            }

            if (!curPeriodId.equals(dataEntity.getDataEntity().getLong("period.id"))) {
                // 操作失败，不允许对非当前期间数据进行操作。
                String tips = ResManager.loadKDString("操作失败，不允许对非当前期间数据进行操作。",
                        "SettleReportReCalcOpValidate_0", "macc-cad-opplugin");
                this.addErrorMessage(dataEntity, tips);
                // A report outside the current period gets only this error, and all later checks
                // are skipped for it.
                continue;
            }

            if ("confirm".equals(this.getOperateKey()) || "recalc".equals(this.getOperateKey())
                    || "cancel".equals(this.getOperateKey())) {
                continue;
            }

            // 当前报告状态校验
            String status = dyn.getString("status");
            if (!CalcSettleEnum.SETTLESTATUS_FAIL.getValue().equals(status)
                    && !CalcSettleEnum.SETTLESTATUS_ABORT.getValue().equals(status)) {
                // 操作失败，报告状态为“失败”或“终止执行”时才允许重新运算。
                String tips = ResManager.loadKDString("操作失败，报告状态为“失败”或“终止执行”时才允许重新运算。",
                        "SettleReportReCalcOpValidate_5", "macc-cad-opplugin");
                this.addErrorMessage(dataEntity, tips);
            } else {
                // 如果状态是“终止执行”，需要判断是否还有正在执行的子任务
                if (CalcSettleEnum.SETTLESTATUS_ABORT.getValue().equals(status)){
                    DynamicObjectCollection funcDyns = dyn.getDynamicObjectCollection("entryentity");
                    for (DynamicObject funcDyn : funcDyns) {
                        DynamicObjectCollection taskDyns = funcDyn.getDynamicObjectCollection("subentryentity");
                        for (DynamicObject taskDyn : taskDyns) {
                            String substatus = taskDyn.getString("substatus");
                            if (CalcSettleEnum.SETTLESUB_RUN.getValue().equals(substatus)) {
                                // 操作失败，报告还存在运行中的子任务，请稍后操作。
                                String tips = ResManager.loadKDString("操作失败，报告还存在运行中的子任务，请稍后操作。",
                                        "SettleReportReCalcOpValidate_6", "macc-cad-opplugin");
                                this.addErrorMessage(dataEntity, tips);
                                // The break leaves only the current step's rows, so other steps
                                // are still scanned and may each add the same error.
                                break;
                            }
                        }
                    }
                }

                // 判断成本账簿是否还存在运行中的任务报告
                List<Long> costaccountIds = new ArrayList<>(10);
                costaccountIds.add(costaccountId);
                // The query runs once per report with a one-element list, scoped by the current
                // period and app number. It runs even when the running-row error above was already
                // added.
                Set<Long> runCostaccountIds = CalcSettleEngine.getRunningSettleReport(costaccountIds,  curPeriodId, appnum);
                if (!CadEmptyUtils.isEmpty(runCostaccountIds)) {
                    // 操作失败。当前账簿存在运行中的任务，不允许执行。
                    String tips = ResManager.loadKDString("操作失败。当前账簿存在运行中的任务，不允许执行。",
                            "SettleReportReCalcOpValidate_2", "macc-cad-opplugin");
                    this.addErrorMessage(dataEntity, tips);
                }
            }
        }
    }
}
