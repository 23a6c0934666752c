/*
 * Validates each row of a plan fee bill batch import before saving, and removes rows that fail
 * while counting them as failed in the import logger. beforeSave walks the batch and calls
 * validateData. That method chains checks on existence, permission, period and consistency for the
 * org, cost account, manufacturing org, cost center and plan scheme, each looked up by number.
 * Each failed check writes a message against the row's start index. For rows that pass, the period
 * reference is switched from number to id, the id is resolved through the cost account's
 * calculation policy period type, and bizdate is set to the period's end time. The checks share no
 * loaded objects: each one reads the records it needs again through the cache.
 */
package kd.macc.cad.opplugin.resourcerate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Hooks into the batch import save step; apart from the error log it keeps no state between rows
 * or batches.
 */
public class PlanFeeBillImportOp extends BatchImportPlugin {

    /**
     * Used only for the stack trace when a row's checks throw; messages shown for a row go to the
     * ImportLogger instead.
     */
    private Log log = LogFactory.getLog(PlanFeeBillImportOp.class);

    /**
     * 预处理数据.
     *
     * @param billdatas 入参
     * @param logger 校验日志
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {

        // The parent's pre-save work runs first, so the loop below sees whatever rows the
        // superclass leaves in the list.
        super.beforeSave(billdatas,logger);

        // An explicit iterator is used so failing rows can be removed from billdatas in place;
        // removing through the list inside a for-each loop would throw
        // ConcurrentModificationException.
        Iterator<ImportBillData> iterator = billdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData billData = iterator.next();
            if (!validateData(billData, logger)) {
                iterator.remove();
                // The validators only write messages, so the failed count grows here, by one for
                // each dropped row.
                logger.setFailed(logger.getFailed() + 1);
                continue;
            }
            JSONObject data = billData.getData();
            JSONObject org = (JSONObject) data.get("org");
            JSONObject costaccount = (JSONObject) data.get("costaccount");
            JSONObject period = (JSONObject) data.get("period");
            // Map.replace with three arguments changes importprop to "id" only when it currently
            // holds "number"; the id written two lines below is the value then carried for the
            // period.
            period.replace("importprop", "number", "id");
            // Follows the same cost account, calculation policy and period type chain that
            // checkPeriod used, so a validated row resolves to the period it was checked against.
            Long periodId = getPeriodId(org, costaccount, period);
            period.put("id", periodId);
            Date[] date = PeriodHelper.getPeriodStartAndEndTime(periodId);
            // Index 1 of the returned pair is the period's end, so each surviving row's business
            // date is the end of its accounting period.
            data.put("bizdate", date[1]);
        }
    }

    /**
     * 校验数据
     */
    private boolean validateData(ImportBillData billData, ImportLogger logger) {
        // Checks fall into two kinds. Existence, permission, period and manufacturing-org checks
        // return false at once. The cost account, cost center and scheme checks only clear this
        // flag and let later checks run, so one row can log several messages.
        boolean checkFlag = true;
        int index = billData.getStartIndex();
        JSONObject rowData = billData.getData();
        try {
            // Must run first: the later checks call getLong on loaded records without null tests
            // and depend on this step having found the org, cost account, cost center and plan
            // scheme.
            if (!checkUnExistInDB(index, rowData, logger)) {
                return false;
            }
            if (!checkOrg(index, rowData, logger)) {
                return false;
            }
            // Relies on the cost account already being found, since checkPeriod reads its
            // calculation policy without a null test.
            if (!checkPeriod(index, rowData, logger)) {
                return false;
            }
            if (!checkOrgCostAccount(index, rowData, logger)) {
                checkFlag = false;
            }

            if (!checkOrgCostCenter(index, rowData, logger)) {
                checkFlag = false;
            }
            if (!checkManuOrgCostCenter(index, rowData, logger)) {
                return false;
            }

            if (!checkCostAccountScheme(index, rowData, logger)) {
                checkFlag = false;
            }
        } catch (Exception e) {
            logger.log(index, ResManager.loadKDString("引入失败，数据解析异常。", "PlanFeeBillImportOp_22", "macc-cad-opplugin"));
            this.log.error("引入失败。数据解析异常", e);
            checkFlag = false;
        }
        return checkFlag;
    }

