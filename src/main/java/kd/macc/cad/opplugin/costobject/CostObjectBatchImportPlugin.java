/*
 * Validates and imports cost object rows from an import batch, then saves each row as a cost
 * object. beforeSave checks every non-empty row against master data and removes failing rows from
 * the list, logging one failure per removed row. save then rebuilds each row's cost object through
 * CostObjectHelper and runs the "save" operation, returning one success flag per row keyed by its
 * index. Both methods resolve the org the same way: on form pct_costobject from the org column,
 * otherwise from the cost center's accountorg. getCostCenter and getCostAccount are shared
 * lookups, and setAuxptyParams turns the auxpty column into a flex aux property record, creating
 * one when none matches.
 */
package kd.macc.cad.opplugin.costobject;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * Hooks into BatchImportPlugin through two overrides: beforeSave for per-row validation and save
 * for building and persisting the objects.
 */
public class CostObjectBatchImportPlugin extends BatchImportPlugin {

    /**
     * Instance logger used for the start and end markers in save and for exceptions raised while
     * probing order forms or validating rows.
     */
    private Log logger = LogFactory.getLog(CostObjectBatchImportPlugin.class);

    @Override
    public void beforeSave(List<ImportBillData> billdatas, ImportLogger log) {
        // The base class runs its own processing first, so the checks below see the rows as it
        // leaves them.
        super.beforeSave(billdatas, log);

        String msg = null;
        // The form id selects the path: on pct_costobject the cost center and material checks are
        // skipped, and the org comes from the org column.
        String billFormId = getBillFormId();
        Iterator<ImportBillData> it = billdatas.iterator();
        // An explicit iterator is used so failing rows can be dropped with it.remove() while
        // looping; removing through the list in a for-each would throw
        // ConcurrentModificationException.
        while (it.hasNext()) {
            ImportBillData bill = it.next();
            // Empty bills are kept in the list without being checked.
            if (bill.isEmpty()) {
                continue;
            }
            try {
                JSONObject data = bill.getData();
                if (!"pct_costobject".equals(billFormId) && data.get("costcenter") == null) {
                    msg = ResManager.loadKDString("成本中心编码为空。", "CostObjectImportPlugin_15", "macc-cad-opplugin", new Object[0]);
                    log.log(bill.getStartIndex(), msg).fail();
                    log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    it.remove();
                    continue;
                }
                DynamicObject costCenter = getCostCenter(data);
                if (!"pct_costobject".equals(billFormId) && costCenter == null) {
                    msg = ResManager.loadKDString("成本中心不存在或不可用。", "CostObjectImportPlugin_0", "macc-cad-opplugin", new Object[0]);
                    log.log(bill.getStartIndex(), msg).fail();
                    log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    it.remove();
                    continue;
                }
                // Reached on non-pct forms only after the null check above has passed, so
                // costCenter is set here. The rows rejected here have a cost center with no
                // account org.
                if (!"pct_costobject".equals(billFormId) && costCenter.get("accountorg") == null) {
                    msg = ResManager.loadKDString("成本中心没有对应的核算组织，请先设置。", "CostObjectImportPlugin_1", "macc-cad-opplugin", new Object[0]);
                    log.log(bill.getStartIndex(), msg).fail();
                    log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    it.remove();
                    continue;
                }
                if (data.get("costaccount") == null) {
                    msg = ResManager.loadKDString("成本账簿编码为空。", "CostObjectImportPlugin_10", "macc-cad-opplugin", new Object[0]);
                    log.log(bill.getStartIndex(), msg).fail();
                    log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    it.remove();
                    continue;
                }
                // Starts at 0L. On pct_costobject it stays 0 when the org column is missing or no
                // org with status C is enabled, and that 0 is then used for the rule lookup. Later
                // code parses it with Long.parseLong(String.valueOf(orgId)), so it must print as a
                // plain number.
                Object orgId = 0L;
                if ("pct_costobject".equals(billFormId)) {
                    Map<String, Object> orgMap = (Map<String, Object>) data.get("org");
                    if (orgMap != null) {
                        List<QFilter> orgFilters = new ArrayList<>();
                        orgFilters.add(new QFilter("number", QCP.equals, orgMap.get("number")));
                        orgFilters.add(new QFilter("status", QCP.equals, "C"));
                        orgFilters.add(new QFilter("enable", QCP.equals, true));
                        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", orgFilters.toArray(new QFilter[0]));
                        if (org != null) {
                            orgId = org.get("id");
                        }
                    }
                } else {
                    orgId = costCenter.get("accountorg");
                }

                // The costaccount column was checked for null above, so null here means no enabled
                // account has that number.
                DynamicObject costAccount = getCostAccount(data);
                if (costAccount == null) {
                    msg = ResManager.loadKDString("成本账簿不存在或不可用。", "CostObjectImportPlugin_19", "macc-cad-opplugin", new Object[0]);
                    log.log(bill.getStartIndex(), msg).fail();
                    log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    it.remove();
                    continue;
                }
                // The rule is looked up by org, cost account, cost center (0L on pct_costobject),
                // the module tag "pct" or "cad" and the row's biztype text. If nothing matches,
                // the row is rejected.
                String biztype = data.getString("biztype");
                DynamicObject rule = null;
                if ("pct_costobject".equals(billFormId)) {
                    rule = CostObjectHelper.getRuleBy(orgId, costAccount.get("id"), 0L, "pct", biztype);
                } else {
                    rule = CostObjectHelper.getRuleBy(orgId, costAccount.get("id"), costCenter.get("id"), "cad", biztype);
                }
                if (rule == null) {
                    msg = ResManager.loadKDString("没有可用的成本核算对象规则，请先配置。", "CostObjectImportPlugin_2", "macc-cad-opplugin", new Object[0]);
                    log.log(bill.getStartIndex(), msg).fail();
                    log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    it.remove();
                    continue;
                }
                // From here on, the biz type stored on the rule drives every branch, not the raw
                // biztype column of the row.
                String bizTypeStr = rule.getString("biztype");
                //按工单生成成本核算对象，如果是多工厂业务场景，此时如果没有填写，则提示需要设置工厂。
                boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(String.valueOf(orgId)));
                if (orgEnableMultiFactory && CostObjectEnum.BIZTYPE_RO.getValue().equals(bizTypeStr)) {
                    Map<String, Object> manuOrg = (Map<String, Object>) data.get("manuorg");
                    if (manuOrg == null || StringUtils.isBlank(manuOrg.get("number"))) {
                        msg = ResManager.loadKDString("没有设置生产组织，请先设置。", "CostObjectImportPlugin_3", "macc-cad-opplugin", new Object[0]);
                        log.log(bill.getStartIndex(), msg).fail();
                        log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                        it.remove();
                        continue;
                    }
                }
                // On pct_costobject the material is never checked, so material stays null for that
                // form.
                if (!"pct_costobject".equals(billFormId) && data.get("material") == null) {
                    msg = ResManager.loadKDString("产品编码为空。", "CostObjectImportPlugin_16", "macc-cad-opplugin", new Object[0]);
                    log.log(bill.getStartIndex(), msg).fail();
                    log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    it.remove();
                    continue;
                }
                //检验物料是否存在
                DynamicObject material = null;
                if (!"pct_costobject".equals(billFormId) && data.get("material") != null) {
                    Map<String, Object> matMap = (Map<String, Object>) data.get("material");
                    List<QFilter> matFilters = new ArrayList<>();
                    matFilters.add(new QFilter("number", QCP.equals, matMap.get("number")));
                    matFilters.add(new QFilter("status", QCP.equals, "C"));
                    matFilters.add(new QFilter("enable", QCP.equals, true));
                    // Matches the number together with status C and enabled. The selected fields
                    // include number and modelnum, which are used below to build the object
                    // number.
                    material = QueryServiceHelper.queryOne("bd_material", "id,masterid,isuseauxpty,isenablematerialversion,name,number,modelnum"
                            , matFilters.toArray(new QFilter[]{}));
                    if (material == null) {
                        msg = ResManager.loadKDString("产品编码不存在或不可用。", "CostObjectImportPlugin_17", "macc-cad-opplugin", new Object[0]);
                        log.log(bill.getStartIndex(), msg).fail();
                        log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                        it.remove();
                        continue;
                    }
                }
                //如果业务类型是项目或WBS，但是项目号为空
                DynamicObject project = null;
                // The XM and WBS biz types both need a project. The check for an empty project
                // column comes first; the lookup that follows loads the enabled project with
                // status C.
                if ((CostObjectEnum.BIZTYPE_XM.getValue().equals(bizTypeStr) || CostObjectEnum.BIZTYPE_WBS.getValue().equals(bizTypeStr)) && data.get("projectnumber") == null) {
                    msg = ResManager.loadKDString("项目号为空。", "CostObjectImportPlugin_21", "macc-cad-opplugin", new Object[0]);
                    log.log(bill.getStartIndex(), msg).fail();
                    log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    it.remove();
                    continue;
                }
                if ((CostObjectEnum.BIZTYPE_XM.getValue().equals(bizTypeStr) || CostObjectEnum.BIZTYPE_WBS.getValue().equals(bizTypeStr)) && data.get("projectnumber") != null) {
                    Map<String, Object> proMap = (Map<String, Object>) data.get("projectnumber");
                    List<QFilter> proFilters = new ArrayList<>();
                    proFilters.add(new QFilter("number", QCP.equals, proMap.get("number")));
                    proFilters.add(new QFilter("status", QCP.equals, "C"));
                    proFilters.add(new QFilter("enable", QCP.equals, true));
                    project = BusinessDataServiceHelper.loadSingleFromCache("bd_project", "id,name,number", proFilters.toArray(new QFilter[0]));
                    if (project == null) {
                        msg = ResManager.loadKDString("项目号不存在或不可用。", "CostObjectImportPlugin_24", "macc-cad-opplugin", new Object[0]);
                        log.log(bill.getStartIndex(), msg).fail();
                        log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                        it.remove();
                        continue;
                    }
                }

                //验证WBS
                DynamicObject wbs = null;
                // WBS rows must pass the project check above and also supply a wbs column that
                // matches an enabled WBS record.
                if (CostObjectEnum.BIZTYPE_WBS.getValue().equals(bizTypeStr) && data.get("wbs") == null) {
                    msg = ResManager.loadKDString("WBS号为空。", "CostObjectImportPlugin_22", "macc-cad-opplugin", new Object[0]);
                    log.log(bill.getStartIndex(), msg).fail();
                    log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    it.remove();
                    continue;
                }
                if (CostObjectEnum.BIZTYPE_WBS.getValue().equals(bizTypeStr) && data.get("wbs") != null) {
                    Map<String, Object> wbsMap = (Map<String, Object>) data.get("wbs");
                    List<QFilter> wbsFilters = new ArrayList<>();
                    wbsFilters.add(new QFilter("number", QCP.equals, wbsMap.get("number")));
                    wbsFilters.add(new QFilter("status", QCP.equals, "C"));
                    wbsFilters.add(new QFilter("enable", QCP.equals, true));
                    wbs = BusinessDataServiceHelper.loadSingleFromCache("bd_wbs", "id,name,number", wbsFilters.toArray(new QFilter[0]));
                    if (wbs == null) {
                        msg = ResManager.loadKDString("WBS号不存在或不可用。", "CostObjectImportPlugin_23", "macc-cad-opplugin", new Object[0]);
                        log.log(bill.getStartIndex(), msg).fail();
                        log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                        it.remove();
                        continue;
                    }
                }

                //判断之前是否导入成功
                Boolean canViewPom = true;
                Boolean canViewOm = true;
                Boolean canViewProp = true;
                String billno = null;
                // Comma-separated tokens such as CR_CPBM, CR_GGXH or CRN_GGXH. Each token adds a
                // suffix to the generated number in the branches below.
                String[] ruleNumberExt = rule.getString("rulenumberext").split(",");
                if (!"pct_costobject".equals(billFormId)) {
                    // Reloaded in full because getCostCenter selects only id and accountorg, and
                    // the number is needed for the prefix.
                    costCenter = BusinessDataServiceHelper.loadSingle(costCenter.get("id"), "bos_costcenter");
                }
                // Gives the cost center number with a trailing dash, for example "CC01-", or an
                // empty string when there is no cost center.
                String ccNumber = costCenter == null ? "" : costCenter.getString("number") + "-";
                String objRuleAss = rule.getString("objruleass");
                // Builds the number prefix. For example, objruleass "A" with cost center "CC01"
                // gives "A-CC01-"; an empty objruleass gives just "CC01-".
                objRuleAss = StringUtils.isEmpty(objRuleAss) ? ccNumber : objRuleAss + "-" + ccNumber;

                // Builds the expected billno for each biz type. For BIZTYPE_RO with prefix
                // "CC01-", source "MO1" and row 2 it gives "CC01-MO1-2". The material number is
                // appended when CR_CPBM is listed, and modelnum when CR_GGXH is listed.
                if (CostObjectEnum.BIZTYPE_RO.getValue().equals(bizTypeStr)) {
                    try {
                        // Loading the entity type is used as a probe. Any exception turns that
                        // view's flag off, and the row is rejected only when all three probes
                        // fail.
                        MetadataServiceHelper.getDataEntityType("pom_mftorder_f7");
                    } catch (Exception e) {
                        logger.error("没有权限查看", e);
                        canViewPom = false;
                    }
                    try {
                        MetadataServiceHelper.getDataEntityType("om_mftorder_f7");
                    } catch (Exception e) {
                        logger.error("没有权限查看", e);
                        canViewOm = false;
                    }
                    try {
                        MetadataServiceHelper.getDataEntityType("prop_mftorder_f7");
                    } catch (Exception e) {
                        logger.error("没有权限查看", e);
                        canViewProp = false;
                    }
                    if (!canViewPom && !canViewOm && !canViewProp) {
                        // The loaded text is passed through a second LoadKDString lookup under the
                        // key CostObjectEditPlugin_0.
                        msg = ResManager.LoadKDString(ResManager.loadKDString("工单/委外工单/流程工单没有权限查看，请联系管理员。", "CostObjectImportPlugin_5", "macc-cad-opplugin", new Object[0]), "CostObjectEditPlugin_0");
                        log.log(bill.getStartIndex(), msg).fail();
                        log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                        it.remove();
                        continue;
                    }

                    // A source bill number and a source row are both required for BIZTYPE_RO
                    // before the order views are queried.
                    Object srcNum = data.get("srcbillnumber");
                    if (srcNum == null) {
                        msg = ResManager.loadKDString("源单单号为空。", "CostObjectImportPlugin_6", "macc-cad-opplugin", new Object[0]);
                        log.log(bill.getStartIndex(), msg).fail();
                        log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                        it.remove();
                        continue;
                    }

                    Object srcRow = data.get("srcbillrow");
                    if (srcRow == null) {
                        msg = ResManager.loadKDString("源单行号为空。", "CostObjectImportPlugin_7", "macc-cad-opplugin", new Object[0]);
                        log.log(bill.getStartIndex(), msg).fail();
                        log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                        it.remove();
                        continue;
                    }

                    // Matches the order line by head bill number, planstatus C and entry sequence.
                    // srcRow goes through String.valueOf and Long.valueOf, so 3 or "3" both work.
                    // A value such as "3.0" throws, and the outer catch turns that into a row
                    // failure.
                    List<QFilter> billFilters = new ArrayList<QFilter>();
                    billFilters.add(new QFilter("headbillno", QCP.equals, srcNum));
                    billFilters.add(new QFilter("planstatus", QCP.equals, "C"));
                    billFilters.add(new QFilter("entryseq", QCP.equals, Long.valueOf(String.valueOf(srcRow))));
                    // The order line's material master id is compared with the id of the material
                    // found above.
                    billFilters.add(new QFilter("material.masterid", QCP.equals, material.getLong("id")));
                    // The same filters are tried on the accessible order views in turn, and a
                    // later view is queried only when the earlier ones have no match. The bill
                    // passes if any view has the order line.
                    boolean exists = (canViewPom && QueryServiceHelper.exists("pom_mftorder_f7", billFilters.toArray(new QFilter[]{})))
                            || (canViewOm && QueryServiceHelper.exists("om_mftorder_f7", billFilters.toArray(new QFilter[]{})))
                            || (canViewProp && QueryServiceHelper.exists("prop_mftorder_f7", billFilters.toArray(new QFilter[]{})));
                    if (!exists) {
                        msg = ResManager.loadKDString("工单/委外工单/流程生产不存在或未下达，请检查。", "CostObjectImportPlugin_8", "macc-cad-opplugin", new Object[0]);
                        log.log(bill.getStartIndex(), msg).fail();
                        log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                        it.remove();
                        continue;
                    }
                    // Combines the prefix, source bill number and row, then any optional suffixes
                    // in the order number first, then model.
                    billno = objRuleAss + srcNum + "-" + srcRow;
                    if (Arrays.asList(ruleNumberExt).contains("CR_CPBM") && !CadEmptyUtils.isEmpty(material.getString("number"))) {
                        billno = billno + "-" + material.getString("number");
                    }
                    if (Arrays.asList(ruleNumberExt).contains("CR_GGXH") && !CadEmptyUtils.isEmpty(material.getString("modelnum"))) {
                        billno = billno + "-" + material.getString("modelnum");
                    }
                } else if (CostObjectEnum.BIZTYPE_SO.getValue().equals(bizTypeStr)) {
                    // BIZTYPE_SO needs a producenum. With prefix "CC01-", material "MAT1" and
                    // producenum "P100" the number is "CC01-MAT1-P100", plus "-modelnum" when
                    // CRN_GGXH is listed.
                    Object srcNum = data.get("producenum");
                    if (srcNum == null) {
                        msg = ResManager.loadKDString("生产编号为空。", "CostObjectImportPlugin_13", "macc-cad-opplugin", new Object[0]);
                        log.log(bill.getStartIndex(), msg).fail();
                        log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                        it.remove();
                        continue;
                    }
                    billno = objRuleAss + material.getString("number") + "-" + srcNum;
                    if (Arrays.asList(ruleNumberExt).contains("CRN_GGXH") && !CadEmptyUtils.isEmpty(material.getString("modelnum"))) {
                        billno = billno + "-" + material.getString("modelnum");
                    }
                } else if (CostObjectEnum.BIZTYPE_XM.getValue().equals(bizTypeStr)) {
                    // Project-based number, for example "CC01-PRJ1". The project was loaded by the
                    // project check above.
                    billno = objRuleAss + project.getString("number");
                } else if (CostObjectEnum.BIZTYPE_WBS.getValue().equals(bizTypeStr)) {
                    // WBS-based number, for example "CC01-PRJ1-W1", combining the project number
                    // and the WBS number.
                    billno = objRuleAss + project.getString("number") + "-" + wbs.getString("number");
                } else {
                    // Fallback for other biz types: the prefix plus the material number, with the
                    // model suffix added under CRN_GGXH.
                    billno = objRuleAss + material.getString("number");
                    if (Arrays.asList(ruleNumberExt).contains("CRN_GGXH") && !CadEmptyUtils.isEmpty(material.getString("modelnum"))) {
                        billno = billno + "-" + material.getString("modelnum");
                    }
                }
                // Duplicate check on the current form. It matches org, cost center (0 when none)
                // and billno, and treats a cost account of either 0 or this row's account as the
                // same. So an existing object without an account also blocks the import.
                List<QFilter> objFilters = new ArrayList<QFilter>();
                Long costAccountId = costAccount == null ? 0L : costAccount.getLong("id");
                objFilters.add(new QFilter("org", QCP.equals, Long.parseLong(String.valueOf(orgId))));
                objFilters.add(new QFilter("costaccount", QCP.in, new Long[]{0L, costAccountId}));
                objFilters.add(new QFilter("costcenter", QCP.equals, costCenter == null ? 0L : costCenter.getLong("id")));
                objFilters.add(new QFilter("billno", QCP.equals, billno));
                if (QueryServiceHelper.exists(billFormId, objFilters.toArray(new QFilter[]{}))) {
                    msg = ResManager.loadKDString("生成的成本核算对象编码重复。", "CostObjectImportPlugin_18", "macc-cad-opplugin", new Object[0]);
                    log.log(bill.getStartIndex(), msg).fail();
                    log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    // No continue is needed here because this is the last step in the loop body.
                    it.remove();
                }
            } catch (Throwable e) {
                logger.error(e);
                if (SystemParamServiceHelper.isShowStackTrace()) {
                    log.log(bill.getStartIndex(), e);
                } else {
                    log.log(bill.getStartIndex(),
                            ResManager.loadKDString("数据包校验出现异常，请查看日志分析。", "MdcApplyBillBatchImportPlugin_1", "scmc-mm-mdc"));
                }
                it.remove();
                log.fail();
                log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
            }
        }
    }

    /**
     * Looks up the cost center by the number in the costcenter column, limited to enabled records
     * with orgduty 4L. Returns a query row holding only id and accountorg, or null when the column
     * is missing or nothing matches.
     */
    private DynamicObject getCostCenter(Map<String, Object> data) {
        Map<String, Object> ccMap = (Map<String, Object>) data.get("costcenter");
        if (ccMap == null) {
            return null;
        }
        QFilter numberFilter=new QFilter("number", QCP.equals, ccMap.get("number"));
        QFilter enableFilter=new QFilter("enable",QCP.equals,true);
        QFilter orgdutyFilter=new QFilter("orgduty",QCP.equals,4L);
        DynamicObject costCenter=QueryServiceHelper.queryOne("bos_costcenter","id,accountorg",new QFilter[]{numberFilter,enableFilter,orgdutyFilter});
        return costCenter;
    }

    /**
     * Looks up an enabled cost account by the number in the costaccount column and returns only
     * its id. Returns null when the column is absent or nothing matches.
     */
    private DynamicObject getCostAccount(Map<String, Object> data) {
        Map<String, Object> costAccountMap = (Map<String, Object>) data.get("costaccount");
        if (costAccountMap == null) {
            return null;
        }
        QFilter acctFilter = new QFilter("number", QCP.equals, costAccountMap.get("number"));
        QFilter enableFilter = new QFilter("enable", QCP.equals, true);
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id", new QFilter[]{acctFilter, enableFilter});
        return costAccount;

    }

    /**
     * Produces one result map per input row, with "dindex" as its position in rowdatas and a
     * "success" flag. Empty rows count as successes. A missing cost account or rule marks the row
     * unsuccessful without writing a log message. The lookups are repeated here rather than taken
     * from beforeSave.
     */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger log) {
        logger.info("成本核算对象Excel引入开始");
        ApiResult apiResult = new ApiResult();
        String billFormId = getBillFormId();

        List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>(rowdatas.size());
        for (int idx = 0; idx < rowdatas.size(); idx++) {
            ImportBillData bill = rowdatas.get(idx);
            Map<String, Object> billResult = new HashMap<>(4);
            billResult.put("dindex", idx);
            if (bill.isEmpty()) {
                billResult.put("success", true);
                dataList.add(billResult);
                continue;
            }
            JSONObject data = bill.getData();
            DynamicObject costCenter = getCostCenter(data);
            Object orgId = 0L;
            if ("pct_costobject".equals(billFormId)) {
                Map<String, Object> orgMap = (Map<String, Object>) data.get("org");
                if (orgMap != null) {
                    List<QFilter> orgFilters = new ArrayList<>();
                    orgFilters.add(new QFilter("number", QCP.equals, orgMap.get("number")));
                    orgFilters.add(new QFilter("status", QCP.equals, "C"));
                    orgFilters.add(new QFilter("enable", QCP.equals, true));
                    DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", orgFilters.toArray(new QFilter[0]));
                    if (org != null) {
                        orgId = org.get("id");
                    }
                }
            } else {
                // Unlike beforeSave, the cost center may be null on this path; the missing cost
                // center is replaced with 0L here and in the later calls.
                orgId = costCenter == null ? 0L : costCenter.get("accountorg");
            }

            DynamicObject costAccount = getCostAccount(data);
            if (costAccount == null) {
                billResult.put("success", false);
                dataList.add(billResult);
                continue;
            }
            String biztype = data.getString("biztype");
            DynamicObject rule = null;
            if ("pct_costobject".equals(billFormId)) {
                rule = CostObjectHelper.getRuleBy(orgId, costAccount.get("id"), 0L, "pct", biztype);
            } else {
                rule = CostObjectHelper.getRuleBy(orgId, costAccount.get("id"), costCenter == null ? 0L : costCenter.get("id"), "cad", biztype);
            }
            if (rule == null) {
                billResult.put("success", false);
                dataList.add(billResult);
                continue;
            }

            // Fetches, once per row, the existing manufacturing entry ids for this org, account
            // and cost center. wrapBillObject4Save receives them along with the order line.
            Map<String, Set<Long>> existCostObjectManuEntryIdsMap = CostObjectHelper.getExistCostObjectManuEntryIdsMap(Long.parseLong(orgId.toString()), costAccount.getLong("id"), Collections.singletonList(costCenter == null ? 0L : costCenter.getLong("id")), null);
            String bizTypeStr = rule.getString("biztype");
            String srcNum = data.get("srcbillnumber") == null ? "" : data.get("srcbillnumber").toString();
            String producenum = data.get("producenum") == null ? "" : data.get("producenum").toString();
            // Slashes become dashes before parsing, so "yyyy/MM/dd" input is read like
            // "yyyy-MM-dd". String.replace swaps every slash, not just the first. A missing column
            // is passed on as an empty string.
            String bookDateStr = data.get("bookdate") == null ? "" : data.get("bookdate").toString();
            if (bookDateStr.contains("/")) {
                bookDateStr = bookDateStr.replace("/", "-");
            }
            Date bookDate = DateUtils.parseShortDate(bookDateStr);
            Object srcRow = data.get("srcbillrow");
            Map<String, Object> manuOrgMap = data.get("manuorg") == null ? null : (Map<String, Object>) data.get("manuorg");
            //物料详细信息
            DynamicObject material = null;
            // Loaded with the aux property entries so wrapMaterialObject4Save can see them. On
            // pct_costobject the material stays null.
            if (!"pct_costobject".equals(billFormId)) {
                Map<String, Object> matMap = (Map<String, Object>) data.get("material");
                List<QFilter> matFilters = new ArrayList<>();
                matFilters.add(new QFilter("number", QCP.equals, matMap.get("number")));
                matFilters.add(new QFilter("status", QCP.equals, "C"));
                matFilters.add(new QFilter("enable", QCP.equals, true));
                material = BusinessDataServiceHelper.loadSingleFromCache("bd_material"
                        , "id,masterid,isuseauxpty,isenablematerialversion,name,number,modelnum,auxptyentry.isaffectprice,auxptyentry.auxpty"
                        , matFilters.toArray(new QFilter[]{}));
            }

            // Stays 0L when the manuorg column is absent or no enabled org with status C has that
            // number. It is paired with the cost center id below.
            Long manuorg = 0L;
            if (manuOrgMap != null && !CadEmptyUtils.isEmpty(manuOrgMap)) {
                List<QFilter> manuOrgFilters = new ArrayList<>();
                manuOrgFilters.add(new QFilter("number", QCP.equals, manuOrgMap.get("number")));
                manuOrgFilters.add(new QFilter("status", QCP.equals, "C"));
                manuOrgFilters.add(new QFilter("enable", QCP.equals, true));
                DynamicObject manuOrgObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", manuOrgFilters.toArray(new QFilter[]{}));
                if (manuOrgObj != null) {
                    manuorg = manuOrgObj.getLong("id");
                }
            }

            DynamicObject saveItem = null;
            // Collects the inputs for wrapMaterialObject4Save: producenum, bookdate, costaccount
            // and, when present, projectnumber, wbs and auxpty.
            Map<String, Object> params = new HashMap<String, Object>(16);
            params.put("producenum", producenum);
            params.put("bookdate", bookDate);
            params.put("costaccount", costAccount.getLong("id"));
            if (data.get("projectnumber") != null) {
                Map<String, Object> proMap = (Map<String, Object>) data.get("projectnumber");
                List<QFilter> proFilters = new ArrayList<>();
                proFilters.add(new QFilter("number", QCP.equals, proMap.get("number")));
                proFilters.add(new QFilter("status", QCP.equals, "C"));
                proFilters.add(new QFilter("enable", QCP.equals, true));
                DynamicObject pro = BusinessDataServiceHelper.loadSingleFromCache("bd_project", "id,number,name", proFilters.toArray(new QFilter[0]));
                // Stored even when no project matches, so projectnumber can be a null entry in
                // params.
                params.put("projectnumber", pro);
            }

            // When a WBS is given and found, the project is replaced by the WBS's own project, so
            // the project always follows the WBS even if both columns are filled.
            if (data.get("wbs") != null) {
                Map<String, Object> wbsMap = (Map<String, Object>) data.get("wbs");
                List<QFilter> wbsFilters = new ArrayList<>();
                wbsFilters.add(new QFilter("number", QCP.equals, wbsMap.get("number")));
                wbsFilters.add(new QFilter("status", QCP.equals, "C"));
                wbsFilters.add(new QFilter("enable", QCP.equals, true));
                DynamicObject wbs = BusinessDataServiceHelper.loadSingle("bd_wbs", "id,number,name,project", wbsFilters.toArray(new QFilter[0]));
                params.put("wbs", wbs);
                params.put("projectnumber", wbs == null ? params.get("projectnumber") : wbs.getDynamicObject("project"));
            }

            // Tries pom_mftorder, then om_mftorder, then prop_mftorder with the same filters.
            // billType keeps the form that was queried last and is written to srcbilltype. The
            // filters match billno, entry seq and material master id, and skip lines whose
            // taskstatus is A.
            if (CostObjectEnum.BIZTYPE_RO.getValue().equals(bizTypeStr)) {
                String billType = "pom_mftorder";
                if (material == null) {
                    billResult.put("success", false);
                    dataList.add(billResult);
                    continue;
                }
                List<QFilter> billFilters = new ArrayList<QFilter>();
                billFilters.add(new QFilter("billno", QCP.equals, srcNum));
                billFilters.add(new QFilter("treeentryentity.taskstatus", QCP.not_equals, "A"));
                billFilters.add(new QFilter("treeentryentity.seq", QCP.equals, Long.valueOf(String.valueOf(srcRow))));
                billFilters.add(new QFilter("treeentryentity.material.masterid", QCP.equals, material.getLong("id")));
                DynamicObject probill = QueryServiceHelper.queryOne("pom_mftorder", "id,org,billno,billtype.billformid billtype,treeentryentity.id entryId,treeentryentity.seq entryseq,treeentryentity.material.masterid material,treeentryentity.beginbookdate transmittime,treeentryentity.material.masterid.name materialName,treeentryentity.material.masterid.number materialNumber,treeentryentity.material.masterid.modelnum materialModelnum,treeentryentity.auxproperty auxpty,treeentryentity.producttype producttype,treeentryentity.bomid.version bom,transactiontype.isrework AS isrework,treeentryentity.configuredcode AS configuredcode,treeentryentity.tracknumber AS tracknumber,treeentryentity.material.masterid.isenablematerialversion isenablematerialversion", billFilters.toArray(new QFilter[]{}));
                if (probill == null) {
                    billType = "om_mftorder";
                    probill = QueryServiceHelper.queryOne("om_mftorder", "id,org,billno,billtype.billformid billtype,treeentryentity.id entryId,treeentryentity.seq entryseq,treeentryentity.material.masterid material,treeentryentity.beginbookdate transmittime,treeentryentity.material.masterid.name materialName,treeentryentity.material.masterid.number materialNumber,treeentryentity.material.masterid.modelnum materialModelnum,treeentryentity.auxproperty auxpty,treeentryentity.producttype producttype,treeentryentity.bomid.version bom,transactiontype.isrework AS isrework,treeentryentity.configuredcode AS configuredcode,treeentryentity.tracknumber AS tracknumber,treeentryentity.material.masterid.isenablematerialversion isenablematerialversion", billFilters.toArray(new QFilter[]{}));
                }
                if (probill == null) {
                    billType = "prop_mftorder";
                    probill = QueryServiceHelper.queryOne("prop_mftorder", "id,org,billno,billtype.billformid billtype,treeentryentity.id entryId,treeentryentity.seq entryseq,treeentryentity.material.masterid material,treeentryentity.beginbookdate transmittime,treeentryentity.material.masterid.name materialName,treeentryentity.material.masterid.number materialNumber,treeentryentity.material.masterid.modelnum materialModelnum,treeentryentity.auxproperty auxpty,treeentryentity.producttype producttype,treeentryentity.bomid.version bom,transactiontype.isrework AS isrework,treeentryentity.configuredcode AS configuredcode,treeentryentity.tracknumber AS tracknumber,treeentryentity.material.masterid.isenablematerialversion isenablematerialversion", billFilters.toArray(new QFilter[]{}));
                }
                // A null result from the wrap step is reported further down as an object that
                // already exists.
                saveItem = CostObjectHelper.wrapBillObject4Save(costCenter == null ? 0L : costCenter.getLong("id"), rule, probill, existCostObjectManuEntryIdsMap);
                if (saveItem != null) {
                    // This source type can be overwritten below when the row has its own
                    // srcbilltype column.
                    saveItem.set("srcbilltype", billType);
                }
            } else {
                //处理辅助属性
                if (!"pct_costobject".equals(billFormId) && data.get("auxpty") != null) {
                    setAuxptyParams(data, params);
                }
                // Maps the cost center id (0 when none) to the resolved manufacturing org id,
                // which is 0 when none was found.
                Map<Long, Long> costCenterAndManuOrgMap = new HashMap<Long, Long>(2);
                costCenterAndManuOrgMap.put(costCenter == null ? 0L : costCenter.getLong("id"), manuorg);
                saveItem = CostObjectHelper.wrapMaterialObject4Save(costCenterAndManuOrgMap, costCenter == null ? 0L : costCenter.getLong("id"), rule, params, material);
            }
            // Every path that returns no object ends here with a logged failure and success false.
            // The row is then skipped without saving.
            if (saveItem == null) {
                log.log(bill.getStartIndex(), ResManager.loadKDString("生成的成本核算对象已存在。", "CostObjectImportPlugin_20", "macc-cad-opplugin", new Object[0])).fail();
                billResult.put("success", false);
                dataList.add(billResult);
                continue;
            }
            //设置其他参数
            Map<String, Object> profitCenterMap = (Map<String, Object>) data.get("profitcenter");
            if (profitCenterMap != null) {
                List<QFilter> profitCenterFilters = new ArrayList<>();
                profitCenterFilters.add(new QFilter("number", QCP.equals, profitCenterMap.get("number")));
                profitCenterFilters.add(new QFilter("status", QCP.equals, "C"));
                profitCenterFilters.add(new QFilter("enable", QCP.equals, true));
                DynamicObject profitCenter = BusinessDataServiceHelper.loadSingleFromCache("bd_profitcenter", "id", profitCenterFilters.toArray(new QFilter[0]));
                // Set even when the lookup finds nothing, which writes null into profitcenter.
                saveItem.set("profitcenter", profitCenter);
            }
            Map<String, Object> srcbilltype = (Map<String, Object>) data.get("srcbilltype");
            if (srcbilltype != null) {
                saveItem.set("srcbilltype", srcbilltype.get("number"));
            }
            // The product group is read only for BIZTYPE_FL rows. The loaded record, or null, is
            // also written back into the row's data.
            if (CostObjectEnum.BIZTYPE_FL.getValue().equals(bizTypeStr) && data.get("productgroup") != null) {
                Map<String, Object> proGroupMap = (Map<String, Object>) data.get("productgroup");
                List<QFilter> proGroupFilters = new ArrayList<>();
                proGroupFilters.add(new QFilter("number", QCP.equals, proGroupMap.get("number")));
                proGroupFilters.add(new QFilter("status", QCP.equals, "C"));
                proGroupFilters.add(new QFilter("enable", QCP.equals, true));
                DynamicObject productGroup = BusinessDataServiceHelper.loadSingle("cad_productintogroup", "id,number", proGroupFilters.toArray(new QFilter[0]));
                saveItem.set("productgroup", productGroup);
                data.put("productgroup", productGroup);
            }

            // Overwrites whatever the wrap step set with the values resolved in this method, and
            // mirrors some of them into the row's JSON data.
            saveItem.set("wbs", params.get("wbs"));
            saveItem.set("projectnumber", params.get("projectnumber"));
            saveItem.set("material", material);
            data.put("material", material);
            saveItem.set("org_id", orgId);
            saveItem.set("costaccount", costAccount.getLong("id"));
            // Both the reference field and its _id field are set to the same account id.
            saveItem.set("costaccount_id", costAccount.getLong("id"));
            saveItem.set("costcenter_id", costCenter == null ? 0L : costCenter.getLong("id"));
            data.put("costaccount", costAccount.getLong("id"));
            //备注
            Map<String, String> values = (Map<String, String>) data.get("remark");
            // The remark column is taken as a locale map and turned into a LocaleString; an empty
            // or missing map leaves remark untouched.
            if (!CadEmptyUtils.isEmpty(values)) {
                saveItem.set("remark", LocaleString.fromMap(values));
                data.put("remark", LocaleString.fromMap(values));
            }
            // Every imported object is saved with billstatus A and no auditor or audit date,
            // whatever the wrap step produced.
            saveItem.set("billstatus", "A");
            data.put("billstatus", "A");
            saveItem.set("auditor", null);
            saveItem.set("auditdate", null);
            // Runs the "save" operation on cad_costobject for this one object, with default
            // options.
            OperationResult operResult = OperationServiceHelper.executeOperate("save", "cad_costobject", new DynamicObject[]{saveItem}, OperateOption.create());
            // A null result counts as success. On failure every error and validation message is
            // joined with newlines and logged against the bill's start row.
            if (operResult != null && !operResult.isSuccess()) {
                List<IOperateInfo> errorInfos = operResult.getAllErrorOrValidateInfo();
                if (errorInfos != null) {
                    StringBuilder sb = new StringBuilder();
                    for (IOperateInfo errorInfo : errorInfos) {
                        sb.append(errorInfo.getMessage()).append("\n");
                    }
                    log.log(bill.getStartIndex(), sb.toString()).fail();
                }
                billResult.put("success", false);
            } else {
                billResult.put("success", true);
            }
            dataList.add(billResult);
        }
        logger.info("成本核算对象Excel引入结束");
        apiResult.setData(dataList);
        return apiResult;
    }

    /**
     * Each key of the auxpty map is an aux property name, and each value holds a "number" for that
     * property's value. For example, {"Color": {"number": "R"}} with flexfield "f1" and value id
     * 123 becomes {"f1":123}. Entries whose property, value, value id or flexfield cannot be
     * resolved are skipped.
     */
    private void setAuxptyParams(Map<String, Object> data, Map<String, Object> params) {
        HashMap<String, Object> matAuxptyMap = (HashMap<String, Object>) data.get("auxpty");
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, Object> matAuxpty : matAuxptyMap.entrySet()) {
            String auxptyType = matAuxpty.getKey();
            Object value = matAuxpty.getValue();
            if (value == null) {
                continue;
            }
            HashMap<String, Object> res = (HashMap<String, Object>) value;
            String auxptyNum = res.get("number").toString();
            // Aux properties are found by name, not by number, so the column keys must match the
            // names exactly.
            QFilter filter = new QFilter("name", QCP.equals, auxptyType);

            DynamicObject auxpropertyObj = QueryServiceHelper.queryOne("bd_auxproperty", "id,flexfield", new QFilter[]{filter});

            if (auxpropertyObj == null) {
                continue;
            }
            String flexfield = auxpropertyObj.getString("flexfield");
            Long bd_auxptyId = auxpropertyObj.getLong("id");

            // Finds the value record whose entry number matches and that belongs to the property
            // found above, then reads the entry's value id.
            filter = new QFilter("entryentity.apvaluenum", QCP.equals, auxptyNum);
            filter.and(new QFilter("auxpty", QCP.equals, bd_auxptyId));
            DynamicObject auxptyvalueObj = QueryServiceHelper.queryOne("bd_auxptyvalue", "auxpty,entryentity.auxptyvalueid", new QFilter[]{filter});
            if (auxptyvalueObj == null) {
                continue;
            }

            Long bd_auxptyValue = auxptyvalueObj.getLong("entryentity.auxptyvalueid");
            if (CadEmptyUtils.isEmpty(bd_auxptyValue) || CadEmptyUtils.isEmpty(flexfield)) {
                continue;
            }
            jsonObject.put(flexfield, bd_auxptyValue);
        }


        // When nothing resolved, the method returns and params gets no auxpty entry.
        String value = jsonObject.toJSONString();
        if (CadEmptyUtils.isEmpty(jsonObject)) {
            return;
        }
        // An existing record is reused only when its stored value string equals this JSON exactly,
        // so key order in the serialized JSON affects the match.
        DynamicObject flexauxpropObj = QueryServiceHelper.queryOne("bd_flexauxprop", "id", new QFilter[]{new QFilter("value", QCP.equals, value)});
        if (flexauxpropObj != null) {
            DynamicObject aux = BusinessDataServiceHelper.loadSingle(flexauxpropObj.getLong("id"), "bd_flexauxprop");
            params.put("auxpty", aux);
        } else {
            // Otherwise a new record is created with an id generated for t_bd_flexauxpropdata, the
            // JSON value and the current time.
            DynamicObject aux = BusinessDataServiceHelper.newDynamicObject("bd_flexauxprop");
            //创建主键
            aux.set("id", DB.genLongId("t_bd_flexauxpropdata"));
            aux.set("value", value);
            aux.set("createtime", new Date());
            // The save runs in a new transaction from TX.requiresNew, separate from any
            // surrounding one, and try-with-resources closes the handle.
            try (TXHandle txHandle = TX.requiresNew()) {
                //保存自定义辅助属性
                SaveServiceHelper.save(new DynamicObject[]{aux});
            }
            // The new object is passed on in params whether or not it was persisted with the
            // generated id.
            params.put("auxpty", aux);
        }

    }

}
