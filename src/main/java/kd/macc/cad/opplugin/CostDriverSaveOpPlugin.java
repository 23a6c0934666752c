/*
 * Save operation plugin for cost drivers. It preloads the fields that it and its validators read
 * and registers the save and allocation-class validators. At transaction start it replaces cost
 * driver numbers in each formula with driver ids. When the operation is audit, it stamps the
 * auditor and audit date at transaction end and saves again.
 */
package kd.macc.cad.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 成本动因保存插件
 */
public class CostDriverSaveOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 预加载所需字段
        List<String> fieldKeys = e.getFieldKeys();
        // These fields are requested so they are loaded onto the entities that the validators and
        // the transaction steps read.
        fieldKeys.add("iscomplexcd");
        fieldKeys.add("isrelatedwork");
        fieldKeys.add("islinkresource");
        fieldKeys.add("allocclass");
        fieldKeys.add("formula");
        fieldKeys.add("number");
        fieldKeys.add("workactivity");
        fieldKeys.add("auditor");
        fieldKeys.add("auditdate");
        fieldKeys.add("createorg");
        fieldKeys.add("processsettings");
        fieldKeys.add("appnum");
    }

    /**
     * 添加保存校验器
     * @param e addValidatorsEventArgs.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new CostDriverSaveValidator());
        e.getValidators().add(new CostDriverAllocClassCheckValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject data : dataEntities) {
            String formula = data.getString("formula");
            if (StringUtils.isNotEmpty(formula)) {
                // 将公式中的编码换成 id
                formula = changeFormulaNumberToFid(formula);
                data.set("formula", formula);
            }
        }
    }

    /**
     * Each variable extracted from the formula is looked up as a cad_costdriver number, in one
     * query. A variable that names no driver stays as it is.
     */
    private String changeFormulaNumberToFid(String formula) {
        List<String> numbers = getNumbers(formula);
        QFilter numberFilter = new QFilter("number","in",numbers);
        DynamicObjectCollection costDriverCollection = QueryServiceHelper.query("cad_costdriver", "id,number", new QFilter[]{numberFilter});
        Map<String, String> driverNumFidMap = new HashMap<>();
        for (DynamicObject driver : costDriverCollection) {
            driverNumFidMap.put(driver.getString("number"), driver.getString("id"));
        }
        for (String number : numbers) {
            // The lookarounds match a number only when no word character or dot touches it. For
            // example, with A1→1001 and A10→1002, "A1+A10" first becomes "1001+A10" and then
            // "1001+1002", leaving A10 untouched by the A1 pass.
            formula = formula.replaceAll("(?<![\\w.])" + Pattern.quote(number) + "(?![\\w.])", driverNumFidMap.getOrDefault(number, number));
        }

        return formula;
    }

    /**
     * 审核操作后，记录审核人和审核时间
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // 审核操作后，填充filldata,记录审核人、时间等信息
        if ("audit".equals(e.getOperationKey())) {
            for (DynamicObject data : dataEntities) {
                // The current user id goes into both auditor and auditor_id.
                data.set("auditor", RequestContext.get().getUserId());
                data.set("auditor_id", RequestContext.get().getUserId());
                data.set("auditdate", TimeServiceHelper.now());
            }
            // This runs after the operation's own save, so the stamped values must be saved
            // separately.
            SaveServiceHelper.save(dataEntities);
        }
    }

    /**
     * Returns an empty list for an empty formula; otherwise it returns the variable names as
     * FormulaEngine extracts them.
     */
    private List<String> getNumbers(String formula) {
        List<String> list = new ArrayList<>();
        if (!StringUtils.isEmpty(formula)) {
            String[] numbers = FormulaEngine.extractVariables(formula);
            return Arrays.asList(numbers);
        }
        return list;
    }
}