    /**
     * 检查核算组织、成本账簿、生产组织、成本中心、计划方案是否在系统不存在
     */
    private boolean checkUnExistInDB(int index, JSONObject rowData, ImportLogger logger) {

        //核算组织
        Map<String, Object> orgMap = (Map<String, Object>) rowData.get("org");
        // If the "org" cell is missing, orgMap is null and this line throws; the catch in
        // validateData reports it as a parse failure.
        String orgNumber = orgMap.get("number").toString();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name,fisaccounting",
                new QFilter[]{new QFilter("number", QCP.equals, orgNumber)});
        if (org == null) {
            logger.log(index, String.format(ResManager.loadKDString("核算组织“%s”未找到对应数据。", "PlanFeeBillImportOp_13", "macc-cad-opplugin"), orgNumber));
            return false;
        }

        //成本账簿
        Map<String, Object> costAccountMap = (Map<String, Object>) rowData.get("costaccount");
        String costAccountNumber = costAccountMap.get("number").toString();
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount",
                "id,calpolicy.currency",
                new QFilter[]{new QFilter("number", QCP.equals, costAccountNumber)});
        if (costAccount == null) {
            logger.log(index, String.format(ResManager.loadKDString("成本账簿“%s”未找到对应数据。", "PlanFeeBillImportOp_14", "macc-cad-opplugin"), costAccountNumber));
            return false;
        }

        //生产组织
        Boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        if (orgEnableMultiFactory) {
            if (rowData.get("manuorg") == null) {
                logger.log(index, ResManager.loadKDString("生产组织编码未填入", "PlanFeeBillImportOp_4", "macc-cad-opplugin"));
                return false;
            }
            Map<String, Object> manuOrgMap = (Map<String, Object>) rowData.get("manuorg");
            String manuOrgNumber = manuOrgMap.get("number").toString();
            DynamicObject manuOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name",
                    new QFilter[]{new QFilter("number", QCP.equals, manuOrgNumber)});
            if (manuOrg == null) {
                logger.log(index, String.format(ResManager.loadKDString("生产组织“%s”未找到对应数据。", "PlanFeeBillImportOp_15", "macc-cad-opplugin"), manuOrgNumber));
                return false;
            }
        } else {
            if (rowData.get("manuorg") != null) {
                String tip = String.format(ResManager.loadKDString("核算组织“%s”未开启多工厂，请不要填写生产组织。", "PlanFeeBillImportOp_5", "macc-cad-opplugin"),
                        org.getString("name"));
                logger.log(index, tip);
                return false;
            }
        }

        //成本中心
        Map<String, Object> costCenterMap = (Map<String, Object>) rowData.get("costcenter");
        String costCenterNumber = costCenterMap.get("number").toString();
        DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter", "id,number,name",
                new QFilter[]{new QFilter("number", QCP.equals, costCenterNumber)});
        if (costCenter == null) {
            logger.log(index, String.format(ResManager.loadKDString("成本中心“%s”未找到对应数据。", "PlanFeeBillImportOp_16", "macc-cad-opplugin"), costCenterNumber));
            return false;
        }

        //计划方案
        Map<String, Object> planSchemeMap = (Map<String, Object>) rowData.get("planscheme");
        String planSchemeNumber = planSchemeMap.get("number").toString();
        DynamicObject planScheme = BusinessDataServiceHelper.loadSingleFromCache("cad_planscheme", "id,number,name",
                new QFilter[]{new QFilter("number", QCP.equals, planSchemeNumber)});
        if (planScheme == null) {
            logger.log(index, String.format(ResManager.loadKDString("计划方案“%s”未找到对应数据。", "PlanFeeBillImportOp_17", "macc-cad-opplugin"), planSchemeNumber));
            return false;
        }

        return true;
    }

    /**
     * 核算组织是否有权限
     */
    private boolean checkOrg(int index, JSONObject rowData, ImportLogger logger) {
        // 查询核算组织
        Map<String, Object> orgMap = (Map<String, Object>) rowData.get("org");
        String orgNumber = orgMap.get("number").toString();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name,fisaccounting",
                new QFilter[]{new QFilter("number", QCP.equals, orgNumber)});
        // No null test is needed here because checkUnExistInDB has already confirmed that this org
        // number exists.
        Long orgId = org.getLong("id");

        //查询组织有权限
        List<Long> acctOrgs = OrgHelper.getHasPermAccountOrgIds("cad_planfeebill", "sca");
        if (CadEmptyUtils.isEmpty(acctOrgs)) {
            logger.log(index, String.format(ResManager.loadKDString("当前账户没有核算组织“%s”权限。", "PlanFeeBillImportOp_7", "macc-cad-opplugin"),
                    org.getString("name")));
            return false;
        }
        if (!acctOrgs.contains(orgId)) {
            logger.log(index, String.format(ResManager.loadKDString("当前账户没有核算组织“%s”权限。", "PlanFeeBillImportOp_7", "macc-cad-opplugin"),
                    org.getString("name")));
            return false;
        }
        return true;
    }

    /**
     * 核算组织与成本账簿是否匹配
     */
    private boolean checkOrgCostAccount(int index, JSONObject rowData, ImportLogger logger) {
        //查询核算组织
        Map<String, Object> orgMap = (Map<String, Object>) rowData.get("org");
        String orgNumber = orgMap.get("number").toString();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name",
                new QFilter[]{new QFilter("number", QCP.equals, orgNumber)});

        //查询成本账簿
        Map<String, Object> costAccountMap = (Map<String, Object>) rowData.get("costaccount");
        String costAccountNumber = costAccountMap.get("number").toString();
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount",
                "id,calpolicy.currency",
                new QFilter[]{new QFilter("number", QCP.equals, costAccountNumber)});
        Long costAccountId = costAccount.getLong("id");

        //查询核算组织使用标准成本账簿
        List<Long> costAccountIds = CostAccountHelper.getOrgUseStdCostAccount(org.getLong("id"), "sca");
        if (CadEmptyUtils.isEmpty(costAccountIds)) {
            logger.log(index, String.format(ResManager.loadKDString("核算组织“%s”未找到成本账簿。", "PlanFeeBillImportOp_8", "macc-cad-opplugin"),
                    org.getString("number")));
            return false;
        }
        if (!costAccountIds.contains(costAccountId)) {
            logger.log(index, String.format(ResManager.loadKDString("核算组织“%1$s”与成本账簿“%2$s”不存在关联关系。", "PlanFeeBillImportOp_9", "macc-cad-opplugin"),
                    org.getString("number"), costAccountNumber));
            return false;
        }

        return true;
    }

    /**
     * 核算组织与成本中心是否匹配
     */
    private boolean checkOrgCostCenter(int index, JSONObject rowData, ImportLogger logger) {
        //查询核算组织
        Map<String, Object> orgMap = (Map<String, Object>) rowData.get("org");
        String orgNumber = orgMap.get("number").toString();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name",
                new QFilter[]{new QFilter("number", QCP.equals, orgNumber)});

        //成本中心
        Map<String, Object> costCenterMap = (Map<String, Object>) rowData.get("costcenter");
        String costCenterNumber = costCenterMap.get("number").toString();
        // This overload passes no field list, and the record is then read for accountorg and
        // orgduty.number, which the field lists of the other lookups do not include.
        DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter",
                new QFilter[]{new QFilter("number", QCP.equals, costCenterNumber)});

        // 成本中心核算组织不存在
        DynamicObject accountOrg = costCenter.getDynamicObject("accountorg");
        if (accountOrg == null) {
            logger.log(index, String.format(ResManager.loadKDString("成本中心“%1$s”与核算组织“%2$s”不存在关联关系。", "PlanFeeBillImportOp_10", "macc-cad-opplugin"),
                    costCenterNumber, org.getString("number")));
            return false;
        }

        //核算组织、成本中心核算组织不匹配
        if (org != null && accountOrg.getLong("id") != org.getLong("id")) {
            logger.log(index, String.format(ResManager.loadKDString("成本中心“%1$s”与核算组织“%2$s”不存在关联关系。", "PlanFeeBillImportOp_10", "macc-cad-opplugin"),
                    costCenterNumber, org.getString("number")));
            return false;
        }

        // A null allocmold makes the String switch throw, which validateData reports as a parse
        // failure. Any other unknown code leaves the duty list empty and the type name blank, so
        // the check below always fails.
        String allocMold = (String) rowData.get("allocmold");
        String allocMoldName = "";
        //按分配类型确定成本中心允许的职能类型
        List<String> orgDutyNumbers = new ArrayList<>(10);
        // Maps allocation type to the duty numbers the cost center may have: A allows 1, 2, 3 or
        // 6; B allows only 5; C allows only 4. For example, type "B" with a cost center of duty
        // "4" is rejected.
        switch (allocMold) {
            //非生产
            case "A" :
                allocMoldName = ResManager.loadKDString("非生产分配", "PlanFeeBillImportOp_18", "macc-cad-opplugin");
                orgDutyNumbers = Arrays.asList("1", "2", "3", "6");
                break;
            case "B" :
                allocMoldName = ResManager.loadKDString("辅助生产分配", "PlanFeeBillImportOp_19", "macc-cad-opplugin");
                orgDutyNumbers = Collections.singletonList("5");
                break;
            case "C" :
                allocMoldName = ResManager.loadKDString("基本生产分配", "PlanFeeBillImportOp_20",
                        "macc-cad-opplugin");
                orgDutyNumbers = Collections.singletonList("4");
                break;
            default:
                break;
        }

        //成本中心与分配对象不匹配
        if (!orgDutyNumbers.contains(costCenter.getString("orgduty.number"))) {
            logger.log(index, String.format(ResManager.loadKDString("成本中心“%1$s”与分配类型“%2$s”不匹配。", "PlanFeeBillImportOp_11", "macc-cad-opplugin"),
                    costCenterNumber, allocMoldName));
            return false;
        }
        return true;
    }

    /**
     * 生产组织与成本中心是否匹配
     */
    private boolean checkManuOrgCostCenter(int index, JSONObject rowData, ImportLogger logger) {
        //查询核算组织
        Map<String, Object> orgMap = (Map<String, Object>) rowData.get("org");
        String orgNumber = orgMap.get("number").toString();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name",
                new QFilter[]{new QFilter("number", QCP.equals, orgNumber)});

        //查询核算组织是否启用多工厂
        Boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));

        //查询生产组织
        if (rowData.get("manuorg") != null && orgEnableMultiFactory) {
            Map<String, Object> manuOrgMap = (Map<String, Object>) rowData.get("manuorg");
            String manuOrgNumber = manuOrgMap.get("number").toString();
            DynamicObject manuOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name",
                    new QFilter[]{new QFilter("number", QCP.equals, manuOrgNumber)});

            //查询成本中心
            Map<String, Object> costCenterMap = (Map<String, Object>) rowData.get("costcenter");
            String costCenterNumber = costCenterMap.get("number").toString();
            DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter", "id,number,name",
                    new QFilter[]{new QFilter("number", QCP.equals, costCenterNumber)});

            //查询生产组织及成本中心对应关系是否存在
            if (manuOrg != null) {
                List<Long> manuOrgList = new ArrayList<>(10);
                manuOrgList.add(manuOrg.getLong("id"));

                // Gets the cost centers linked to this manufacturing org within the accounting
                // org. For example, if the returned set is {501, 502} and the row's cost center id
                // is 503, the row is rejected with the correspondence message.
                Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(org.getLong("id"), manuOrgList, "sca");
                if (CadEmptyUtils.isEmpty(centerIds)) {
                    String tip = String.format(ResManager.loadKDString("成本中心“%1$s”和生产组织“%2$s”不存在对应关系。", "PlanFeeBillImportOp_6", "macc-cad-opplugin"),
                            costCenter.getString("name"), manuOrg.getString("name"));
                    logger.log(index, tip);
                    return false;
                }
                if (!centerIds.contains(costCenter.getLong("id"))) {
                    String tip = String.format(ResManager.loadKDString("成本中心“%1$s”和生产组织“%2$s”不存在对应关系。", "PlanFeeBillImportOp_6", "macc-cad-opplugin"),
                            costCenter.getString("name"), manuOrg.getString("name"));
                    logger.log(index, tip);
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * 计划方案与成本账簿是否匹配
     */
    private boolean checkCostAccountScheme(int index, JSONObject rowData, ImportLogger logger) {
        //查询成本账簿
        Map<String, Object> costAccountMap = (Map<String, Object>) rowData.get("costaccount");
        String costAccountNumber = costAccountMap.get("number").toString();

        //查询计划方案
        Map<String, Object> schemeMap = (Map<String, Object>) rowData.get("planscheme");
        String schemeNumber = schemeMap.get("number").toString();
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache("cad_planscheme",
                "id,number,name,costaccount,enable",
                new QFilter[]{new QFilter("number", QCP.equals, schemeNumber)});

        //匹配结果
        if (!costAccountNumber.equals(scheme.getString("costaccount.number"))) {
            logger.log(index, String.format(ResManager.loadKDString("计划方案“%1$s”与成本账簿“%2$s”不匹配。", "PlanFeeBillImportOp_12", "macc-cad-opplugin"),
                    schemeNumber, costAccountNumber));
            return false;
        }
        //方案已禁用
        if (!scheme.getBoolean("enable")) {
            logger.log(index, String.format(ResManager.loadKDString("计划方案“%1$s”已禁用。", "PlanFeeBillImportOp_21", "macc-cad-opplugin"),
                    schemeNumber));
            return false;
        }
        return true;
    }

    /**
     * 核算期间和成本账簿是否对应期间类型
     */
    private boolean checkPeriod(int index, JSONObject rowData, ImportLogger logger) {
        // Only the period gets an explicit blank check here; the other reference cells are assumed
        // present and throw into validateData's catch if absent.
        if (rowData.get("period") == null) {
            logger.log(index, ResManager.loadKDString("核算期间编码未填入", "PlanFeeBillImportOp_1", "macc-cad-opplugin"));
            return false;
        }
        //查询核算期间
        Map<String, Object> periodMap = (Map<String, Object>) rowData.get("period");
        String periodNumber = periodMap.get("number").toString();

        //查询成本账簿
        Map<String, Object> costAccountMap = (Map<String, Object>) rowData.get("costaccount");
        String costAccountNumber = costAccountMap.get("number").toString();
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount",
                "id,calpolicy",
                new QFilter[]{new QFilter("number", QCP.equals, costAccountNumber)});
        // The period type comes from the cost account's calculation policy, so a period number is
        // accepted only within that type. The same number under a different period type is
        // reported as not found.
        DynamicObject calpolicy = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_calpolicy",
                "id,periodtype",
                new QFilter[]{new QFilter("id", QCP.equals, costAccount.getLong("calpolicy.id"))});

        //核算期间是否和计算策略期间类型一致
        QFilter qFilter = new QFilter("periodtype", QCP.equals, calpolicy.getLong("periodtype.id"));
        qFilter.and(new QFilter("number", QCP.equals, periodMap.get("number")));
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "id",
                qFilter.toArray());
        if (period == null) {
            logger.log(index, String.format(ResManager.loadKDString("核算期间“%s”未找到对应数据。", "PlanFeeBillImportOp_2", "macc-cad-opplugin"),
                    periodNumber));
            return false;
        }
        return true;
    }

    /**
     * Returns null at the first missing step instead of throwing. org only takes part in the null
     * test; the lookup itself depends on the cost account and period numbers.
     */
    protected Long getPeriodId(JSONObject org, JSONObject costaccount, JSONObject period) {
        if (org == null) {
            return null;
        } else if (costaccount == null) {
            return null;
        } else if (period == null) {
            return null;
        }
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache(
                "cal_bd_costaccount",
                "id,calpolicy",
                new QFilter[]{new QFilter("number", QCP.equals, costaccount.get("number"))});
        if (costAccount == null) {
            return null;
        }
        DynamicObject calpolicy = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_calpolicy",
                "id,periodtype", new QFilter[]{new QFilter("id", QCP.equals, costAccount.getLong("calpolicy.id"))});
        if (calpolicy == null) {
            return null;
        }
        QFilter qFilter = new QFilter("periodtype", QCP.equals, calpolicy.getLong("periodtype.id"));
        qFilter.and(new QFilter("number", QCP.equals, period.get("number")));
        DynamicObject result = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "id",
                qFilter.toArray());
        if (result == null) {
            return null;
        }
        // beforeSave writes this id into the row's period cell and uses it to fetch the period end
        // date.
        return result.getLong("id");
    }
}
