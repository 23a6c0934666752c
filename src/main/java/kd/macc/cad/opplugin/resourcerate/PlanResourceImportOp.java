/*
 * Checks each row of a resource-rate import before it is saved, drops the rows that fail and
 * counts them as failures, then fills in the period id and business date of the rows that pass.
 * beforeSave drives the flow. validateData runs the row checks in a fixed order. Each check reads
 * the org, cost account, manufacturing org, cost center, plan scheme or period from the row's JSON
 * by its number and looks it up with a cached single-record query. The checks share no state
 * beyond the row data and the import logger, which gets one message per failed check at the row's
 * start index. For kept rows, getPeriodId repeats checkPeriod's chain from cost account to
 * calculation policy to period type to turn the period number into an id.
 */
package kd.macc.cad.opplugin.resourcerate;

import com.alibaba.fastjson.JSONObject;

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

/**
 * 模块: 核算
 * 功能: 资源费率引入。
 */
public class PlanResourceImportOp extends BatchImportPlugin {

    /**
     * Gets the stack trace of unexpected exceptions from validateData; the row-level messages the
     * user sees go to the ImportLogger instead.
     */
    private Log log = LogFactory.getLog(PlanResourceImportOp.class);

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // The parent's handling runs first, so validation and period resolution apply to the rows
        // it leaves in the list.
        super.beforeSave(billdatas, logger);

