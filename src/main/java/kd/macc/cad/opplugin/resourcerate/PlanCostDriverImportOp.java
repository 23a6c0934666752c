/*
 * Checks each imported plan cost driver row before it is saved and fills in derived header fields.
 * beforeSave walks the batch and runs validateData on every row. Rows that fail are dropped and
 * counted as failed. Rows that pass get their period resolved to an id, a business date and a
 * header quantity summed from the entries. validateData calls the check methods in a fixed order.
 * The later checks reload org, cost account, cost center and plan scheme by number without null
 * checks, because checkUnExistInDB must already have found them.
 */
package kd.macc.cad.opplugin.resourcerate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

// 计划成本动因引入类
public class PlanCostDriverImportOp extends BatchImportPlugin {
    /**
     * Server-side log, used only for exceptions caught in validateData; messages tied to a row go
     * to the ImportLogger.
     */
    private Log log = LogFactory.getLog(PlanCostDriverImportOp.class);

    /**
     * Filters the batch in place, so only rows that pass every check reach the save. It also
     * writes period id, bizdate and qty into each surviving row's data.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // The base plugin runs first, before any rows are removed or changed here.
        super.beforeSave(billdatas, logger);
        // An explicit iterator is used so failed rows can be removed during the loop; removing
        // through the list inside a for-each would throw ConcurrentModificationException.
        Iterator<ImportBillData> iterator = billdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData billData = iterator.next();
            // 转换及验证
            if (!validateData(billData, logger)) {
                // Removing the row keeps it out of the save. validateData only writes messages, so
                // the failed total is raised here, by one for each removed row.
                iterator.remove();
                logger.setFailed(logger.getFailed() + 1);
                continue;
            }
            // 处理时间
            JSONObject data = billData.getData();
            // These casts assume the nodes are JSON objects. Validation has already required org,
            // costaccount and period, so none of them is null at this point.
            JSONObject org = (JSONObject) data.get("org");
            JSONObject costaccount = (JSONObject) data.get("costaccount");
            JSONObject period = (JSONObject) data.get("period");
            // This is Map.replace with three arguments: importprop becomes id only when it
            // currently holds number, and is left alone otherwise. The id written just below is
            // then the value that property names.
            period.replace("importprop", "number", "id");

            // getPeriodId follows the same cost account, policy and period type chain that
            // checkPeriod has just passed, so a validated row resolves to a period here.
            Long periodId = getPeriodId(org, costaccount, period);
            period.put("id", periodId);
            // bizdate takes element 1 of the two-date array the period helper returns for this
            // period id.
            Date[] date = PeriodHelper.getPeriodStartAndEndTime(periodId);
            data.put("bizdate", date[1]);

            // 明细汇总数量
            JSONArray entryEntity = data.getJSONArray("entryentity");
            // The header qty is the sum of the entries' entryqty. For example, entries of 2.5 and
            // 3 give 5.5, and an empty or missing entry list gives zero. A blank entryqty counts
            // as zero.
            BigDecimal total = BigDecimal.ZERO;
            for (int i = 0; entryEntity != null && i < entryEntity.size(); i++) {
                JSONObject jsonObject = entryEntity.getJSONObject(i);
                BigDecimal entryQty = jsonObject.getBigDecimal("entryqty");
                total = entryQty == null ? total : total.add(entryQty);
            }
            // The computed sum always overwrites any qty given in the file's header.
            data.put("qty", total);

        }
    }

    /**
     * Returns true only when every check passes. Some failures stop at once, while others only
     * clear the flag, so one row can collect several messages. Any exception thrown by a check
     * also makes the row fail.
     */
    private boolean validateData(ImportBillData billData, ImportLogger logger) {
        boolean checkFlag = true;
        // The start index is the row reference passed with every message this row logs.
        int index = billData.getStartIndex();
        JSONObject rowData = billData.getData();
        try {
            // 查询数据库非法性
            if (!checkUnExistInDB(index, rowData, logger)) {
                // The existence check has to run first. Every later check loads the same records
                // by number and calls methods on them without testing for null.
                return false;
            }

            // 校验核算组织权限
            if (!checkOrg(index, rowData, logger)) {
                return false;
            }

            // 校验期间是否存在
            if (!checkPeriod(index, rowData, logger)) {
                return false;
            }

            // 核算组织成本账簿关联
            if (!checkOrgCostAccount(index, rowData, logger)) {
                // The failure is recorded, but checking goes on. This lets one pass report both
                // the cost account mismatch and the cost center mismatch for the same row.
                checkFlag = false;
            }
            // 核算组织成本中心关联
            if (!checkOrgCostCenter(index, rowData, logger)) {
                checkFlag = false;
            }

            // 校验生产组织关联
            if (!checkManuOrgCostCenter(index, rowData, logger)) {
                // A broken link between production org and cost center stops the row at once, so
                // the plan scheme check is skipped.
                return false;
            }

            // 计划方案有效性
            if (!checkCostAccountScheme(index, rowData, logger)) {
                // A scheme mismatch or a disabled scheme only clears the flag, because this is the
                // last check anyway.
                checkFlag = false;
            }
        } catch (Exception e) {
            // Any exception ends up here as one generic parse-failure message for the row plus a
            // server log entry. One example is the NullPointerException from a missing "number"
            // key.
            logger.log(index, ResManager.loadKDString("引入失败，数据解析异常。", "PlanCostDriverImportOp_22", "macc-cad-opplugin", new Object[0]));
            log.error("引入失败。数据解析异常", e);
            checkFlag = false;
        }
        return checkFlag;
    }

