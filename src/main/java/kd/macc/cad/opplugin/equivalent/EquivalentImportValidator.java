/*
 * Provides four static checks over imported rows, driven by the number-keyed org and cost account
 * maps built by the caller, where a null value means no record was found. Each check walks the
 * list with an iterator; when it rejects a row, it removes the row, logs a failure at the row's
 * start index and adds one to the row count. Every check skips rows that are null or empty.
 * validatePeriod also resolves each passing row's period to an id and writes that id into the row.
 * validateMulFactory rejects nothing and only drops the manuorg field.
 */
package kd.macc.cad.opplugin.equivalent;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class EquivalentImportValidator {
    /**
     * A row passes only if it has both numbers, both are found in the maps, the cost account's
     * calorg has the same id as the org, and the org passes checkOrgFunction with code "10".
     * Example: org A loads with id 100 and cost account B has calorg id 200, so the row is removed
     * with the mismatch message.
     */
    public static void validateOrgAndCostAccount(List<ImportBillData> billDataList, ImportLogger logger,
                                                 Map<String, DynamicObject> orgMap, Map<String, DynamicObject> costAccountMap) {
        if (CadEmptyUtils.isEmpty(billDataList) || logger == null) {
            return;
        }
        Iterator<ImportBillData> iterator = billDataList.iterator();
        while (iterator.hasNext()) {
            ImportBillData bill = iterator.next();
            if (bill == null || bill.isEmpty()) {
                continue;
            }
            JSONObject data = bill.getData();
            JSONObject orgJsonObject = data.getJSONObject("org");
            JSONObject costAccountJsonObject = data.getJSONObject("costaccount");
            // Only null is tested here. An empty number gets past this test, but the caller never
            // puts empty numbers into the maps, so the lookup below finds nothing and the row
            // fails the mismatch test.
            if (orgJsonObject == null || costAccountJsonObject == null || orgJsonObject.getString("number") == null || costAccountJsonObject.getString("number") == null) {
                iterator.remove();
                logger.log(bill.getStartIndex(),
                        ResManager.loadKDString("核算组织或者成本账簿不存在或不可用。", "EquivalentImportValidator_0", "macc-cad-opplugin", new Object[0])).fail();
                logger.signTotalRow(1);
                continue;
            }
            String orgNumber = orgJsonObject.getString("number");
            String costAccountNumber = costAccountJsonObject.getString("number");
            DynamicObject org = orgMap.get(orgNumber);
            DynamicObject costAccount = costAccountMap.get(costAccountNumber);
            DynamicObject calOrg = null;
            if (costAccount != null) {
                calOrg = costAccount.getDynamicObject("calorg");
            }
            // getLong returns a primitive long, so != compares the two ids by value.
            if (calOrg == null || org == null || org.getLong("id") != calOrg.getLong("id")) {
                iterator.remove();
                logger.log(bill.getStartIndex(),
                        ResManager.loadKDString("核算组织与成本账簿不对应。", "EquivalentImportValidator_1", "macc-cad-opplugin", new Object[0])).fail();
                logger.signTotalRow(1);
                continue;
            }
            //校验有无核算职能
            if (!OrgUnitServiceHelper.checkOrgFunction(org.getLong("id"), "10")) {
                iterator.remove();
                logger.log(bill.getStartIndex(),
                        String.format(ResManager.loadKDString("填写的核算组织“%s”没有核算职能。", "EquivalentImportValidator_4", "macc-cad-opplugin", new Object[0]), orgNumber)).fail();
                logger.signTotalRow(1);
            }
        }
    }

    /**
     * Returns at once when the user may access every org. Rows whose org is missing or unknown are
     * skipped here rather than rejected, because validateOrgAndCostAccount handles those rows.
     */
    public static void validateAuthenticateOrg(List<ImportBillData> billDataList, ImportLogger logger,
                                               Map<String, DynamicObject> orgMap, HasPermOrgResult permResult) {
        if (CadEmptyUtils.isEmpty(billDataList) || logger == null || permResult == null || orgMap == null) {
            return;
        } else if (permResult.hasAllOrgPerm()) {
            return;
        }
        List<Long> hasPermOrgList = permResult.getHasPermOrgs();
        String message = ResManager.loadKDString("当前用户没有核算组织“%s”的权限。", "EquivalentImportValidator_2", "macc-cad-opplugin", new Object[0]);
        Iterator<ImportBillData> iterator = billDataList.iterator();
        while (iterator.hasNext()) {
            ImportBillData bill = iterator.next();
            if (bill == null || bill.isEmpty()) {
                continue;
            }
            JSONObject data = bill.getData();
            JSONObject orgJsonObject = data.getJSONObject("org");
            if (orgJsonObject == null || orgJsonObject.getString("number") == null) {
                continue;
            }
            String orgNumber = orgJsonObject.getString("number");
            DynamicObject org = orgMap.get(orgNumber);
            if (org == null) {
                continue;
            }
            // The id from getLong is boxed to a Long, and contains matches it against the
            // permitted org ids by equals.
            if (!hasPermOrgList.contains(org.getLong("id"))) {
                iterator.remove();
                logger.log(bill.getStartIndex(), String.format(message, orgNumber)).fail();
                logger.signTotalRow(1);
            }
        }
    }

    /**
     * The lookup works through three batch queries: cost account id to policy (cal_sysctrlentity),
     * policy to period type (cal_bd_calpolicy), and period type plus number to period id
     * (bd_period). Each row then follows that chain with in-memory maps.
     */
    public static void validatePeriod(List<ImportBillData> billDataList, ImportLogger logger,
                                      Map<String, DynamicObject> costAccountMap) {
        if (CadEmptyUtils.isEmpty(billDataList) || logger == null || costAccountMap == null) {
            return;
        }
        //<costaccountNumber, costaccountId>
        Map<String, Long> costAccountNumberIdMap = new HashMap<>(costAccountMap.size());
        // Null values belong to numbers that had no record and are left out, so those rows find no
        // id below and fail.
        for (DynamicObject costAccount : costAccountMap.values()) {
            if (costAccount == null) {
                continue;
            }
            costAccountNumberIdMap.put(costAccount.getString("number"), costAccount.getLong("id"));
        }
        //<costaccount, policy>
        Map<Long, Long> costAccountPolicyMap = new HashMap<>(costAccountMap.size());
        // If one cost account appears in several entries, put keeps the policy of the last one.
        DynamicObjectCollection calSysCtrlCollection = QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount costaccount, entry.calpolicy calpolicy",
                new QFilter("entry.costaccount", "in", costAccountNumberIdMap.values()).toArray());
        for (DynamicObject dynamicObject : calSysCtrlCollection) {
            long costAccount = dynamicObject.getLong("costaccount");
            long calPolicy = dynamicObject.getLong("calpolicy");
            // A zero id counts as unset, so that cost account gets no policy and its rows fail.
            if (costAccount != 0 && calPolicy != 0) {
                costAccountPolicyMap.put(costAccount, calPolicy);
            }
        }
        //期间numberSet
        Set<String> periodNumberSet = new HashSet<>(costAccountMap.size());
        // The period numbers come only from rows still in the list; a row without a period object
        // adds nothing here.
        for (ImportBillData importBillData : billDataList) {
            if (importBillData == null || importBillData.isEmpty()) {
                continue;
            }
            JSONObject periodJsonObject = importBillData.getData().getJSONObject("period");
            if (periodJsonObject != null && periodJsonObject.getString("number") != null) {
                periodNumberSet.add(periodJsonObject.getString("number"));
            }
        }
        Map<Long, Long> policyPeriodTypeMap = new HashMap<>(costAccountPolicyMap.size());
        DynamicObjectCollection calPolicyCollection = QueryServiceHelper.query("cal_bd_calpolicy",
                "id, periodtype", new QFilter("id", "in", costAccountPolicyMap.values()).toArray());
        for (DynamicObject dynamicObject : calPolicyCollection) {
            policyPeriodTypeMap.put(dynamicObject.getLong("id"), dynamicObject.getLong("periodtype"));
        }
        // Periods are limited to the numbers used in this import and to the period types of the
        // policies found. The result is grouped by period type, then by number.
        DynamicObjectCollection periodCollection = QueryServiceHelper.query("bd_period",
                "id, number, periodtype", new QFilter("number", "in", periodNumberSet)
                        .and("periodtype", "in", policyPeriodTypeMap.values()).toArray());
        // Example: period type 5 with period "P01" of id 11 becomes {5: {"P01": 11}}. A row whose
        // policy maps to type 5 and whose period number is "P01" resolves to 11.
        Map<Long, Map<String, Long>> typePeriodMap = new HashMap<>(costAccountPolicyMap.size());
        for (DynamicObject dynamicObject : periodCollection) {
            typePeriodMap.computeIfAbsent(dynamicObject.getLong("periodtype"), k -> new HashMap<>(16)).put(dynamicObject.getString("number"), dynamicObject.getLong("id"));
        }

        String message = ResManager.loadKDString("核算组织“%1$s”与成本账簿“%2$s”未在“启用实际成本核算”设置相应的期间，请检查。",
                "EquivalentImportValidator_3", "macc-cad-opplugin", new Object[0]);
        Iterator<ImportBillData> iterator = billDataList.iterator();
        while (iterator.hasNext()) {
            ImportBillData bill = iterator.next();
            if (bill == null || bill.isEmpty()) {
                continue;
            }
            JSONObject org = bill.getData().getJSONObject("org");
            JSONObject costAccountJsonObject = bill.getData().getJSONObject("costaccount");
            JSONObject periodJsonObject = bill.getData().getJSONObject("period");
            if (org == null || org.getString("number") == null || costAccountJsonObject == null || costAccountJsonObject.getString("number") == null) {
                continue;
            }
            String costAccountNumber = costAccountJsonObject.getString("number");
            Long costAccountId = costAccountNumberIdMap.get(costAccountNumber);
            Long policy = null;
            if (costAccountId != null) {
                policy = costAccountPolicyMap.get(costAccountId);
            }
            Long periodType = null;
            if (policy != null) {
                periodType = policyPeriodTypeMap.get(policy);
            }
            Map<String, Long> periods = null;
            if (periodType != null) {
                periods = typePeriodMap.get(periodType);
            }
            Long periodId = null;
            if (periods != null && !periods.isEmpty()) {
                // A row with no period object takes the first value the HashMap yields for that
                // type, which is not necessarily the lowest number. A period object whose number
                // is null looks up get(null), gets null, and the row fails.
                periodId = periodJsonObject == null ? periods.values().iterator().next() : periods.get(periodJsonObject.getString("number"));
            }
            // A row fails if any link in the chain is missing: cost account number to id, id to
            // policy, policy to period type, period type to periods, the row's period number to its
            // period of that type.
            if (periodId == null) {
                iterator.remove();
                logger.log(bill.getStartIndex(), String.format(message, org.getString("number"), costAccountNumber)).fail();
                logger.signTotalRow(1);
            } else {//替换期间为id
                if (periodJsonObject == null) {
                    //添加期间
                    JSONObject newJson = new JSONObject();
                    // A new period object marks the row to import its period by id.
                    newJson.put("importprop", "id");
                    newJson.put("id", periodId);
                    bill.getData().put("period", newJson);
                } else {//覆盖期间
                    // The three-argument Map.replace changes importprop only when its current
                    // value is "number". The isimport flag is set only in this branch, not when a
                    // period object is added.
                    periodJsonObject.replace("importprop", "number", "id");
                    periodJsonObject.put("id", periodId);
                    bill.getData().put("isimport", Boolean.TRUE);
                }
            }
        }
    }

    /**
     * Never removes a row. For each row whose cost account was found, it asks CostAccountHelper
     * once about that cost account's id. When multi-factory is not enabled, it deletes the row's
     * manuorg field so that field is not imported.
     */
    public static void validateMulFactory(List<ImportBillData> billDataList, ImportLogger logger,
                                          Map<String, DynamicObject> costAccountMap) {
        Iterator<ImportBillData> iterator = billDataList.iterator();
        while (iterator.hasNext()) {
            ImportBillData bill = iterator.next();
            if (bill == null || bill.isEmpty()) {
                continue;
            }
            JSONObject data = bill.getData();
            JSONObject costAccountJsonObject = data.getJSONObject("costaccount");
            if (costAccountJsonObject == null || costAccountJsonObject.getString("number") == null) {
                continue;
            }
            String costAccountNumber = costAccountJsonObject.getString("number");
            DynamicObject costAccount = costAccountMap.get(costAccountNumber);
            // A cost account number with no loaded record leaves the row's manuorg untouched.
            if (costAccount == null) {
                continue;
            }
            if (!CostAccountHelper.isEnableMulFactory(costAccount.getLong("id"))) {
                data.remove("manuorg");
            }
        }
    }
}
