/*
 * Checks cost objects before unaudit, save and submit, and records failures per entity through
 * addErrorMessage. Unaudit rejects objects that are settled or referenced elsewhere. Save and
 * submit make one pass per entity: ids are read whether a field holds a loaded object or a raw
 * Long. Then material, auxiliary property, weight, product group, source-order and duplicate
 * checks apply according to biztype, with most errors prefixed by the operation's failure text.
 * Calculation-rule lookups are cached per org, cost account and cost center within one call.
 */
package kd.macc.cad.opplugin.costobject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 成本核算对象反审核校验器  & 其它操作保存校验器
 *
 */
public class CostObjectOpValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(CostObjectOpValidator.class);

    @Override
    public void validate(){
        ExtendedDataEntity[] datas = this.dataEntities;
        String opSaveErr;
        String opSubmitErr;
        // Operation keys other than these three pass with no checks; save and submit share check
        // and differ only in the prefix text.
        switch (getOperateKey()) {
            case "unaudit" :
                this.isRelated(datas);
                break;
            case "save":
                opSaveErr = ResManager.loadKDString("保存失败。", "CostObjectOpValidator_13",
                        "macc-cad-opplugin",
                        new Object[0]);
                this.check(datas, opSaveErr);
                break;
            case "submit":
                opSubmitErr = ResManager.loadKDString("提交失败。", "CostObjectOpValidator_14",
                        "macc-cad-opplugin",
                        new Object[0]);
                this.check(datas, opSubmitErr);
                break;
            default:
                break;
        }
    }

    /**
     * 反审核前校验
     * @param dataEntitys
     */
    protected void isRelated(ExtendedDataEntity[] dataEntitys) {
        // Entities are keyed by their primary key parsed as a long; bizstatus "A" marks the
        // unsettled ones, and any other value counts as settled.
        Map<Long, ExtendedDataEntity> settledMap = new HashMap(16);
        Map<Long, ExtendedDataEntity> noSettledMap = new HashMap(16);
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject item = dataEntity.getDataEntity();
            if (item.getString("bizstatus").equals("A")) {
                noSettledMap.put(Long.parseLong(item.getPkValue().toString()), dataEntity);
            } else {
                settledMap.put(Long.parseLong(item.getPkValue().toString()), dataEntity);
            }
        }

        // Only unsettled objects are checked for references; the helper returns, per referenced
        // entity, the text that fills the %s of the message below.
        Map<ExtendedDataEntity, String> infoMap = CostObjectHelper.getCostObjectRelatedInfo(noSettledMap);
        logger.info("成本核算对象反审核操作-引用成本核算对象的集合："+infoMap.values());
        // Every settled object fails with the settled message, and each referenced one fails with
        // the reference message.
        if (!CadEmptyUtils.isEmpty(infoMap) || !CadEmptyUtils.isEmpty(settledMap)) {
            for (Map.Entry<Long, ExtendedDataEntity> settled : settledMap.entrySet()) {
                String aTips = ResManager.loadKDString("反审核失败，当前成本核算对象已结算。", "CostObjectOpValidator_0",
                        "macc-cad-opplugin", new Object[0]);
                addErrorMessage(settled.getValue(), aTips);
            }
            for (Map.Entry<ExtendedDataEntity, String> info : infoMap.entrySet()) {
                String aTips = ResManager.loadKDString("反审核失败，当前成本核算对象已经被%s引用。", "CostObjectOpValidator_1",
                        "macc-cad-opplugin", new Object[0]);
                addErrorMessage(info.getKey(), String.format(aTips, info.getValue()));
            }
        }
    }

    /**
     * Runs all save and submit checks per entity; opSaveErr is the localized prefix filled into
     * most messages. matCheckMap lives for one call and caches, per org@costAccount@costCenter
     * key, whether a product code is required. For example, key "100@5@30" is computed for the
     * first material-less entity and reused for later ones with the same ids.
     */
    protected void check(ExtendedDataEntity[] dataEntitys, String opSaveErr) {
        Map<String, Boolean> matCheckMap = new HashMap(16);
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject item = dataEntity.getDataEntity();

            // org, costcenter, costaccount and bomversion may arrive as loaded objects or as bare
            // Long ids. Both forms yield the id; any other value leaves 0, which the filters below
            // compare against as is.
            Long orgId = 0L;
            if (item.get("org") instanceof DynamicObject){
                orgId = item.getLong("org.id");
            } else if (item.get("org") instanceof Long) {
                orgId = item.getLong("org");
            }

            long costCenter = 0L;
            if (item.get("costcenter") instanceof DynamicObject){
                costCenter = item.getLong("costcenter.id");
            } else if (item.get("costcenter") instanceof Long) {
                costCenter = item.getLong("costcenter");
            }

            long costAccount = 0L;
            if (item.get("costaccount") instanceof DynamicObject){
                costAccount = item.getLong("costaccount.id");
            } else if (item.get("costaccount") instanceof Long) {
                costAccount = item.getLong("costaccount");
            }

            long bomversion = 0L;
            if (item.get("bomversion") instanceof DynamicObject){
                bomversion = item.getLong("bomversion.id");
            } else if (item.get("bomversion") instanceof Long) {
                bomversion = item.getLong("bomversion");
            }

            String calMethod = item.getString("biztype");
            DynamicObject mat = item.getDynamicObject("material");
            // XM and WBS types never need a material here; for other types, a missing material or
            // an id of 0 triggers the rule check.
            if (!CostObjectEnum.BIZTYPE_XM.getValue().equals(calMethod)
                    && !CostObjectEnum.BIZTYPE_WBS.getValue().equals(calMethod)
                    && (mat == null || CadEmptyUtils.isEmpty(mat.getLong("id")))) {
                if (!matCheckMap.containsKey(orgId+"@"+costAccount+"@"+costCenter)) {
                    // Resolves the calculation dimensions behind the cost object rules for this
                    // single cost center, then reads their calcrule text.
                    Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(orgId, costAccount,
                            Collections.singletonList(costCenter));
                    Set<Long> calDimensionIds = CostObjectHelper.getCalDimensionIds(orgId,
                            Collections.singletonList(costCenter), objRules);
                    DynamicObjectCollection calcDimensions = QueryServiceHelper.query(
                            "cad_costcalcdimension",
                            "calcrule",
                            new QFilter[]{new QFilter("id", QCP.in, calDimensionIds)}
                    );
                    if (!CadEmptyUtils.isEmpty(calcDimensions)) {
                        for (DynamicObject calcDimension : calcDimensions) {
                            String calcRule = calcDimension.getString("calcrule");
                            // A dimension whose calcrule contains the RULE_CP value makes the
                            // product code mandatory for this key; the first match ends the scan.
                            if (!CadEmptyUtils.isEmpty(calcRule) && calcRule.contains(CostObjectEnum.RULE_CP.getValue())) {
                                matCheckMap.put(orgId+"@"+costAccount+"@"+costCenter, Boolean.TRUE);
                                break;
                            }
                        }
                    }
                    // FALSE is stored when no rule matched or no dimensions were found, so the key
                    // is not queried again.
                    if (!matCheckMap.containsKey(orgId+"@"+costAccount+"@"+costCenter)) {
                        matCheckMap.put(orgId+"@"+costAccount+"@"+costCenter, Boolean.FALSE);
                    }
                }

                if (matCheckMap.get(orgId + "@" + costAccount + "@" + costCenter)) {
                    String aTips = ResManager.loadKDString("%s产品编码不能为空。", "CostObjectOpValidator_2", "macc-cad-opplugin", new Object[0]);
                    addErrorMessage(dataEntity, String.format(aTips, opSaveErr));
                }
            }

            // auxpty may be a loaded object or a nonzero Long id, which is loaded from cache as
            // bd_flexauxprop; otherwise it stays null, and the filters below use 0.
            DynamicObject auxpty = null;
            if (item.get("auxpty") instanceof DynamicObject) {
                auxpty = item.getDynamicObject("auxpty");
            } else if (item.get("auxpty") instanceof Long && !CadEmptyUtils.isEmpty(item.getLong("auxpty"))) {
                auxpty = BusinessDataServiceHelper.loadSingleFromCache(item.getLong("auxpty"), "bd_flexauxprop");
            }

            // For non-RO types whose material has auxiliary properties enabled, the helper returns
            // a non-empty message when a required auxiliary value is missing.
            if (!CostObjectEnum.BIZTYPE_RO.getValue().equals(calMethod) && BomRouterHelper.isEnableAuxprop(mat)) {
                String error = BomRouterHelper.validateAuxptyMustInput(mat, auxpty);
                if (StringUtils.isNotEmpty(error)) {
                    addErrorMessage(dataEntity, opSaveErr + error);
                }
            }
            // compareTo makes zero at any scale, such as 0.00, fail along with null; only these
            // two cases are checked.
            BigDecimal weight = item.getBigDecimal("weight");
            if (weight == null) {
            	addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s分配权重不能为空。", 
						"CostObjectOpValidator_9", "macc-cad-opplugin", new Object[0]), opSaveErr));
            }else if(BigDecimal.ZERO.compareTo(weight) == 0) {
            	addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s分配权重不能为0。", 
						"CostObjectOpValidator_10", "macc-cad-opplugin", new Object[0]), opSaveErr));
            }

            // FL objects need both a product group and a product type; each missing one adds its
            // own error, and the membership query runs only when both are present.
            if(CostObjectEnum.BIZTYPE_FL.getValue().equals(calMethod))
            {
                DynamicObject productGroup = item.getDynamicObject("productgroup");
                String productType = item.getString("producttype");

                if(productGroup == null)
                {
                	addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s产品组不能为空。", 
							"CostObjectOpValidator_11", "macc-cad-opplugin", new Object[0]), opSaveErr));
                }
                if(productType == null)
                {
                	addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s产品类型不能为空。", 
							"CostObjectOpValidator_12", "macc-cad-opplugin", new Object[0]), opSaveErr));
                }

                if(productGroup != null && productType != null)
                {
                    // The group must be a type "1" group of this org with an entry matching
                    // product type, material, BOM version and auxpty id, where a null auxpty
                    // matches 0.
                    QFilter filter = new QFilter("id", QCP.equals,productGroup.getLong("id"));
                    filter.and(new QFilter("calorg", QCP.equals, orgId));
                    filter.and(new QFilter("grouptype", QCP.equals, "1"));
                    filter.and(new QFilter("entryentity.producttype", QCP.equals, productType));
                    filter.and(new QFilter("entryentity.material", QCP.equals, item.getLong("material.id")));
                    filter.and(new QFilter("entryentity.matversion", QCP.equals, bomversion));
                    filter.and(new QFilter("entryentity.auxpty", QCP.equals, auxpty == null? 0L: auxpty.getLong("id")));

                    boolean exists = QueryServiceHelper.exists("cad_productintogroup", new QFilter[]{filter});
                    if(!exists)
                    {
                    	addErrorMessage(dataEntity, String.format(ResManager.loadKDString("成本核算对象的产品和产品组没有关联关系。", 
								"CostObjectOpValidator_19", "macc-cad-opplugin", new Object[0]), opSaveErr));
                    }
                }
            }

            //相同核算组织+成本账簿+成本中心+物料+生产编号，核算对象开启校验
            List<QFilter> filters = new ArrayList(10);
            // filters is a new list for each entity; SO fills it first, and each later section
            // clears it before reuse.
            if(CostObjectEnum.BIZTYPE_SO.getValue().equals(calMethod)){
                // Excluding the entity's own id lets an existing object be saved again;
                // costaccount in {costAccount, 0} makes objects without a cost account count as
                // duplicates too.
                filters.add(new QFilter("id", QCP.not_equals, item.getPkValue()));
                filters.add(new QFilter("org", QCP.equals, orgId));
                filters.add(new QFilter("costaccount", QCP.in, new Long[]{costAccount, 0L}));
                filters.add(new QFilter("costcenter", QCP.equals, costCenter));
                filters.add(new QFilter("material", QCP.equals, item.getLong("material.id")));
                filters.add(new QFilter("producenum", QCP.equals, item.getString("producenum")));
                filters.add(new QFilter("bomversion", QCP.equals, bomversion));
                filters.add(new QFilter("auxpty", QCP.equals, auxpty == null ? 0L : auxpty.getLong("id")));
                if (QueryServiceHelper.exists("cad_costobject", filters.toArray(new QFilter[0]))){
                	addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s在该核算组织和成本中心下，该“物料+生产”编号已存在成本核算对象。", 
							"CostObjectOpValidator_15", "macc-cad-opplugin", new Object[0]), opSaveErr));
                }
            }

            //相同核算组织+成本账簿+成本中心+物料，核算对象开启校验
            if (CostObjectEnum.BIZTYPE_PZ.getValue().equals(calMethod)
                    || CostObjectEnum.BIZTYPE_FL.getValue().equals(calMethod) ){
                // PZ and FL use the SO key without producenum, allowing one object per org,
                // account, cost center, material, BOM version and auxpty.
                filters.clear();
                filters.add(new QFilter("id", QCP.not_equals, item.getPkValue()));
                filters.add(new QFilter("org", QCP.equals, orgId));
                filters.add(new QFilter("costaccount", QCP.in, new Long[]{costAccount, 0L}));
                filters.add(new QFilter("costcenter", QCP.equals, costCenter));
                filters.add(new QFilter("material", QCP.equals, item.getLong("material.id")));
                filters.add(new QFilter("bomversion", QCP.equals, bomversion));
                filters.add(new QFilter("auxpty", QCP.equals, auxpty == null ? 0L : auxpty.getLong("id")));
                if (QueryServiceHelper.exists("cad_costobject", filters.toArray(new QFilter[0]))) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s在当前核算组织、成本账簿、成本中心下，该物料已存在成本核算对象。", 
							"CostObjectOpValidator_16", "macc-cad-opplugin", new Object[0]), opSaveErr));
                }
            }

            if(CostObjectEnum.BIZTYPE_RO.getValue().equals(calMethod))
            {
                String producttype = item.getString("producttype");
                Boolean isoutsource = item.getBoolean("isoutsource");
                String srcBillNumber = item.getString("srcbillnumber");
                String srcBillrow = item.getString("srcbillrow");

                // RO objects must match the product type on the source order row found by bill
                // number and row sequence; srcbillrow is parsed as a long.
                QFilter filter = new QFilter("billno", QCP.equals, srcBillNumber);
                filter.and(new QFilter("treeentryentity.seq", QCP.equals, Long.parseLong(srcBillrow)));
                DynamicObject mftOrder = null;
                // Outsourced objects are looked up in om_mftorder, others in pom_mftorder.
                if (isoutsource) {
                    mftOrder = QueryServiceHelper.queryOne("om_mftorder",
                            "treeentryentity.producttype producttype", new QFilter[] { filter });
                }
                else {
                    mftOrder = QueryServiceHelper.queryOne("pom_mftorder",
                            "treeentryentity.producttype producttype", new QFilter[] { filter });
                }

                // A found row with an equal product type skips to the next entity. No row, or a
                // different type, gives the error below, which carries no operation prefix.
                if ((mftOrder != null) && (mftOrder.getString("producttype").equals(producttype))) {
                    continue;
                }
                String tips = ResManager.loadKDString("保存失败，成本核算对象与源单对应行的产品类型不一致，请重新设置。", "CostObjectOpValidator_7",
                        "macc-cad-opplugin", new Object[0]);
                addErrorMessage(dataEntity, tips);
            }

            //相同核算组织+成本账簿+项目号，核算对象开启校验
            if (CostObjectEnum.BIZTYPE_XM.getValue().equals(calMethod)) {
                // XM duplicates are searched in pct_costobject, matching the same biztype and
                // project number id.
                filters.clear();
                filters.add(new QFilter("id", QCP.not_equals, item.getPkValue()));
                filters.add(new QFilter("org", QCP.equals, orgId));
                filters.add(new QFilter("costaccount", QCP.in, new Long[]{costAccount, 0L}));
                filters.add(new QFilter("biztype", QCP.equals, calMethod));
                filters.add(new QFilter("projectnumber", QCP.equals, item.getLong("projectnumber.id")));
                if (QueryServiceHelper.exists("pct_costobject", filters.toArray(new QFilter[0]))) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s在当前核算组织和成本账簿下，该项目号已存在成本核算对象。", 
							"CostObjectOpValidator_17", "macc-cad-opplugin", new Object[0]), opSaveErr));
                }
            }

            //相同核算组织+成本账簿+WBS，核算对象开启校验
            if (CostObjectEnum.BIZTYPE_WBS.getValue().equals(calMethod)) {
                // Same as the XM check, keyed by the WBS id instead of the project number.
                filters.clear();
                filters.add(new QFilter("id", QCP.not_equals, item.getPkValue()));
                filters.add(new QFilter("org", QCP.equals, orgId));
                filters.add(new QFilter("costaccount", QCP.in, new Long[]{costAccount, 0L}));
                filters.add(new QFilter("biztype", QCP.equals, calMethod));
                filters.add(new QFilter("wbs", QCP.equals, item.getLong("wbs.id")));
                if (QueryServiceHelper.exists("pct_costobject", filters.toArray(new QFilter[0]))) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s在当前核算组织和成本账簿下，该WBS号已存在成本核算对象。", 
							"CostObjectOpValidator_18", "macc-cad-opplugin", new Object[0]), opSaveErr));
                }
            }
        }

    }
}
