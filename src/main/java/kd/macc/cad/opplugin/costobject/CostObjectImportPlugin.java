/*
 * Validates and imports spreadsheet rows as cost objects, with a per-row check pass and a save
 * pass that share only the logger. beforeImportData resolves the cost center, its accounting org,
 * the cost account and the matching rule. It then checks the material and, for RO rules, a
 * released source order row, and builds the number the object would get so it can reject numbers
 * already used in cad_costobject. importData repeats the same lookups, but most of its references
 * are used without null checks, so it expects rows that passed beforeImportData. It builds the
 * record through CostObjectHelper from either the source order or the material, then saves it with
 * status A. setAuxptyParams turns the row's auxiliary properties into a reused or new
 * bd_flexauxprop record.
 */
package kd.macc.cad.opplugin.costobject;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 成本核算对象引入插件
 */
public class CostObjectImportPlugin implements IImportPlugin {

    /**
     * Shared by every method here, both for validation failures and for save or lookup errors.
     */
    private Log logger = LogFactory.getLog(CostObjectImportPlugin.class);

    /**
     * 引入成本核算对象数据，保存之前进行验证
     *
     * @param data       数据: key对应实体标识,value: 对应值
     * @param option     额外参数
     * @param importlogs 错误返回 importlogs.add(new ImportLogger.ImportLog(msg));
     * @return true or false
     */
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // Each failing branch sets msg before returning false, and the finally block turns a
        // non-empty msg into one import log entry. The success path leaves msg null, so a valid
        // row adds nothing to importlogs.
        String msg = null;
        // Any exception thrown inside, for example from JSON parsing or a non-numeric row number,
        // ends in the catch below. The row then fails with the exception message.
        try {
            // 成本中心
            if (data.get("costcenter") == null) {
                msg = ResManager.loadKDString("成本中心编码为空。", "CostObjectImportPlugin_15", "macc-cad-opplugin", new Object[0]);
                return false;
            }
            // Reference fields arrive as JSON text whose "number" key identifies the record;
            // getCostCenter parses it and matches enabled cost centers only.
            DynamicObject costCenter = getCostCenter(data);
            if (costCenter == null) {
                msg = ResManager.loadKDString("成本中心不存在或不可用。", "CostObjectImportPlugin_0", "macc-cad-opplugin", new Object[0]);
                return false;
            }
            // 核算组织
            Object orgId = costCenter.get("accountorg");
            if (orgId == null) {
                msg = ResManager.loadKDString("成本中心没有对应的核算组织，请先设置。", "CostObjectImportPlugin_1", "macc-cad-opplugin", new Object[0]);
                return false;
            }
            // 成本账簿
            if (data.get("costaccount") == null) {
                msg = ResManager.loadKDString("成本账簿编码为空。", "CostObjectImportPlugin_10", "macc-cad-opplugin", new Object[0]);
                return false;
            }
            DynamicObject costAccount = getCostAccount(data);
            if (costAccount == null) {
                msg = ResManager.loadKDString("成本账簿不存在或不可用。", "CostObjectImportPlugin_19", "macc-cad-opplugin", new Object[0]);
                return false;
            }
            // 规则
            DynamicObject rule = CostObjectHelper.getRuleBy(orgId, costAccount.get("id"), costCenter.get("id"));
            if (rule == null) {
                msg = ResManager.loadKDString("没有可用的成本核算对象规则，请先配置。", "CostObjectImportPlugin_2", "macc-cad-opplugin", new Object[0]);
                return false;
            }
            // 生产类型
            String bizTypeStr = rule.getString("biztype");
            // The org id is turned into text and parsed as a long, so a non-numeric value throws
            // and is reported through the outer catch.
            boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(String.valueOf(orgId)));
            // A manufacturing org is required only when the org has multiple factories and the
            // rule type is RO. Here only a non-blank number is checked, not that the org exists.
            if (orgEnableMultiFactory && CostObjectEnum.BIZTYPE_RO.getValue().equals(bizTypeStr)) { // 多工厂
                HashMap manuOrg = data.get("manuorg") == null ? null : JSONUtils.cast(data.get("manuorg").toString(), HashMap.class);
                if (manuOrg == null || StringUtils.isBlank(manuOrg.get("number"))) {
                    msg = ResManager.loadKDString("没有设置生产组织，请先设置。", "CostObjectImportPlugin_3", "macc-cad-opplugin", new Object[0]);
                    return false;
                }
            }
            // 物料
            if (data.get("material") == null) {
                msg = ResManager.loadKDString("产品编码为空。", "CostObjectImportPlugin_16", "macc-cad-opplugin", new Object[0]);
                return false;
            }
            // Only the "number" key of the parsed material map is used; the row is accepted only
            // if that material has status C and is enabled.
            HashMap<String, Object> matMap = JSONUtils.cast(data.get("material").toString(), HashMap.class);
            List<QFilter> matFilters = new ArrayList();
            matFilters.add(new QFilter("number", "=", matMap.get("number")));
            matFilters.add(new QFilter("status", "=", "C"));
            matFilters.add(new QFilter("enable", "=", true));
            DynamicObject material = QueryServiceHelper.queryOne("bd_material", "id,masterid,isuseauxpty,isenablematerialversion,name,number,modelnum", matFilters.toArray(new QFilter[]{}));
            if (material == null) {
                msg = ResManager.loadKDString("产品编码不存在或不可用。", "CostObjectImportPlugin_17", "macc-cad-opplugin", new Object[0]);
                return false;
            }
            // The three flags start true and are cleared only when loading that order entity's
            // metadata throws, which is treated as having no right to view it.
            Boolean canViewPom = true;
            Boolean canViewOm = true;
            Boolean canViewProp = true;
            String billno = null;
            // rulenumberext holds comma-separated option codes, e.g. "CR_CPBM,CR_GGXH" splits into
            // two entries; later branches test membership to decide which suffixes to append.
            String[] ruleNumberExt = rule.getString("rulenumberext").split(",");
            // 编码前缀：规则辅助编码-成本中心编码-
            costCenter = BusinessDataServiceHelper.loadSingle(costCenter.get("id"), "bos_costcenter");
            String ccNumber = costCenter.getString("number") + "-";
            String objRuleAss = rule.getString("objruleass");
            // Example: objruleass "A" and cost center number "CC01" give the prefix "A-CC01-"; an
            // empty objruleass gives just "CC01-".
            objRuleAss = StringUtils.isEmpty(objRuleAss) ? ccNumber : objRuleAss + "-" + ccNumber;
            if (CostObjectEnum.BIZTYPE_RO.getValue().equals(bizTypeStr)) {
                // Each order entity is probed separately, so losing access to one still leaves the
                // others usable.
                try {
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
                // Import goes on if at least one of the three order entities is accessible. The
                // accessible ones are then searched, and a released matching row in any one is
                // enough.
                if ((canViewPom || canViewOm || canViewProp)) {
                    Object srcNum = data.get("srcbillnumber");
                    if (srcNum == null) {
                        msg = ResManager.loadKDString("源单单号为空。", "CostObjectImportPlugin_6", "macc-cad-opplugin", new Object[0]);
                        return false;
                    }
                    Object srcRow = data.get("srcbillrow");
                    if (srcRow == null) {
                        msg = ResManager.loadKDString("源单行号为空。", "CostObjectImportPlugin_7", "macc-cad-opplugin", new Object[0]);
                        return false;
                    }
                    // 单据必须是已下达(计划状态=C)
                    List<QFilter> billFilters = new ArrayList();
                    // The same four filters are reused for all three entities: order number, plan
                    // status C, entry sequence and the material's master id compared with the
                    // loaded material id.
                    billFilters.add(new QFilter("headbillno", "=", srcNum));
                    billFilters.add(new QFilter("planstatus", "=", "C"));
                    // The row number is parsed through its text form, e.g. "3" becomes 3; a
                    // non-numeric value throws and fails the row in the outer catch.
                    billFilters.add(new QFilter("entryseq", "=", Long.valueOf(String.valueOf(srcRow))));
                    billFilters.add(new QFilter("material.masterid", "=", material.getLong("id")));
                    // The checks short-circuit in order pom, om, prop, and an entity is queried
                    // only if its flag is still true.
                    if ((canViewPom && QueryServiceHelper.exists("pom_mftorder_f7", billFilters.toArray(new QFilter[]{})))
                            || (canViewOm && QueryServiceHelper.exists("om_mftorder_f7", billFilters.toArray(new QFilter[]{})))
                            || (canViewProp && QueryServiceHelper.exists("prop_mftorder_f7", billFilters.toArray(new QFilter[]{})))) {
                        // 个性化编码
                        billno = objRuleAss + srcNum + "-" + srcRow;
                        // Example: prefix "A-CC01-", source number "MO001" and row 2 give
                        // "A-CC01-MO001-2". CR_CPBM with material number "M1" makes it
                        // "A-CC01-MO001-2-M1", and CR_GGXH then appends the model number.
                        if (Arrays.asList(ruleNumberExt).contains("CR_CPBM") && !CadEmptyUtils.isEmpty(material.getString("number"))) {
                            billno = billno + "-" + material.getString("number");
                        }
                        if (Arrays.asList(ruleNumberExt).contains("CR_GGXH") && !CadEmptyUtils.isEmpty(material.getString("modelnum"))) {
                            billno = billno + "-" + material.getString("modelnum");
                        }
                    } else {
                        msg = ResManager.loadKDString("工单/委外工单/流程生产不存在或未下达，请检查。", "CostObjectImportPlugin_8", "macc-cad-opplugin", new Object[0]);
                        return false;
                    }
                } else {
                    msg = ResManager.LoadKDString(ResManager.loadKDString("工单/委外工单/流程工单没有权限查看，请联系管理员。", "CostObjectImportPlugin_5", "macc-cad-opplugin", new Object[0]), "CostObjectEditPlugin_0");
                    return false;
                }
            } else if (CostObjectEnum.BIZTYPE_SO.getValue().equals(bizTypeStr)) {
                // For SO rules the production number stands in for the source order, and no source
                // order lookup is made.
                Object srcNum = data.get("producenum");
                if (srcNum == null) {
                    msg = ResManager.loadKDString("生产编号为空。", "CostObjectImportPlugin_13", "macc-cad-opplugin", new Object[0]);
                    return false;
                }
                // Example: prefix "CC01-", material "M1" and production number "P9" give
                // "CC01-M1-P9", with the model number appended when CRN_GGXH is set and the model
                // is non-empty.
                billno = objRuleAss + material.getString("number") + "-" + srcNum;
                if (Arrays.asList(ruleNumberExt).contains("CRN_GGXH") && !CadEmptyUtils.isEmpty(material.getString("modelnum"))) {
                    billno = billno + "-" + material.getString("modelnum");
                }
            } else {
                // Every other rule type numbers by material alone, e.g. "CC01-M1". This branch
                // uses the same CRN_GGXH model suffix as SO.
                billno = objRuleAss + material.getString("number");
                if (Arrays.asList(ruleNumberExt).contains("CRN_GGXH") && !CadEmptyUtils.isEmpty(material.getString("modelnum"))) {
                    billno = billno + "-" + material.getString("modelnum");
                }
            }
            // Uniqueness is checked only within the same accounting org and cost center, so an
            // equal number under another cost center passes.
            List<QFilter> objFilters = new ArrayList();
            objFilters.add(new QFilter("org", "=", Long.parseLong(String.valueOf(orgId))));
            objFilters.add(new QFilter("costcenter", "=", costCenter.getLong("id")));
            objFilters.add(new QFilter("billno", "=", billno));
            if (!QueryServiceHelper.exists("cad_costobject", objFilters.toArray(new QFilter[]{}))) {
                return true;
            } else {
                msg = ResManager.loadKDString("生成的成本核算对象编码重复。", "CostObjectImportPlugin_18", "macc-cad-opplugin", new Object[0]);
                return false;
            }
        } catch (Exception e) {
            // If the exception has no message, the finally block's non-empty test skips it and the
            // row fails without a log entry.
            msg = e.getMessage();
            logger.error("成本核算对象Excel引入-引入前校验错误：", e);
            return false;
        } finally {
            // Runs on every return path, including the successful one, where msg is still null.
            if (StringUtils.isNotEmpty(msg)) {
                ImportLogger.ImportLog log = new ImportLogger.ImportLog(msg);
                importlogs.add(log);
            }
        }
    }

    /**
     * Returns null both when the JSON cannot be parsed (after logging) and when no matching record
     * exists, so callers cannot tell the two apart. A missing "costcenter" key is not guarded
     * here; beforeImportData checks it first.
     */
    private DynamicObject getCostCenter(Map<String, Object> data) {
        HashMap<String, Object> ccMap = null;
        try {
            ccMap = JSONUtils.cast(data.get("costcenter").toString(), HashMap.class);
        } catch (IOException e) {
            logger.error("成本核算对象Excel引入-获取成本中心集合错误：", e);
        }
        if (ccMap == null) {
            return null;
        }
        QFilter numberFilter = new QFilter("number", "=", ccMap.get("number"));
        QFilter enableFilter = new QFilter("enable", "=", true);
        // Only cost centers whose orgduty equals 4 qualify, alongside the number and enabled
        // filters.
        QFilter orgdutyFilter = new QFilter("orgduty", "=", 4L);
        // Only id and accountorg are selected, which is why beforeImportData reloads the full
        // record when it needs the number.
        DynamicObject costCenter = QueryServiceHelper.queryOne("bos_costcenter", "id,accountorg", new QFilter[]{numberFilter, enableFilter, orgdutyFilter});
        return costCenter;
    }

    /**
     * Same pattern as getCostCenter: parse failure is logged and gives null, and only enabled
     * accounts match by number.
     */
    private DynamicObject getCostAccount(Map<String, Object> data) {
        HashMap<String, Object> costAccountMap = null;
        try {
            costAccountMap = JSONUtils.cast(data.get("costaccount").toString(), HashMap.class);
        } catch (IOException e) {
            logger.error("成本核算对象Excel引入-获取成本账簿错误：", e);
        }
        if (costAccountMap == null) {
            return null;
        }
        QFilter acctFilter = new QFilter("number", "=", costAccountMap.get("number"));
        QFilter enableFilter = new QFilter("enable", "=", true);
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id", new QFilter[]{acctFilter, enableFilter});
        return costAccount;
    }

    /**
     * 引入成本核算对象数据
     *
     * @param data       数据: key对应实体标识,value: 对应值
     * @param option     额外参数
     * @param importlogs 错误返回 importlogs.add(new ImportLogger.ImportLog(msg));
     * @return 保存成功的成本核算对象id
     */
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // Returns a list with at most one element, the first saved id; an empty list means nothing
        // was saved.
        logger.info("成本核算对象Excel引入开始");
        List<Object> list = new ArrayList(10);
        Object[] ids = null;
        try {
            // The lookups from beforeImportData are not kept between calls, so they are repeated
            // here; a null cost center or account quietly yields an empty list with no log entry.
            DynamicObject costCenter = getCostCenter(data);
            if (costCenter == null) {
                return list;
            }
            // 核算组织
            Object orgId = costCenter.get("accountorg");
            // 成本账簿
            DynamicObject costAccount = getCostAccount(data);
            if (costAccount == null) {
                return list;
            }
            // 规则
            DynamicObject rule = CostObjectHelper.getRuleBy(orgId, costAccount.get("id"), costCenter.get("id"));
            // 已生成成本对象的工单分录
            Map<String, Set<Long>> existCostObjectManuEntryIdsMap = CostObjectHelper.getExistCostObjectManuEntryIdsMap(Long.parseLong(orgId.toString()), costAccount.getLong("id"), Collections.singletonList(costCenter.getLong("id")), null);

            // 生产类型
            String bizTypeStr = rule.getString("biztype");

            // Missing source number, production number or book date become empty strings rather
            // than null.
            String srcNum = data.get("srcbillnumber") == null ? "" : data.get("srcbillnumber").toString();
            String producenum = data.get("producenum") == null ? "" : data.get("producenum").toString();
            String bookDateStr = data.get("bookdate") == null ? "" : data.get("bookdate").toString();
            // Slashes are turned into dashes so that a date typed as yyyy/MM/dd is parsed the same
            // way as yyyy-MM-dd.
            if (bookDateStr.contains("/")) {
                bookDateStr = bookDateStr.replace("/", "-");
            }
            Date bookDate = DateUtils.parseShortDate(bookDateStr);
            Object srcRow = data.get("srcbillrow");

            // The manufacturing org is optional here; a parse failure raises IOException, which
            // the catch at the end logs as a save failure.
            HashMap<String, Object> manuOrgMap = data.get("manuorg") == null ? null : JSONUtils.cast(data.get("manuorg").toString(), HashMap.class);

            // 物料
            HashMap<String, Object> matMap = JSONUtils.cast(data.get("material").toString(), HashMap.class);
            List<QFilter> matFilters = new ArrayList();
            matFilters.add(new QFilter("number", "=", matMap.get("number")));
            matFilters.add(new QFilter("status", "=", "C"));
            matFilters.add(new QFilter("enable", "=", true));
            // Loaded as a full business object, unlike the validation query, because it is later
            // set directly on the saved record. It is used without a null check.
            DynamicObject material = BusinessDataServiceHelper.loadSingle("bd_material", "id,masterid,isuseauxpty,isenablematerialversion,name,number,modelnum", matFilters.toArray(new QFilter[]{}));

            // 生产组织
            Long manuorg = 0L;
            // manuorg stays 0 when no manufacturing org was given or no enabled org with status C
            // matches its number.
            if (manuOrgMap != null && !CadEmptyUtils.isEmpty(manuOrgMap)) {
                List<QFilter> manuOrgFilters = new ArrayList();
                manuOrgFilters.add(new QFilter("number", "=", manuOrgMap.get("number")));
                manuOrgFilters.add(new QFilter("status", "=", "C"));
                manuOrgFilters.add(new QFilter("enable", "=", true));
                DynamicObject manuOrgObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", manuOrgFilters.toArray(new QFilter[]{}));
                if (manuOrgObj != null) {
                    manuorg = manuOrgObj.getLong("id");
                }
            }
            // Maps the single cost center id to its manufacturing org id, in the form
            // wrapMaterialObject4Save takes.
            Map<Long, Long> costCenterAndManuOrgMap = new HashMap(2);
            costCenterAndManuOrgMap.put(costCenter.getLong("id"), manuorg);

            // 成本核算对象
            DynamicObject saveItem = null;
            // These params are passed to whichever wrap method runs; for non-RO rules
            // setAuxptyParams may add "auxpty".
            Map<String, Object> params = new HashMap(16);
            params.put("producenum", producenum);
            params.put("bookdate", bookDate);
            params.put("costaccount", costAccount.getLong("id"));

            // Resolution here differs from validation: it filters on billno, a task status other
            // than A and the tree entry seq, rather than headbillno and plan status C.
            if (CostObjectEnum.BIZTYPE_RO.getValue().equals(bizTypeStr)) {
                // 单据必须是已下达(任务状态不等于A)
                List<QFilter> billFilters = new ArrayList();
                billFilters.add(new QFilter("billno", "=", srcNum));
                billFilters.add(new QFilter("treeentryentity.taskstatus", "!=", "A"));
                billFilters.add(new QFilter("treeentryentity.seq", "=", Long.valueOf(String.valueOf(srcRow))));
                billFilters.add(new QFilter("treeentryentity.material.masterid", "=", material.getLong("id")));
                // Tried in the order pom, om, prop, and the first non-null row wins; the selected
                // columns are the fields the wrap method reads from the order row.
                DynamicObject probill = QueryServiceHelper.queryOne("pom_mftorder", "id,org,billno,billtype.billformid billtype,treeentryentity.id entryId,treeentryentity.seq entryseq,treeentryentity.material.masterid material,treeentryentity.beginbookdate transmittime,treeentryentity.material.masterid.name materialName,treeentryentity.material.masterid.number materialNumber,treeentryentity.material.masterid.modelnum materialModelnum,treeentryentity.auxproperty auxpty,treeentryentity.producttype producttype,treeentryentity.bomid.version bom,transactiontype.isrework AS isrework,treeentryentity.configuredcode AS configuredcode,treeentryentity.tracknumber AS tracknumber,treeentryentity.material.masterid.isenablematerialversion isenablematerialversion", billFilters.toArray(new QFilter[]{}));
                if (probill == null) {
                    probill = QueryServiceHelper.queryOne("om_mftorder", "id,org,billno,billtype.billformid billtype,treeentryentity.id entryId,treeentryentity.seq entryseq,treeentryentity.material.masterid material,treeentryentity.beginbookdate transmittime,treeentryentity.material.masterid.name materialName,treeentryentity.material.masterid.number materialNumber,treeentryentity.material.masterid.modelnum materialModelnum,treeentryentity.auxproperty auxpty,treeentryentity.producttype producttype,treeentryentity.bomid.version bom,transactiontype.isrework AS isrework,treeentryentity.configuredcode AS configuredcode,treeentryentity.tracknumber AS tracknumber,treeentryentity.material.masterid.isenablematerialversion isenablematerialversion", billFilters.toArray(new QFilter[]{}));
                }
                if (probill == null) {
                    probill = QueryServiceHelper.queryOne("prop_mftorder", "id,org,billno,billtype.billformid billtype,treeentryentity.id entryId,treeentryentity.seq entryseq,treeentryentity.material.masterid material,treeentryentity.beginbookdate transmittime,treeentryentity.material.masterid.name materialName,treeentryentity.material.masterid.number materialNumber,treeentryentity.material.masterid.modelnum materialModelnum,treeentryentity.auxproperty auxpty,treeentryentity.producttype producttype,treeentryentity.bomid.version bom,transactiontype.isrework AS isrework,treeentryentity.configuredcode AS configuredcode,treeentryentity.tracknumber AS tracknumber,treeentryentity.material.masterid.isenablematerialversion isenablematerialversion", billFilters.toArray(new QFilter[]{}));
                }
                // 生成保存的成本对象（工单）
                saveItem = CostObjectHelper.wrapBillObject4Save(costCenter.getLong("id"), rule, probill, existCostObjectManuEntryIdsMap, params);
            } else {
                // Auxiliary properties are applied only for non-RO rules; RO objects take them
                // from the order row instead.
                if (data.get("auxpty") != null) {
                    setAuxptyParams(data, params);
                }
                // 生成保存的成本对象（物料）
                saveItem = CostObjectHelper.wrapMaterialObject4Save(costCenterAndManuOrgMap, costCenter.getLong("id"), rule, params, material);

            }

            // A null result from the wrap method means no record could be built; the row then
            // returns an empty list without adding an import log.
            if (saveItem == null) {
                logger.info("成本核算对象Excel引入-saveItem：" + saveItem);
                return list;
            }

            // A product group is applied only for FL rules; if no enabled group with status C
            // matches, the field is set to null.
            if (CostObjectEnum.BIZTYPE_FL.getValue().equals(bizTypeStr) && data.get("productgroup") != null) {
                HashMap<String, Object> proGroupMap = JSONUtils.cast(data.get("productgroup").toString(), HashMap.class);
                List<QFilter> proGroupFilters = new ArrayList();
                proGroupFilters.add(new QFilter("number", "=", proGroupMap.get("number")));
                proGroupFilters.add(new QFilter("status", "=", "C"));
                proGroupFilters.add(new QFilter("enable", "=", true));
                DynamicObject productGroup = BusinessDataServiceHelper.loadSingle("cad_productintogroup", "id,number", proGroupFilters.toArray(new QFilter[]{}));
                saveItem.set("productgroup", productGroup);
            }

            // When a WBS is given, the project number comes from the WBS's project. Both fields
            // become null if no enabled WBS with status C matches.
            if (data.get("wbs") != null) {
                HashMap<String, Object> wbsMap = JSONUtils.cast(data.get("wbs").toString(), HashMap.class);
                List<QFilter> wbsFilters = new ArrayList();
                wbsFilters.add(new QFilter("number", "=", wbsMap.get("number")));
                wbsFilters.add(new QFilter("status", "=", "C"));
                wbsFilters.add(new QFilter("enable", "=", true));
                DynamicObject wbs = BusinessDataServiceHelper.loadSingle("bd_wbs", "id,number,project", wbsFilters.toArray(new QFilter[]{}));
                saveItem.set("wbs", wbs);
                saveItem.set("projectnumber", wbs == null ? null : wbs.getDynamicObject("project"));
            }
            // Set after wrapping so the saved material is always the one loaded from the row's
            // number.
            saveItem.set("material", material);
            // The remark is expected as a map of locale to text; the cast fails with
            // ClassCastException, which is not caught here, if it has another shape.
            Map<String, String> values = (HashMap) data.get("remark");
            if (!CadEmptyUtils.isEmpty(values)) {
                saveItem.set("remark", LocaleString.fromMap(values));
            }
            // 单据状态
            saveItem.set("billstatus", "A");

            // Saved with the entity type taken from metadata; only the first returned id is
            // reported below.
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("cad_costobject");
            ids = SaveServiceHelper.save(type, new DynamicObject[]{saveItem});

        } catch (IOException e) {
            // Only IOException from JSON casting is caught and logged to importlogs; other
            // exceptions propagate out of importData.
            logger.error("成本核算对象Excel引入-保存失败：", e);
            ImportLogger.ImportLog log = new ImportLogger.ImportLog(String.format(ResManager.loadKDString("成本核算对象Excel导入保存失败：%s。", "CostObjectImportPlugin_11", "macc-cad-opplugin", new Object[0]), e.getMessage()));
            importlogs.add(log);
        }

        // An id is present only after a successful save; every other path returns the empty list.
        if (ids != null && ids.length != 0) {
            list.add(ids[0]);
            return list;
        } else {
            logger.info("成本核算对象Excel引入结束");
            return list;
        }
    }

    /**
     * 处理辅助属性，只有存在对应的辅助属性才继续新增。
     *
     * @param data
     * @param params
     */
    private void setAuxptyParams(Map<String, Object> data, Map<String, Object> params) {
        // The row's auxpty value is a map from property name to a map whose "number" key holds the
        // value code.
        HashMap<String, Object> matAuxptyMap = (HashMap<String, Object>) data.get("auxpty");
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, Object> matAuxpty : matAuxptyMap.entrySet()) {
            String auxptyType = matAuxpty.getKey(); // 辅助属性名称
            Object value = matAuxpty.getValue(); // 辅助属性值
            // Null values are skipped, so a property left blank in the row adds nothing to the
            // combination.
            if (value == null) {
                continue;
            }
            HashMap<String, Object> res = (HashMap<String, Object>) value;
            String auxptyNum = res.get("number").toString(); //辅助属性值编码
            // flexfield
            QFilter filter = new QFilter("name", "=", auxptyType);
            DynamicObject auxpropertyObj = QueryServiceHelper.queryOne("bd_auxproperty", "id,flexfield", new QFilter[]{filter});
            if (auxpropertyObj == null) {
                continue;
            }
            String flexfield = auxpropertyObj.getString("flexfield");
            Long bd_auxptyId = auxpropertyObj.getLong("id"); // 辅助属性id
            // 辅助属性值id
            filter = new QFilter("entryentity.apvaluenum", "=", auxptyNum);
            filter.and(new QFilter("auxpty", "=", bd_auxptyId));
            DynamicObject auxptyvalueObj = QueryServiceHelper.queryOne("bd_auxptyvalue", "auxpty,entryentity.auxptyvalueid", new QFilter[]{filter});
            if (auxptyvalueObj == null) {
                continue;
            }
            Long bd_auxptyValue = auxptyvalueObj.getLong("entryentity.auxptyvalueid"); // 辅助属性值id
            // Both the value id and the flex field are needed. Example: flex field "f1" with value
            // id 100 adds the entry f1:100 to the JSON object.
            if (!CadEmptyUtils.isEmpty(bd_auxptyValue) && !CadEmptyUtils.isEmpty(flexfield)) {
                jsonObject.put(flexfield, bd_auxptyValue);
            }
        }
        // The serialized JSON string doubles as the lookup key for an existing combination in
        // bd_flexauxprop.value.
        String value = jsonObject.toJSONString();
        // If no property resolved, params gets no auxpty and the object is built without one.
        if (CadEmptyUtils.isEmpty(jsonObject)) {
            return;
        }
        // 辅助属性值集合（弹性域）
        DynamicObject flexauxpropObj = QueryServiceHelper.queryOne("bd_flexauxprop", "id", new QFilter[]{new QFilter("value", "=", value)});
        if (flexauxpropObj != null) {
            DynamicObject aux = BusinessDataServiceHelper.loadSingle(flexauxpropObj.getLong("id"), "bd_flexauxprop");
            params.put("auxpty", aux);
        } else {
            // Otherwise a new combination is created, with its id generated from the
            // t_bd_flexauxpropdata id sequence.
            DynamicObject aux = BusinessDataServiceHelper.newDynamicObject("bd_flexauxprop");
            aux.set("id", DB.genLongId("t_bd_flexauxpropdata"));
            aux.set("value", value);
            aux.set("createtime", new Date());
            // The new combination is saved in a separate new transaction, and then the in-memory
            // object is passed on in params.
            try (TXHandle txHandle = TX.requiresNew();) {
                SaveServiceHelper.save(new DynamicObject[]{aux});
            }
            params.put("auxpty", aux);
        }
    }

}
