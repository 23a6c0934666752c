/*
 * Checks each bill of a batch import of planned output data before it is saved, and drops any bill
 * that fails. The checks run in a fixed order: the cost center is found by number and must have an
 * accounting org; the cost account is found by number; a cost object rule must exist for that org,
 * account and center; the imported accounting org must match the cost center's; the imported cost
 * object must belong to the same cost center; and a production org is required when the org runs
 * several factories and the rule's business type is BIZTYPE_RO. The first failure logs a message
 * at the bill's first row, counts its rows and removes the bill, and an exception does the same
 * with a generic message or the full stack trace.
 */
package kd.macc.cad.opplugin.yieldcollection;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 *
 * 计划产量单批量导入插件
 * <br>
 */
public class PlannedOutputBillBatchImportOpPlugin extends BatchImportPlugin {

    /**
     * Records exceptions caught during a bill's checks.
     */
    private Log logger = LogFactory.getLog(PlannedOutputBillBatchImportOpPlugin.class);

    @Override
    public void beforeSave(List<ImportBillData> billdatas, ImportLogger log) {
        super.beforeSave(billdatas, log);

        // Holds the message of whichever check failed last; each failing branch sets it before
        // logging.
        String msg = null;
        for (Iterator<ImportBillData> it = billdatas.iterator(); it.hasNext();) {
            ImportBillData bill = it.next();
            // Empty bills are passed over, neither checked nor removed.
            if (bill.isEmpty()) {
                continue;
            }
            try {
                // 校验通过需要执行两个条件
                // 1.系统中存在成本核算对象规则2.成本核算对象和界面中填写的核算组织、生产组织、成本中心、成本核算对象四者对应
                JSONObject data = bill.getData();
                if (data.get("costcenter") == null) {
                    msg = ResManager.loadKDString("成本中心编码为空。", "PlannedOutputBillImportOpPlugin_0",
                            "macc-cad-opplugin");
                    log.log(bill.getStartIndex(), msg).fail();
                    // Counts every row the bill spans, for example rows 5 to 7 count as 3.
                    log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    // Taking the bill out of billdatas keeps it out of the list passed on for
                    // saving; the following continue moves on to the next bill.
                    it.remove();
                    continue;
                }
                // 找到对应的成本中心数据
                DynamicObject costCenter = getCostCenter(data);
                if (costCenter == null) {
                    msg = ResManager.loadKDString("成本中心不存在或不可用。", "PlannedOutputBillImportOpPlugin_1",
                            "macc-cad-opplugin");
                    log.log(bill.getStartIndex(), msg).fail();
                    log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    it.remove();
                    continue;
                }
                // This accounting org id is later used for the rule lookup, the org comparison and
                // the multi-factory check.
                Object orgId = costCenter.get("accountorg");
                if (orgId == null) {
                    msg = ResManager.loadKDString("成本中心没有对应的核算组织，请先设置。", "PlannedOutputBillImportOpPlugin_2",
                            "macc-cad-opplugin");
                    log.log(bill.getStartIndex(), msg).fail();
                    log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    it.remove();
                    continue;
                }


                if (data.get("costaccount") == null) {
                    msg = ResManager.loadKDString("成本账簿编码为空。", "PlannedOutputBillImportOpPlugin_9",
                            "macc-cad-opplugin");
                    log.log(bill.getStartIndex(), msg).fail();
                    log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    it.remove();
                    continue;
                }
                // 找到对应的成本账簿数据
                DynamicObject costAccount = getCostAccount(data);
                if (costAccount == null) {
                    msg = ResManager.loadKDString("成本账簿不存在或不可用。", "PlannedOutputBillImportOpPlugin_10",
                            "macc-cad-opplugin");
                    log.log(bill.getStartIndex(), msg).fail();
                    log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    it.remove();
                    continue;
                }

                // The rule is looked up by accounting org id, cost account id and cost center id,
                // and its biztype is read further down.
                DynamicObject rule = CostObjectHelper.getRuleBy(orgId, costAccount.get("id"),costCenter.get("id"));
                if (null == rule) {
                    msg = ResManager.loadKDString("该成本中心没有可用的成本核算对象规则，请先配置。", "PlannedOutputBillImportOpPlugin_3",
                            "macc-cad-opplugin");
                    log.log(bill.getStartIndex(), msg).fail();
                    log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    it.remove();
                    continue;
                }
                List<QFilter> filters = new ArrayList<>();
                Map<String, Object> accountOrgMap =
                        data.get("accountorg") == null ? null : (Map<String, Object>)data.get("accountorg");
                if (null == accountOrgMap || CadEmptyUtils.isEmpty(accountOrgMap)) {
                    msg = ResManager.loadKDString("核算组织为空。", "PlannedOutputBillImportOpPlugin_4",
                            "macc-cad-opplugin");
                    log.log(bill.getStartIndex(), msg).fail();
                    log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    it.remove();
                    continue;
                }
                filters.add(new QFilter("number", "=", accountOrgMap.get("number")));

                // Only an org with status C that is enabled can match.
                filters.add(new QFilter("status", "=", "C"));
                filters.add(new QFilter("enable", "=", true));
                DynamicObject org =
                        QueryServiceHelper.queryOne("bos_org", "id", filters.toArray(new QFilter[0]));

                // Both ids are compared as strings, so a numeric org id such as 100 matches the
                // string "100" returned by getString.
                if (org == null || !orgId.toString().equals(org.getString("id"))) {
                    msg = ResManager.loadKDString("核算组织与成本中心对应的核算组织不匹配，请检查。",
                            "PlannedOutputBillImportOpPlugin_5", "macc-cad-opplugin");
                    log.log(bill.getStartIndex(), msg).fail();
                    log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    it.remove();
                    continue;
                }

                Map<String, Object> costObjectMap =
                        data.get("costobject") == null ? null : (Map<String, Object>)data.get("costobject");
                if (null == costObjectMap || CadEmptyUtils.isEmpty(costObjectMap)) {
                    msg = ResManager.loadKDString("成本核算对象为空。", "PlannedOutputBillImportOpPlugin_6",
                            "macc-cad-opplugin");
                    log.log(bill.getStartIndex(), msg).fail();
                    log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    it.remove();
                    continue;
                }
                // Cleared so the org conditions do not carry over into the cost object query.
                filters.clear();
                filters.add(new QFilter("billno", "=", costObjectMap.get("billno")));

                DynamicObject costObjectDyo = QueryServiceHelper.queryOne("cad_costobject",
                        "id,costcenter", filters.toArray(new QFilter[0]));

                // The cost object is matched by billno only, and its costcenter field must hold
                // the same id as the resolved cost center.
                if (costObjectDyo == null || costCenter.getLong("id") != costObjectDyo.getLong("costcenter")) {
                    msg = ResManager.loadKDString("成本中心与成本核算对象对应的成本中心不匹配，请检查。",
                            "PlannedOutputBillImportOpPlugin_7", "macc-cad-opplugin");
                    log.log(bill.getStartIndex(), msg).fail();
                    log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    it.remove();
                    continue;
                }
                String bizTypeStr = rule.getString("biztype");

                // The org id is turned into a string first so it parses to a long whatever its
                // boxed type.
                boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(String.valueOf(orgId)));
                if (orgEnableMultiFactory && CostObjectEnum.BIZTYPE_RO.getValue().equals(bizTypeStr)) {
                    Map manuOrg = (Map) data.get("manuorg");
                    // A production org map that is missing, or has a blank number, fails the
                    // check.
                    if (manuOrg == null || StringUtils.isBlank(manuOrg.get("number"))) {
                        msg = ResManager.loadKDString("请设置生产组织。", "PlannedOutputBillImportOpPlugin_8",
                                "macc-cad-opplugin");
                        log.log(bill.getStartIndex(), msg).fail();
                        log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                        it.remove();
                        continue;
                    }
                }
            } catch (Throwable throwable) {
                logger.error(throwable);
                // The system parameter decides whether the import log shows the full exception or
                // a fixed message.
                if (SystemParamServiceHelper.isShowStackTrace()) {
                    log.log(bill.getStartIndex(), throwable);
                } else {
                    log.log(bill.getStartIndex(),
                            ResManager.loadKDString("数据包校验出现异常，请查看日志分析。",
                                    "MdcApplyBillBatchImportPlugin_1", "scmc-mm-mdc"));
                }
                it.remove();
                log.fail();
                log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
            }
        }
    }

    /**
     * @Description 通过编码查询可用的成本中心
     */
    private DynamicObject getCostCenter(JSONObject data) {
        // Returns null when the data has no cost center map; otherwise queries an enabled cost
        // center with the given number and orgduty 4, returning null when none matches.
        Map<String,Object> ccMap = (Map<String,Object>) data.get("costcenter");
        if(ccMap==null){
            return null;
        }
        QFilter numberFilter = new QFilter("number", "=", ccMap.get("number"));
        QFilter enableFilter = new QFilter("enable", "=", true);
        QFilter orgdutyFilter = new QFilter("orgduty", "=", 4L);
        DynamicObject costCenter =
                QueryServiceHelper.queryOne("bos_costcenter", "id,accountorg", new QFilter[] {numberFilter, enableFilter, orgdutyFilter});
        return costCenter;
    }

    /**
     * 获取成本账簿
     */
    private DynamicObject getCostAccount(JSONObject data) {
        // Returns null when the data has no cost account map; otherwise looks up an enabled cost
        // account by number, selecting only its id, which is all the rule lookup needs.
        Map<String,Object> costAccountMap = (Map<String,Object>) data.get("costaccount");
        if(costAccountMap==null){
            return null;
        }
        QFilter acctFilter = new QFilter("number", "=", costAccountMap.get("number"));
        QFilter enableFilter = new QFilter("enable", "=", true);
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id",
                new QFilter[] {acctFilter, enableFilter});
        return costAccount;
    }
}
