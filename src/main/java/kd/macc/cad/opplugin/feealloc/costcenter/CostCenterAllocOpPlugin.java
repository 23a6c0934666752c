/*
 * Runs cost-center allocation on the selected bills. CostCenterAllocValidator is registered first.
 * In beginOperationTransaction the bills are grouped by org, cost account and period. For each
 * group one AllocReport is initialised and CostCenterAllocHelper.doAlloc is called with the
 * group's bill ids and the allocated status. Exceptions inside a group are logged and written into
 * that group's report rather than thrown. Every group's report is saved.
 */
package kd.macc.cad.opplugin.feealloc.costcenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.dto.AllocReport;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.AllocReportHelper;
import kd.macc.cad.common.helper.CostCenterAllocHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 分配（成本中心内分配单）
 */
public class CostCenterAllocOpPlugin extends AbstractOperationServicePlugIn {
    
    /**
     * Records allocation exceptions with their stack traces.
     */
    private static final Log logger = LogFactory.getLog(CostCenterAllocOpPlugin.class);
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // org, costaccount and period build the grouping key, and allocstatus and costdriver are
        // what the validator checks.
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("costaccount");
        fieldKeys.add("allocstatus");
        fieldKeys.add("period");
        fieldKeys.add("costdriver");
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Only bills that pass this validator reach beginOperationTransaction.
        e.addValidator(new CostCenterAllocValidator());
    }
    
    
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dyns = e.getDataEntities();
        // An empty batch returns before any report is created.
        if (dyns.length == 0) {
            return;
        }
        // 按组织、成本账簿、期间分组
        Map<String, List<DynamicObject>> billGroups = new HashMap<>(10);
        for (DynamicObject dynamicObject : dyns) {
            Long orgIdObj = dynamicObject.getLong("org.id");
            Long costAccountIdObj = dynamicObject.getLong("costaccount.id");
            Long periodIdObj = dynamicObject.getLong("period.id");
            // A bill for which CadEmptyUtils.isEmpty reports any of the three ids is skipped, so
            // it is neither allocated nor reported.
            if(CadEmptyUtils.isEmpty(orgIdObj)||CadEmptyUtils.isEmpty(costAccountIdObj)||CadEmptyUtils.isEmpty(periodIdObj)) {
                continue;
            }
            // Bills with org 101, cost account 202 and period 303 share the key "101@202@303",
            // which the loop below splits back into the three ids.
            String key = String.format("%d@%d@%d", orgIdObj,costAccountIdObj,periodIdObj);    
            billGroups.computeIfAbsent(key, k -> {return new ArrayList<DynamicObject>();}).add(dynamicObject);
           
        }
        for (Map.Entry<String, List<DynamicObject>> entry : billGroups.entrySet()) {
            String error=null;
            String[] key = entry.getKey().split("@");
            Long orgId=Long.parseLong(key[0]);
            Long costaccountId=Long.parseLong(key[1]);
            Long periodId=Long.parseLong(key[2]);
            // One report per group, so each org, cost account and period combination gets its own
            // report.
            AllocReport report=AllocReportHelper.initReport(orgId, costaccountId, periodId, 0L, "10","aca");
            List<Long>ids=new ArrayList<>(10);
            for (DynamicObject dynamicObject : entry.getValue()) { 
                ids.add(dynamicObject.getLong("id"));
            }
            try {
                Map<String,Object> params=new HashMap<>();
                // Passes the allocated status value to doAlloc through the params map.
                params.put("status", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
                CostCenterAllocHelper.doAlloc(ids, orgId, costaccountId, periodId, report, params);
            }catch (Exception ex) {
                logger.error("分配出现异常", ex);
                error=ex.getMessage();
            } finally {
                // A detail line is added only when a message was captured. The report is saved
                // whether doAlloc succeeded or failed.
                if(!CadEmptyUtils.isEmpty(error)) {
                    AllocReportHelper.addCheckDatail(report, null, 0L, error);
                }
                AllocReportHelper.saveReport(report);
            }             
        }
    }
}