    // 是否已存在数据库, 能否在数据库中找到对应的数据
    private boolean checkUnExistInDB(int index, JSONObject rowData, ImportLogger logger) {
        // 核算组织不存在
        Map<String, Object> orgMap = (Map<String, Object>) rowData.get("org");
        // toString on a missing number throws a NullPointerException. validateData catches it and
        // reports a parse failure.
        String orgNumber = orgMap.get("number").toString();
        // The org is looked up by number through the cache; null here means no org has that
        // number.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name,fisaccounting", new QFilter[]{new QFilter("number", "=", orgNumber)});
        if (org == null) {
            logger.log(index, String.format(ResManager.loadKDString("核算组织“%s”未找到对应数据。", "PlanCostDriverImportOp_13", "macc-cad-opplugin",
                            new Object[0]),
                    orgNumber));
            return false;
        }

        // 成本账簿不存在
        Map<String, Object> costAccountMap = (Map<String, Object>) rowData.get("costaccount");
        String costAccountNumber = costAccountMap.get("number").toString();
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount", "id,calpolicy.currency", new QFilter[]{new QFilter("number", "=", costAccountNumber)});
        if (costAccount == null) {
            logger.log(index, String.format(ResManager.loadKDString("成本账簿“%s”未找到对应数据。", "PlanCostDriverImportOp_14", "macc-cad-opplugin",
                            new Object[0]),
                    costAccountNumber));
            return false;
        }

        // The multi-factory setting of the accounting org decides whether manuorg is required or
        // forbidden. If the setting is on, the row must name a production org that exists; if it
        // is off, the row must leave manuorg empty.
        Boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        if (orgEnableMultiFactory) {
            // 如果生产组织数据为空
            if (rowData.get("manuorg") == null) {
                logger.log(index, ResManager.loadKDString("生产组织编码未填入", "PlanCostDriverImportOp_4", "macc-cad-opplugin",
                        new Object[0]));
                return false;
            }
            Map<String, Object> manuOrgMap = (Map<String, Object>) rowData.get("manuorg");
            String manuOrgNumber = manuOrgMap.get("number").toString();
            // The production org is looked up among the same org records as the accounting org, by
            // its own number.
            DynamicObject manuOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name", new QFilter[]{new QFilter("number", "=", manuOrgNumber)});
            if (manuOrg == null) {
                logger.log(index, String.format(ResManager.loadKDString("生产组织“%s”未找到对应数据。", "PlanCostDriverImportOp_15", "macc-cad-opplugin",
                                new Object[0]),
                        manuOrgNumber));
                return false;
            }
        } else {
            // 生产组织数据不为空
            if (rowData.get("manuorg") != null) {
                String tip = String.format(ResManager.loadKDString("核算组织“%s”未开启多工厂，请不要填写生产组织。", "PlanCostDriverImportOp_5", "macc-cad-opplugin",
                                new Object[0]),
                        org.getString("name"));
                logger.log(index, tip);
                return false;
            }
        }

        // 成本中心不存在
        Map<String, Object> costCenterMap = (Map<String, Object>) rowData.get("costcenter");
        String costCenterNumber = costCenterMap.get("number").toString();
        DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter", "id,number,name", new QFilter[]{new QFilter("number", "=", costCenterNumber)});
        if (costCenter == null) {
            logger.log(index, String.format(ResManager.loadKDString("成本中心“%s”未找到对应数据。", "PlanCostDriverImportOp_16", "macc-cad-opplugin",
                            new Object[0]),
                    costCenterNumber));
            return false;
        }

        // 计划方案不存在
        Map<String, Object> planSchemeMap = (Map<String, Object>) rowData.get("planscheme");
        String planSchemeNumber = planSchemeMap.get("number").toString();
        DynamicObject planScheme = BusinessDataServiceHelper.loadSingleFromCache("cad_planscheme", "id,number,name", new QFilter[]{new QFilter("number", "=", planSchemeNumber)});
        if (planScheme == null) {
            logger.log(index, String.format(ResManager.loadKDString("计划方案“%s”未找到对应数据。", "PlanCostDriverImportOp_17", "macc-cad-opplugin",
                            new Object[0]),
                    planSchemeNumber));
            return false;
        }
        // Reached only when org, cost account, cost center and plan scheme all exist and manuorg
        // agrees with the multi-factory setting.
        return true;
    }