        // An explicit iterator is used so failed rows can be removed while looping. A removed row
        // is not saved, and the failed counter goes up by one for each removal, so a batch of 5
        // rows with 2 invalid ones ends with 3 rows and the counter raised by 2.
        for (Iterator<ImportBillData> iterator = billdatas.iterator(); iterator.hasNext(); ) {
            ImportBillData billData = iterator.next();
            if (!validateData(billData, logger)) {
                iterator.remove();
                logger.setFailed(logger.getFailed() + 1);
            } else {
                //设置期间id
                JSONObject data = billData.getData();
                JSONObject org = (JSONObject) data.get("org");
                JSONObject costaccount = (JSONObject) data.get("costaccount");
                JSONObject period = (JSONObject) data.get("period");
                // The three-argument Map.replace changes "importprop" to "id" only when it is
                // currently "number"; any other value is left as is. Together with the id put
                // below, the period entry then carries the resolved period id.
                period.replace("importprop", "number", "id");
                // validateData has already confirmed the cost account and the period number, so
                // this repeats checkPeriod's lookup chain to get the id itself.
                Long periodId = this.getPeriodId(org, costaccount, period);

                period.put("id", periodId);
                Date[] date = PeriodHelper.getPeriodStartAndEndTime(periodId);
                // The second element of the array the period helper returns for this period id
                // becomes the row's bizdate.
                data.put("bizdate", date[1]);
            }
        }
    }

    /**
     * 校验导入的数据
     * checkunexistindb(1)组织,成本账簿,生产组织,成本中心,计划方案都必须要能在对应基础资料里查到。
     * checkorg(2)当前账户必须有核算组织的权限。
     * checkperiod(3)核算周期必须能在对应基础资料里查到。
     * checkorgcostaccount(4)核算组织必须要关联标准成本账簿。
     * checkorgcostcenter(5)核算组织必须要关联成本中心。
     * checkmanuorgcostcenter(6)生产组织必须要关联成本中心。
     * checkcostaccountscheme(7)成本账簿和计划方案必须匹配。
     *
     * @param billData
     * @param logger
     */
    private boolean validateData(ImportBillData billData, ImportLogger logger) {
        // Collects the result of the checks that log and carry on; the other checks return false
        // at once.
        boolean checkFlag = true;
        int index = billData.getStartIndex();
        JSONObject rowData = billData.getData();
        try {

            // Must run first. The later checks load the same records by number and read them
            // without null checks, so they depend on every referenced record existing.
            if (!checkUnExistInDB(index, rowData, logger)) {
                return false;
            }
            // Hard stop: a row whose accounting org the user has no permission for gets no further
            // messages.
            if (!checkOrg(index, rowData, logger)) {
                return false;
            }

            // Hard stop, because getPeriodId in beforeSave expects a period that resolves.
            if (!checkPeriod(index, rowData, logger)) {
                return false;
            }

            // Soft check: the failure is logged and the remaining checks still run, so one row can
            // report several problems in a single import.
            if (!checkOrgCostAccount(index, rowData, logger)) {
                checkFlag = false;
            }

            if (!checkOrgCostCenter(index, rowData, logger)) {
                checkFlag = false;
            }

            // Hard stop: checkCostAccountScheme is skipped when the cost center does not belong to
            // the manufacturing org.
            if (!checkManuOrgCostCenter(index, rowData, logger)) {
                return false;
            }

            if (!checkCostAccountScheme(index, rowData, logger)) {
                checkFlag = false;
            }
        } catch (Exception e) {
            // Any exception from the checks leads here. Examples are a missing "number" entry,
            // which makes toString throw, or a value that cannot be cast to Map. The row gets this
            // generic message on top of any message a soft check already logged.
            logger.log(index, ResManager.loadKDString("引入失败，数据解析异常。", "PlanResourceImportOp_22", "macc-cad-opplugin"));
            log.error("引入失败。数据解析异常", e);
            checkFlag = false;
        }

        return checkFlag;
    }

    /**
     * 核算组织，成本账簿，生产组织，成本中心，计划方案必须要能在对应基础资料里查到。
     *
     * @param index   行号。
     * @param rowData 行数据。
     * @param logger  日志。
     */
    private boolean checkUnExistInDB(int index, JSONObject rowData, ImportLogger logger) {
        // If the row has no "org" entry, orgMap is null and the next line throws. validateData
        // turns that into the parse-failure message.
        Map<String, Object> orgMap = (Map) rowData.get("org");
        String orgNumber = orgMap.get("number").toString();
        // The query matches on number alone and returns one record or null. The fields loaded
        // include fisaccounting, but the code here does not read it.
        DynamicObject org = BusinessDataServiceHelper
                .loadSingleFromCache("bos_org", "id,number,name,fisaccounting",
                        new QFilter[] {new QFilter("number", "=", orgNumber)});
        //核算组织找不到
        if (org == null) {
            logger.log(index,
                    String.format(
                            ResManager.loadKDString("核算组织“%s”未找到对应数据。", "PlanResourceImportOp_13",
                                    "macc-cad-opplugin"), orgNumber));
            return false;
        }

        //成本账簿找不到

        Map<String, Object> costAccountMap = (Map) rowData.get("costaccount");
        String costAccountNumber = costAccountMap.get("number").toString();
        DynamicObject costAccount = BusinessDataServiceHelper
                .loadSingleFromCache("cal_bd_costaccount", "id,calpolicy.currency",
                        new QFilter[] {new QFilter("number", "=", costAccountNumber)});
        if (costAccount == null) {
            logger.log(index, String.format(
                    ResManager.loadKDString("成本账簿“%s”未找到对应数据。", "PlanResourceImportOp_14",
                            "macc-cad-opplugin"), costAccountNumber));
            return false;
        }

        // 判断组织是否启用多工厂
        Boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        if (orgEnableMultiFactory) {
            // Example: an org with multi-factory on and a blank manufacturing org cell gets the
            // "not filled" message and no further checks.
            if (rowData.get("manuorg") == null) {
                logger.log(index, ResManager.loadKDString("生产组织编码未填入", "PlanResourceImportOp_4",
                        "macc-cad-opplugin"));
                return false;
            }

            //生产组织找不到
            Map<String, Object> manuOrgMap = (Map) rowData.get("manuorg");
            String manuOrgNumber = manuOrgMap.get("number").toString();
            DynamicObject manuOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                    "id,number,name", new QFilter[] {new QFilter("number", "=", manuOrgNumber)});
            if (manuOrg == null) {
                logger.log(index, String.format(
                        ResManager.loadKDString("生产组织“%s”未找到对应数据。", "PlanResourceImportOp_15",
                                "macc-cad-opplugin"), manuOrgNumber));
                return false;
            }
        } else {
            // With multi-factory off, any filled manufacturing org rejects the row, even one that
            // exists. The message names the accounting org by its name.
            if (rowData.get("manuorg") != null) {
                String tip = String.format(ResManager.loadKDString("核算组织“%s”未开启多工厂，请不要填写生产组织。",
                        "PlanResourceImportOp_5", "macc-cad-opplugin"), org.getString("name"));
                logger.log(index, tip);
                return false;
            }
        }

        //成本中心找不到
        Map<String, Object> costCenterMap = (Map) rowData.get("costcenter");
        String costCenterNumber = costCenterMap.get("number").toString();
        DynamicObject costCenter = BusinessDataServiceHelper
                .loadSingleFromCache("bos_costcenter", "id,number,name",
                        new QFilter[] {new QFilter("number", "=", costCenterNumber)});
        if (costCenter == null) {
            logger.log(index, String.format(
                    ResManager.loadKDString("成本中心“%s”未找到对应数据。", "PlanResourceImportOp_16",
                            "macc-cad-opplugin"), costCenterNumber));
            return false;
        }
        // 计划方案找不到
        Map<String, Object> planSchemeMap = (Map) rowData.get("planscheme");
        String planSchemeNumber = planSchemeMap.get("number").toString();
        DynamicObject planScheme = BusinessDataServiceHelper
                .loadSingleFromCache("cad_planscheme", "id,number,name",
                        new QFilter[] {new QFilter("number", "=", planSchemeNumber)});
        if (planScheme == null) {
            logger.log(index, String.format(
                    ResManager.loadKDString("计划方案“%s”未找到对应数据。", "PlanResourceImportOp_17",
                            "macc-cad-opplugin"), planSchemeNumber));
            return false;
        }
        return true;
    }

    /**
     * 当前账户必须有核算组织的权限。
     *
     * @param index   行号。
     * @param rowData 行数据
     * @param logger  日志
     * @return true 校验通过，false 校验不通过。
     */
    private boolean checkOrg(int index, JSONObject rowData, ImportLogger logger) {
        // The org is loaded again and not null-checked; checkUnExistInDB has already shown that it
        // exists.
        Map<String, Object> orgMap = (Map) rowData.get("org");
        String orgNumber = orgMap.get("number").toString();
        DynamicObject org = BusinessDataServiceHelper
                .loadSingleFromCache("bos_org", "id,number,name,fisaccounting",
                        new QFilter[] {new QFilter("number", "=", orgNumber)});
        Long orgId = org.getLong("id");
        // Ids of the accounting orgs the current user has permission for, queried for the given
        // entity and app keys.
        List<Long> acctOrgs = OrgHelper.getHasPermAccountOrgIds("cad_planresource", "sca");
        // An empty permission list and a list without this org's id produce the same message.
        if (CadEmptyUtils.isEmpty(acctOrgs)) {
            logger.log(index, String.format(ResManager
                            .loadKDString("当前账户没有核算组织“%s”权限。", "PlanResourceImportOp_7",
                                    "macc-cad-opplugin"),
                    org.getString("name")));
            return false;
        }

        if (!acctOrgs.contains(orgId)) {
            logger.log(index, String.format(ResManager
                            .loadKDString("当前账户没有核算组织“%s”权限。", "PlanResourceImportOp_7",
                                    "macc-cad-opplugin"),
                    org.getString("name")));
            return false;
        }

        return true;
    }

    /**
     * 生产组织和成本中心必须有关联关系。
     *
     * @param index   行号。
     * @param rowData 行数据
     * @param logger  日志
     * @return true 校验通过，false 校验不通过。
     */
    private boolean checkManuOrgCostCenter(int index, JSONObject rowData, ImportLogger logger) {
        Map<String, Object> orgMap = (Map) rowData.get("org");
        String orgNumber = orgMap.get("number").toString();
        DynamicObject org = BusinessDataServiceHelper
                .loadSingleFromCache("bos_org", "id,number,name",
                        new QFilter[] {new QFilter("number", "=", orgNumber)});
        // 判断组织是否启用了多工厂
        Boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        // 如果填了生产组织，并且启用了多工厂
        if (rowData.get("manuorg") != null && orgEnableMultiFactory) {
            //生产组织
            Map<String, Object> manuOrgMap = (Map) rowData.get("manuorg");
            String manuOrgNumber = manuOrgMap.get("number").toString();
            DynamicObject manuOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                    "id,number,name", new QFilter[] {new QFilter("number", "=", manuOrgNumber)});
            //成本中心
            Map<String, Object> costCenterMap = (Map) rowData.get("costcenter");
            String costCenterNumber = costCenterMap.get("number").toString();
            DynamicObject costCenter = BusinessDataServiceHelper
                    .loadSingleFromCache("bos_costcenter", "id,number,name",
                            new QFilter[] {new QFilter("number", "=", costCenterNumber)});

            if (manuOrg != null) {
                // The helper takes a list, so the single manufacturing org id is wrapped in one.
                List<Long> manuOrgList = new ArrayList<>(10);
                manuOrgList.add(manuOrg.getLong("id"));
                // Cost center ids linked to this manufacturing org within the accounting org.
                Set<Long> centerIds =
                        OrgHelper.getCenterIdsByManuOrgIds(org.getLong("id"), manuOrgList,
                                "sca");
                if (CadEmptyUtils.isEmpty(centerIds)) {
                    String tip = String.format(
                            ResManager.loadKDString("成本中心“%1$s”和生产组织“%2$s”不存在对应关系。",
                                    "PlanResourceImportOp_6", "macc-cad-opplugin"),
                            costCenter.getString("name"), manuOrg.getString("name"));
                    logger.log(index, tip);
                    return false;
                }
                // Example: if the manufacturing org's centers are {101, 102} and the row's cost
                // center id is 205, the row fails with the relation message. Cost center 101 would
                // pass.
                if (!centerIds.contains(costCenter.getLong("id"))) {
                    String tip = String.format(
                            ResManager.loadKDString("成本中心“%1$s”和生产组织“%2$s”不存在对应关系。",
                                    "PlanResourceImportOp_6", "macc-cad-opplugin"),
                            costCenter.getString("name"), manuOrg.getString("name"));
                    logger.log(index, tip);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 校验生产组织编码
     *
     * @param index   行号。
     * @param rowData 行数据
     * @param logger  日志
     * @return true 校验通过，false 校验不通过。
     */
    private boolean checkManuOrg(int index, JSONObject rowData, ImportLogger logger) {
        // Applies the same required-or-forbidden rule for the manufacturing org as
        // checkUnExistInDB. It checks only whether the entry is present and does not look up the
        // manufacturing org's record.
        Map<String, Object> orgMap = (Map) rowData.get("org");
        String orgNumber = orgMap.get("number").toString();
        DynamicObject org = BusinessDataServiceHelper
                .loadSingleFromCache("bos_org", "id,number,name",
                        new QFilter[] {new QFilter("number", "=", orgNumber)});
        //判断组织是否启用多工厂
        Boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        if (orgEnableMultiFactory) {
            if (rowData.get("manuorg") == null) {
                logger.log(index, ResManager.loadKDString("生产组织编码未填入", "PlanResourceImportOp_4",
                        "macc-cad-opplugin"));
                return false;
            }
        } else {
            if (rowData.get("manuorg") != null) {
                String tip = String.format(ResManager.loadKDString("核算组织“%s”未开启多工厂，请不要填写生产组织。",
                        "PlanResourceImportOp_5", "macc-cad-opplugin"), org.getString("name"));
                logger.log(index, tip);
                return false;
            }
        }
        return true;
    }

    /**
     * 核算组织必须要关联标准成本账簿。
     *
     * @param index   行号。
     * @param rowData 行数据。
     * @param logger  日志。
     */
    private boolean checkOrgCostAccount(int index, JSONObject rowData, ImportLogger logger) {
        Map<String, Object> orgMap = (Map) rowData.get("org");
        String orgNumber = orgMap.get("number").toString();
        DynamicObject org = BusinessDataServiceHelper
                .loadSingleFromCache("bos_org", "id,number,name",
                        new QFilter[] {new QFilter("number", "=", orgNumber)});
        Map<String, Object> costAccountMap = (Map) rowData.get("costaccount");
        String costAccountNumber = costAccountMap.get("number").toString();
        // Loaded without a null check; checkUnExistInDB has already confirmed that this number
        // exists.
        DynamicObject costAccount = BusinessDataServiceHelper
                .loadSingleFromCache("cal_bd_costaccount", "id,calpolicy.currency",
                        new QFilter[] {new QFilter("number", "=", costAccountNumber)});

        Long costAccountId = costAccount.getLong("id");
        // Standard cost account ids the accounting org uses. An empty list means the org has none,
        // and that gets its own message. A non-empty list without this id means the row's account
        // belongs elsewhere.
        List<Long> costAccountIds =
                CostAccountHelper.getOrgUseStdCostAccount(org.getLong("id"), "sca");
        if (CadEmptyUtils.isEmpty(costAccountIds)) {
            logger.log(index,
                    String.format(
                            ResManager.loadKDString("核算组织“%s”未找到成本账簿。", "PlanResourceImportOp_8",
                                    "macc-cad-opplugin"), org.getString("number")));
            return false;
        }

        if (!costAccountIds.contains(costAccountId)) {
            logger.log(index,
                    String.format(
                            ResManager.loadKDString("核算组织“%1$s”与成本账簿“%2$s”不存在关联关系。",
                                    "PlanResourceImportOp_9", "macc-cad-opplugin"),
                            org.getString("number"), costAccountNumber));
            return false;
        }

        return true;

    }

    /**
     * 成本中心必须要关联核算组织。
     *
     * @param index   行号。
     * @param rowData 行数据。
     * @param logger  日志。
     */
    private boolean checkOrgCostCenter(int index, JSONObject rowData, ImportLogger logger) {
        Map<String, Object> orgMap = (Map) rowData.get("org");
        String orgNumber = orgMap.get("number").toString();
        DynamicObject org = BusinessDataServiceHelper
                .loadSingleFromCache("bos_org", "id,number,name",
                        new QFilter[] {new QFilter("number", "=", orgNumber)});

        Map<String, Object> costCenterMap = (Map) rowData.get("costcenter");
        String costCenterNumber = costCenterMap.get("number").toString();
        // Loaded without a field list, and the linked accounting org is read from the result.
        DynamicObject costCenter = BusinessDataServiceHelper
                .loadSingleFromCache("bos_costcenter",
                        new QFilter[] {new QFilter("number", "=", costCenterNumber)});
        DynamicObject accountOrg = costCenter.getDynamicObject("accountorg");
        // 成本中心没关联任何组织
        if (accountOrg == null) {
            logger.log(index, String.format(
                    ResManager.loadKDString("成本中心“%1$s”与核算组织“%2$s”不存在关联关系。",
                            "PlanResourceImportOp_10",
                            "macc-cad-opplugin"), costCenterNumber, org.getString("number")));
            return false;
        }
        if (org != null) {
            // Compares the cost center's accounting org id with the row's org id. The check is
            // skipped only when the org lookup returned null.
            if (accountOrg.getLong("id") != org.getLong("id")) {
                // 成本中心没关联当前核算组织
                logger.log(index, String.format(
                        ResManager.loadKDString("成本中心“%1$s”与核算组织“%2$s”不存在关联关系。",
                                "PlanResourceImportOp_10",
                                "macc-cad-opplugin"), costCenterNumber, org.getString("number")));
                return false;
            }
        }
        return true;
    }

    /**
     * 计划方案必须和成本账簿匹配。
     *
     * @param index   行号。
     * @param rowData 行数据
     * @param logger  日志
     * @return true 校验通过，false 校验不通过。
     */
    private boolean checkCostAccountScheme(int index, JSONObject rowData, ImportLogger logger) {
        Map<String, Object> costAccountMap = (Map) rowData.get("costaccount");
        String costAccountNumber = costAccountMap.get("number").toString();
        Map<String, Object> schemeMap = (Map) rowData.get("planscheme");
        String schemeNumber = schemeMap.get("number").toString();

        // The scheme is read together with its linked cost account and enable flag, so one lookup
        // covers both conditions below.
        DynamicObject scheme = BusinessDataServiceHelper
                .loadSingleFromCache("cad_planscheme",
                        "id,number,name,costaccount,enable",
                        new QFilter[] {new QFilter("number", "=", schemeNumber)});
        // Match is by number. Example: a row with cost account "CA01" and a scheme linked to
        // "CA02" fails here. The equals call on the row's value also makes a scheme without a cost
        // account fail.
        if (!costAccountNumber.equals(scheme.getString("costaccount.number"))) {
            logger.log(index, String.format(
                    ResManager.loadKDString("计划方案“%1$s”与成本账簿“%2$s”不匹配。",
                            "PlanResourceImportOp_12",
                            "macc-cad-opplugin"), schemeNumber, costAccountNumber));
            return false;
        }
        // Checked only after the cost account matches, so a row logs at most one of these two
        // messages.
        if (!scheme.getBoolean("enable")) {
            logger.log(index,
                    String.format(ResManager.loadKDString("计划方案“%1$s”已禁用。",
                            "PlanResourceImportOp_21", "macc-cad-opplugin"), schemeNumber));
            return false;
        }
        return true;
    }

    /**
     * 核算期间必须要能在对应基础资料里查到。
     *
     * @param index   行号。
     * @param rowData 行数据。
     * @param logger  日志。
     */
    private boolean checkPeriod(int index, JSONObject rowData, ImportLogger logger) {
        // A blank period cell is reported as "not filled" instead of reaching the cast below.
        if (rowData.get("period") == null) {
            logger.log(index,
                    ResManager.loadKDString("核算期间编码未填入", "PlanResourceImportOp_1",
                            "macc-cad-opplugin"));
            return false;
        }
        // 核算期间
        Map<String, Object> periodMap = (Map) rowData.get("period");
        String periodNumber = periodMap.get("number").toString();

        Map<String, Object> costAccountMap = (Map) rowData.get("costaccount");
        String costAccountNumber = costAccountMap.get("number").toString();
        DynamicObject costAccount = BusinessDataServiceHelper
                .loadSingleFromCache("cal_bd_costaccount", "id,calpolicy",
                        new QFilter[] {new QFilter("number", "=", costAccountNumber)});
        // The period type comes from the cost account's calculation policy. The same period number
        // can exist under several period types, and filtering by type picks the one used by this
        // cost account.
        DynamicObject calpolicy = BusinessDataServiceHelper
                .loadSingleFromCache("cal_bd_calpolicy", "id,periodtype",
                        new QFilter[] {new QFilter("id", "=",
                                costAccount.getLong("calpolicy.id"))});

        QFilter qFilter = new QFilter("periodtype", "=", calpolicy.getLong("periodtype.id"));
        // Both conditions must hold. A period number that exists only under another period type
        // counts as not found.
        qFilter.and(new QFilter("number", "=", periodMap.get("number")));

        DynamicObject period = BusinessDataServiceHelper
                .loadSingleFromCache("bd_period", "id", qFilter.toArray());
        // 核算期间找不到
        if (period == null) {
            logger.log(index, String.format(
                    ResManager.loadKDString("核算期间“%s”未找到对应数据。", "PlanResourceImportOp_2",
                            "macc-cad-opplugin"), periodNumber));
            return false;
        }
        return true;

    }

    /**
     * 根据成本账簿和期间编码获取核算期间id。
     *
     * @return 核算期间id，找不到时为null
     */
    protected Long getPeriodId(JSONObject org, JSONObject costaccount, JSONObject period) {

        // Each missing link returns null instead of throwing: an absent JSON entry, an unknown
        // cost account, a missing policy, or no matching period.
        if (org == null) {
            return null;
        }

        if (costaccount == null) {
            return null;
        }

        if (period == null) {
            return null;
        }

        // 成本账簿
        DynamicObject costAccount = BusinessDataServiceHelper
                .loadSingleFromCache("cal_bd_costaccount", "id,calpolicy",
                        new QFilter[] {new QFilter("number", "=", costaccount.get("number"))});
        if (costAccount == null) {
            return null;
        }
        // 获取成本账簿对应的核算政策
        DynamicObject calpolicy = BusinessDataServiceHelper
                .loadSingleFromCache("cal_bd_calpolicy", "id,periodtype",
                        new QFilter[] {new QFilter("id", "=",
                                costAccount.getLong("calpolicy.id"))});
        if (calpolicy == null) {
            return null;
        }

        //核算期间
        QFilter qFilter = new QFilter("periodtype", "=", calpolicy.getLong("periodtype.id"));
        qFilter.and(new QFilter("number", "=", period.get("number")));

        DynamicObject result = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "id",
                qFilter.toArray());

        if (result == null) {
            return null;
        }

        // Id of the single matching period record.
        return result.getLong("id");
    }
}