    // 核算组织是否有权限
    private boolean checkOrg(int index, JSONObject rowData, ImportLogger logger) {
        Map<String, Object> orgMap = (Map<String, Object>) rowData.get("org");
        String orgNumber = orgMap.get("number").toString();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name,fisaccounting", new QFilter[]{new QFilter("number", "=", orgNumber)});
        // The org is not null-checked here; checkUnExistInDB has already found it.
        Long orgId = org.getLong("id");


        // Gets the ids of the accounting orgs the current user may use for this form under "sca".
        List<Long> acctOrgs = OrgHelper.getHasPermAccountOrgIds("cad_plancostdriver", "sca");
        // An empty permission list and a list without this org id both produce the same message
        // naming the org.
        if (CadEmptyUtils.isEmpty(acctOrgs)) {
            logger.log(index, String.format(ResManager.loadKDString("当前账户没有核算组织“%s”权限",
                    "PlanCostDriverImportOp_7", "macc-cad-opplugin", new Object[0]), org.getString("name")));
            return false;
        }
        if (!acctOrgs.contains(orgId)) {
            logger.log(index, String.format(ResManager.loadKDString("当前账户没有核算组织“%s”权限",
                    "PlanCostDriverImportOp_7", "macc-cad-opplugin", new Object[0]), org.getString("name")));
            return false;
        }

        return true;
    }

    // 校验生产组织是否关联了该成本中心
    private boolean checkManuOrgCostCenter(int index, JSONObject rowData, ImportLogger logger) {
        Map<String, Object> orgMap = (Map<String, Object>) rowData.get("org");
        String orgNumber = orgMap.get("number").toString();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name", new QFilter[]{new QFilter("number", "=", orgNumber)});

        // This check only acts when manuorg is filled and the org has multi-factory on. In every
        // other case it returns true, since checkUnExistInDB has already rejected the invalid
        // combinations.
        Boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        if (rowData.get("manuorg") != null) {
            if (orgEnableMultiFactory) {
                Map<String, Object> manuOrgMap = (Map<String, Object>) rowData.get("manuorg");
                String manuOrgNumber = manuOrgMap.get("number").toString();
                DynamicObject manuOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name", new QFilter[]{new QFilter("number", "=", manuOrgNumber)});

                Map<String, Object> costCenterMap = (Map<String, Object>) rowData.get("costcenter");
                String costCenterNumber = costCenterMap.get("number").toString();
                DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter", "id,number,name", new QFilter[]{new QFilter("number", "=", costCenterNumber)});

                // 如果生产组织数据不为空
                if (manuOrg != null) {
                    List<Long> manuOrgList = new ArrayList<Long>(10);
                    manuOrgList.add(manuOrg.getLong("id"));
                    // Gets the cost center ids linked to this production org under the accounting
                    // org. For example, if the set is {11, 12} and the row's cost center id is 13,
                    // the row is rejected.
                    Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(org.getLong("id"), manuOrgList, "sca");
                    if (CadEmptyUtils.isEmpty(centerIds)) {
                        String tip = String.format(ResManager.loadKDString("成本中心“%1$s”和生产组织“%2$s”不存在对应关系。", "PlanCostDriverImportOp_6", "macc-cad-opplugin",
                                        new Object[0]),
                                costCenter.getString("name"),
                                manuOrg.getString("name"));
                        logger.log(index, tip);
                        return false;
                    } else {
                        // The cost center must be one of the linked centers. An empty set fails
                        // above with the same message.
                        if (!centerIds.contains(costCenter.getLong("id"))) {
                            String tip = String.format(ResManager.loadKDString("成本中心“%1$s”和生产组织“%2$s”不存在对应关系。", "PlanCostDriverImportOp_6", "macc-cad-opplugin",
                                            new Object[0]),
                                    costCenter.getString("name"),
                                    manuOrg.getString("name"));
                            logger.log(index, tip);
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    // 校验生产组织是否存在
    private boolean checkManuOrg(int index, JSONObject rowData, ImportLogger logger) {
        Map<String, Object> orgMap = (Map<String, Object>) rowData.get("org");
        String orgNumber = orgMap.get("number").toString();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name", new QFilter[]{new QFilter("number", "=", orgNumber)});

        // 根据是否开启多工厂判断生产组织是否必填
        Boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        if (orgEnableMultiFactory) {
            if (rowData.get("manuorg") == null) {
                logger.log(index, ResManager.loadKDString("生产组织编码未填入", "PlanCostDriverImportOp_4", "macc-cad-opplugin",
                        new Object[0]));
                return false;
            }
        } else {
            // 未开启多工厂，则生产组织数据必须为空
            if (rowData.get("manuorg") != null) {
                String tip = String.format(ResManager.loadKDString("核算组织“%s”未开启多工厂，请不要填写生产组织。", "PlanCostDriverImportOp_5", "macc-cad-opplugin",
                                new Object[0]),
                        org.getString("name"));
                logger.log(index, tip);
                return false;
            }
        }
        return true;
    }

    // 校验核算组织是否存在该成本账簿
    private boolean checkOrgCostAccount(int index, JSONObject rowData, ImportLogger logger) {
        Map<String, Object> orgMap = (Map<String, Object>) rowData.get("org");
        String orgNumber = orgMap.get("number").toString();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name", new QFilter[]{new QFilter("number", "=", orgNumber)});

        Map<String, Object> costAccountMap = (Map<String, Object>) rowData.get("costaccount");
        String costAccountNumber = costAccountMap.get("number").toString();
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount", "id,calpolicy.currency", new QFilter[]{new QFilter("number", "=", costAccountNumber)});
        // The cost account is not null-checked; its existence was confirmed earlier.
        Long costAccountId = costAccount.getLong("id");

        // Gets the ids of the cost accounts this org uses under "sca". The row's cost account must
        // be among them.
        List<Long> costAccountIds = CostAccountHelper.getOrgUseStdCostAccount(org.getLong("id"), "sca");
        if (CadEmptyUtils.isEmpty(costAccountIds)) {
            // Both messages name the org by its number rather than its name.
            logger.log(index, String.format(ResManager.loadKDString("核算组织“%s”未找到成本账簿。",
                    "PlanCostDriverImportOp_8", "macc-cad-opplugin", new Object[0]), org.getString("number")));
            return false;
        }
        if (!costAccountIds.contains(costAccountId)) {
            logger.log(index, String.format(ResManager.loadKDString("核算组织“%1$s”与成本账簿“%2$s”不存在关联关系。",
                    "PlanCostDriverImportOp_9", "macc-cad-opplugin", new Object[0]), org.getString("number"), costAccountNumber));
            return false;
        }
        return true;
    }

    // 校验核算组织和成本中心是否关联
    private boolean checkOrgCostCenter(int index, JSONObject rowData, ImportLogger logger) {
        Map<String, Object> orgMap = (Map<String, Object>) rowData.get("org");
        String orgNumber = orgMap.get("number").toString();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name", new QFilter[]{new QFilter("number", "=", orgNumber)});

        Map<String, Object> costCenterMap = (Map<String, Object>) rowData.get("costcenter");
        String costCenterNumber = costCenterMap.get("number").toString();
        // The cost center is loaded without a field list, so its accountorg reference can be read
        // below.
        DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter", new QFilter[]{new QFilter("number", "=", costCenterNumber)});

        // A cost center with no accounting org is treated as not linked to the row's org.
        DynamicObject accountOrg = costCenter.getDynamicObject("accountorg");
        if (accountOrg == null) {
            logger.log(index, String.format(ResManager.loadKDString("成本中心“%1$s”与核算组织“%2$s”不存在关联关系。",
                    "PlanCostDriverImportOp_10", "macc-cad-opplugin", new Object[0]), costCenterNumber, org.getString("number")));
            return false;
        } else {
            if (org != null) {
                // The cost center's accounting org must have the same id as the row's org.
                if (accountOrg.getLong("id") != org.getLong("id")) {
                    logger.log(index, String.format(ResManager.loadKDString("成本中心“%1$s”与核算组织“%2$s”不存在关联关系。",
                            "PlanCostDriverImportOp_10", "macc-cad-opplugin", new Object[0]), costCenterNumber, org.getString("number")));
                    return false;
                }
            }
        }

        return true;
    }

    // 校验计划方案中的成本账簿是否与数据中的成本账簿一致
    private boolean checkCostAccountScheme(int index, JSONObject rowData, ImportLogger logger) {
        Map<String, Object> costAccountMap = (Map<String, Object>) rowData.get("costaccount");
        String costAccountNumber = costAccountMap.get("number").toString();

        Map<String, Object> schemeMap = (Map<String, Object>) rowData.get("planscheme");
        String schemeNumber = schemeMap.get("number").toString();
        // The field list includes costaccount and enable so both can be read below.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache("cad_planscheme", "id,number,name,costaccount,enable", new QFilter[]{new QFilter("number", "=", schemeNumber)});

        // 方案成本账簿与数据中成本账簿是否是同一个
        if (!costAccountNumber.equals(scheme.getString("costaccount.number"))) {
            logger.log(index, String.format(ResManager.loadKDString("计划方案“%1$s”与成本账簿“%2$s”不匹配。",
                    "PlanCostDriverImportOp_12", "macc-cad-opplugin", new Object[0]), schemeNumber, costAccountNumber));
            return false;
        }

        // 计划方案是否有效
        if (!scheme.getBoolean("enable")) {
            logger.log(index, String.format(ResManager.loadKDString("计划方案“%1$s”已禁用。",
                    "PlanCostDriverImportOp_21", "macc-cad-opplugin", new Object[0]), schemeNumber));
            return false;
        }

        return true;
    }

    // 校验期间是否存在
    private boolean checkPeriod(int index, JSONObject rowData, ImportLogger logger) {
        // 期间编码未填入
        if (rowData.get("period") == null) {
            logger.log(index, ResManager.loadKDString("核算期间编码未填入", "PlanCostDriverImportOp_1", "macc-cad-opplugin",
                    new Object[0]));
            return false;
        } else {
            // 期间不存在
            Map<String, Object> periodMap = (Map<String, Object>) rowData.get("period");
            String periodNumber = periodMap.get("number").toString();

            Map<String, Object> costAccountMap = (Map<String, Object>) rowData.get("costaccount");
            String costAccountNumber = costAccountMap.get("number").toString();
            // The chain goes from cost account to its calculation policy to that policy's period
            // type. Neither step is null-checked, because the cost account was found earlier.
            DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount", "id,calpolicy", new QFilter[]{new QFilter("number", "=", costAccountNumber)});

            DynamicObject calpolicy = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_calpolicy", "id,periodtype",
                    new QFilter[]{new QFilter("id", "=", costAccount.getLong("calpolicy.id"))});

            // The period number must exist within the cost account's period type. The same number
            // under another period type does not pass.
            QFilter qFilter = new QFilter("periodtype", "=", calpolicy.getLong("periodtype.id"));
            qFilter.and("number", "=", periodMap.get("number"));

            DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "id", qFilter.toArray());
            if (period == null) {
                logger.log(index, String.format(ResManager.loadKDString("核算期间“%s”未找到对应数据。",
                        "PlanCostDriverImportOp_2", "macc-cad-opplugin", new Object[0]), periodNumber));
                return false;
            }
        }
        return true;
    }

    // 按成本账簿的核算政策期间类型和期间编码查找期间ID，找不到时返回null
    protected Long getPeriodId(JSONObject org, JSONObject costaccount, JSONObject period) {
        // Returns null for a missing org, cost account or period node, and also when any lookup in
        // the chain finds nothing. It never throws for those cases.
        if (org == null) {
            return null;
        }
        if (costaccount == null) {
            return null;
        }
        if (period == null) {
            return null;
        }

        // The cost account is found by the number taken from the row's JSON node.
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount", "id,calpolicy",
                new QFilter[]{new QFilter("number", "=", costaccount.get("number"))});
        if (costAccount == null) {
            return null;
        }

        DynamicObject calpolicy = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_calpolicy", "id,periodtype",
                new QFilter[]{new QFilter("id", "=", costAccount.getLong("calpolicy.id"))});
        if (calpolicy == null) {
            return null;
        }

        // The period is matched by the policy's period type together with the period number, as in
        // checkPeriod.
        QFilter qFilter = new QFilter("periodtype", "=", calpolicy.getLong("periodtype.id"));
        qFilter.and("number", "=", period.get("number"));

        DynamicObject result = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "id", qFilter.toArray());
        if (result == null) {
            return null;
        }
        return result.getLong("id");
    }

}
