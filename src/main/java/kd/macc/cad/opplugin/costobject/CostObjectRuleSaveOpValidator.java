/*
 * Validates cost object rules according to the operation key. Save and submit check that the
 * number is unique, then check the cost account, match the business type against the rule, and
 * look for duplicate combinations. Enable and audit both go through validateAuditAndEnable, while
 * unaudit and disable refuse rules that cost objects already reference. One dataMap is shared by
 * all entities in a call, so two rules with the same combination enabled or audited together fail
 * on the second one. The appnumber option decides the combination: eca and pct add the business
 * type and calculation dimension, and other apps exclude XM and WBS business types instead.
 */
package kd.macc.cad.opplugin.costobject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.GroupCostHelper;

/**
 * 成本核算对象规则保存的验证器
 */
public class CostObjectRuleSaveOpValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.dataEntities;
        // dataMap lives for one validate call and collects the key of each entity that passed
        // enable or audit, so later entities in the batch are compared with earlier ones.
        Map<String, ExtendedDataEntity> dataMap = new HashMap<>();

        for (int i = 0; i < datas.length; i++) {
            ExtendedDataEntity dataEntity = datas[i];
            switch (this.getOperateKey()) {
                case "save":
                case "submit":
                    validateSave(dataEntity);
                    break;
                case "enable":
                    validateEnable(dataEntity, dataMap);// 启用
                    break;
                case "audit":
                    validateAudit(dataEntity, dataMap);
                    break;
                case "unaudit":
                    validateRefCostObjects(dataEntity, "unaudit");
                    break;
                case "disable":
                    validateDisable(dataEntity);// 禁用
                    break;
                // Any operation key other than the six listed gets no check here.
                default:
                    break;
            }
        }
    }

    /**
     * 验证当前规则是否已生成成本核算对象
     */
    private void validateRefCostObjects(ExtendedDataEntity dataEntity, String operateKey) {
        DynamicObject item = dataEntity.getDataEntity();
        // Any cad_costobject row whose costobjectrule equals this rule's id blocks the operation.
        // operateKey only picks the message, and any value other than unaudit gives the disable
        // text.
        if (QueryServiceHelper.exists("cad_costobject",
                new QFilter[]{new QFilter("costobjectrule", "=", item.getLong("id"))})) {
            String message = "";
            if ("unaudit".equals(operateKey)) {
                message = ResManager.loadKDString("反审核失败，当前规则已生成了成本核算对象。",
                        "CostObjectRuleSaveOpValidator_16", "macc-cad-opplugin", new Object[0]);
            } else {
                message = ResManager.loadKDString("禁用失败，当前规则已生成了成本核算对象。",
                        "CostObjectRuleSaveOpValidator_14", "macc-cad-opplugin", new Object[0]);
            }
            addErrorMessage(dataEntity, message);
        }
    }

    /**
     * 保存验证
     *
     * @param dataEntity
     */
    protected void validateSave(ExtendedDataEntity dataEntity) {
        DynamicObject item = dataEntity.getDataEntity();
        List<QFilter> filters = new ArrayList<>();
        // Excluding the rule's own pk stops a resave of an existing rule from matching itself.
        filters.add(new QFilter("id", "!=", item.getPkValue()));
        filters.add(new QFilter("number", "=", item.getString("number")));

        /**
         * 编码校验
         */
        if (QueryServiceHelper.exists("cad_costobjectrule",
                filters.toArray(new QFilter[filters.size()]))) {
            // A duplicate number adds an error but checking continues, so one save can report
            // several messages.
            addErrorMessage(dataEntity, ResManager.loadKDString("保存失败，编码重复。",
                    "CostObjectRuleSaveOpValidator_15", "macc-cad-opplugin", new Object[0]));
        }

        /**
         * 集团成本核算“剔除加价”模式下的成本账簿，不允许维护
         */
        DynamicObject costAccount = item.getDynamicObject("costaccount");
        // A rule without a cost account skips the elimination-price check.
        if (null != costAccount) {
            long costAccountId = costAccount.getLong("id");
            boolean isGroupCostAccount = GroupCostHelper.isEliminPrice(costAccountId);
            if (isGroupCostAccount) {
                addErrorMessage(dataEntity, ResManager.loadKDString(
                        "集团成本核算“剔除加价”模式下，集团组织、法人组织的集团成本账簿的成本核算对象规则不允许维护。",
                        "CostObjectRuleSaveOpValidator_13", "macc-cad-opplugin", new Object[0]));
                // Returning here skips the business type match and both repeat checks, so at most
                // the duplicate-number message appears alongside this one.
                return;
            }
        }

        /**
         * 成本核算维度与成本计算方法不匹配时，保存失败。
         */
        String bizType = item.getString("biztype");
        String rule = item.getString("rule");
        // Each business type requires one rule value: PZ and FL share RULE_CP, and SP and XM share
        // RULE_SP. For example, biztype SO with any rule other than RULE_PN fails. A blank or
        // unlisted business type is not checked.
        if (StringUtils.isNotBlank(bizType)) {
            switch (bizType) {
                case "RO":
                    validateRule(rule, CostObjectEnum.RULE_SN.getValue(), dataEntity);
                    break;
                case "SO":
                    validateRule(rule, CostObjectEnum.RULE_PN.getValue(), dataEntity);
                    break;
                case "PZ":
                    validateRule(rule, CostObjectEnum.RULE_CP.getValue(), dataEntity);
                    break;
                case "FL":
                    validateRule(rule, CostObjectEnum.RULE_CP.getValue(), dataEntity);
                    break;
                case "SW":
                    validateRule(rule, CostObjectEnum.RULE_SW.getValue(), dataEntity);
                    break;
                case "SP":
                    validateRule(rule, CostObjectEnum.RULE_SP.getValue(), dataEntity);
                    break;
                case "XM":
                    validateRule(rule, CostObjectEnum.RULE_SP.getValue(), dataEntity);
                    break;
                case "WBS":
                    validateRule(rule, CostObjectEnum.RULE_WBS.getValue(), dataEntity);
                    break;
                default:
                    break;
            }
        }

        /**
         * 重复校验：相同组合已有规则关联了成本核算对象时，不允许保存。
         */
        String appNum = this.getOption().getVariables().get("appnumber");
        // validateRepeat compares against other rules with the same combination, and the query
        // below compares against cost objects already generated for it, so either check can fail
        // the save.
        validateRepeat(dataEntity);
        // The list is reused, so clearing it drops the number filter before the combination
        // filters are added.
        filters.clear();
        filters.add(new QFilter("id", "!=", item.getPkValue()));
        // On cad_costobject the organization field is org, while on the rule it is accountorg.
        filters.add(new QFilter("org", "=", item.getLong("accountorg.id")));
        filters.add(new QFilter("costcenter", "=", item.getLong("costcenter.id")));
        filters.add(new QFilter("costaccount", "=", item.getLong("costaccount.id")));
        String biztype = item.getString("biztype");
        // For eca and pct the cost object must also share the business type and its rule's
        // calculation dimension. Other apps leave XM and WBS cost objects out of the match.
        if ("eca".equals(appNum) || "pct".equals(appNum)) {
            filters.add(new QFilter("biztype", "=", biztype));
            filters.add(new QFilter("costobjectrule.costcalcdimension", "=",
                    item.getLong("costcalcdimension.id")));
        } else {
            filters.add(new QFilter("biztype", "not in",
                    new String[]{CostObjectEnum.BIZTYPE_XM.getValue(), CostObjectEnum.BIZTYPE_WBS.getValue()}));
        }
        if (QueryServiceHelper.exists("cad_costobject", filters.toArray(new QFilter[filters.size()]))) {
            // The message names the combination that each app compares, in line with the filters
            // above.
            if ("eca".equals(appNum)) {
                addErrorMessage(dataEntity, ResManager.loadKDString(
                        "保存失败。“核算组织+成本账簿+成本中心+成本计算方法”已有规则关联了成本核算对象。",
                        "CostObjectRuleSaveOpValidator_11", "macc-cad-opplugin", new Object[0]));
            } else if ("pct".equals(appNum)) {
                addErrorMessage(dataEntity, ResManager.loadKDString(
                        "保存失败。“核算组织+成本账簿+成本计算方法”已有规则关联了成本核算对象。",
                        "CostObjectRuleSaveOpValidator_18", "macc-cad-opplugin", new Object[0]));
            } else {
                addErrorMessage(dataEntity, ResManager.loadKDString("保存失败。“核算组织+成本账簿+成本中心”已有规则关联了成本核算对象。",
                        "CostObjectRuleSaveOpValidator_6", "macc-cad-opplugin", new Object[0]));
            }
        }

    }

    private void validateRule(String rule, String value, ExtendedDataEntity dataEntity) {
        // A rule that differs from the value required for the business type adds the mismatch
        // error, but the save checks carry on.
        if (!StringUtils.equals(rule, value)) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("保存失败，成本核算维度与成本计算方法不匹配。",
                            "CostObjectRuleSaveOpValidator_2", "macc-cad-opplugin", new Object[0]));
        }
    }

    /**
     * 启用验证
     *
     * @param dataEntity
     * @param dataMap
     */
    private void validateEnable(ExtendedDataEntity dataEntity, Map<String, ExtendedDataEntity> dataMap) {
        DynamicObject item = dataEntity.getDataEntity();
        // Reloading reads the stored enable flag rather than the one on the incoming entity.
        item = BusinessDataServiceHelper.loadSingle(item.getPkValue(), "cad_costobjectrule");
        boolean enable = item.getBoolean("enable");
        // 已启用的规则跳过校验
        if (enable) {
            return;
        }
        // The default message names org, account and center. eca adds the calculation method, and
        // pct names the calculation method in place of the cost center.
        String errInfo = ResManager.loadKDString("启用失败，当前“核算组织、成本账簿、成本中心”已经有可用的成本核算对象规则。",
                "CostObjectRuleSaveOpValidator_3", "macc-cad-opplugin", new Object[0]);
        if ("eca".equals(this.getOption().getVariables().get("appnumber"))) {
            errInfo = ResManager.loadKDString("启用失败，当前“核算组织、成本账簿、成本中心、成本计算方法”已经有可用的成本核算对象规则。",
                    "CostObjectRuleSaveOpValidator_17", "macc-cad-opplugin", new Object[0]);
        } else if ("pct".equals(this.getOption().getVariables().get("appnumber"))) {
            errInfo = ResManager.loadKDString("启用失败，当前“核算组织、成本账簿、成本计算方法”已经有可用的成本核算对象规则。",
                    "CostObjectRuleSaveOpValidator_9", "macc-cad-opplugin", new Object[0]);
        }
        validateAuditAndEnable(dataEntity, item, dataMap, errInfo);
    }

    /**
     * 审核验证
     *
     * @param dataEntity
     * @param dataMap
     */
    private void validateAudit(ExtendedDataEntity dataEntity, Map<String, ExtendedDataEntity> dataMap) {
        DynamicObject item = dataEntity.getDataEntity();
        // Reloading reads the stored status, and a rule whose stored status is not B passes
        // without this check.
        item = BusinessDataServiceHelper.loadSingle(item.getPkValue(), "cad_costobjectrule");
        if (!"B".equals(item.getString("status"))) {
            return;
        }
        String errInfo = ResManager.loadKDString("审核失败，当前“核算组织、成本账簿、成本中心”已经有已审核的成本核算对象规则。",
                "CostObjectRuleSaveOpValidator_4", "macc-cad-opplugin", new Object[0]);
        if ("eca".equals(this.getOption().getVariables().get("appnumber"))) {
            errInfo = ResManager.loadKDString("审核失败，当前“核算组织、成本账簿、成本中心、成本计算方法”已经有已审核的成本核算对象规则。",
                    "CostObjectRuleSaveOpValidator_12", "macc-cad-opplugin", new Object[0]);
        } else if ("pct".equals(this.getOption().getVariables().get("appnumber"))) {
            errInfo = ResManager.loadKDString("审核失败，当前“核算组织、成本账簿、成本计算方法”已经有已审核的成本核算对象规则。",
                    "CostObjectRuleSaveOpValidator_8", "macc-cad-opplugin", new Object[0]);
        }
        // Each validate call has a single operation key, so a shared dataMap never mixes audit
        // keys with enable keys.
        validateAuditAndEnable(dataEntity, item, dataMap, errInfo);
    }

    /**
     * 审核或启用
     *
     * @param dataEntity
     * @param item
     * @param dataMap    审核或启用的dataEntity Map集合，key为核算组织+成本账簿+成本中心组合,用于验证本次是否存在同时启用或审核的核算对象规则；
     * @param errInfo    重复提示
     */
    protected void validateAuditAndEnable(ExtendedDataEntity dataEntity, DynamicObject item,
                                          Map<String, ExtendedDataEntity> dataMap, String errInfo) {
        String appNum = this.getOption().getVariables().get("appnumber");
        DynamicObject costCenter = item.getDynamicObject("costcenter");
        DynamicObject acctOrg = item.getDynamicObject("accountorg");
        DynamicObject costAccount = item.getDynamicObject("costaccount");
        // Without a cost center, the key is account pk (0 if there is no account) + org id. With
        // one, the key is cost center id + account pk + org id. The parts are joined with "_", so
        // center 12, account 3 and org 45 give "12_3_45".
        String key = (null == costAccount ? Long.valueOf(0L) : costAccount.getPkValue()) + "_" + acctOrg.getString("id");
        if (null != costCenter) {
            key = costCenter.getString("id") + "_"
                    + (null == costAccount ? Long.valueOf(0L) : costAccount.getPkValue()) + "_"
                    + acctOrg.getString("id");
        }
        // For eca and pct the business type is appended with no separator, so "12_3_45" with
        // biztype SO becomes "12_3_45SO". Rules of different business types therefore get
        // different keys.
        if ("eca".equals(appNum) || "pct".equals(appNum)) {
            key = key + item.getString("biztype");
        }
        ExtendedDataEntity sameKeyEntity = dataMap.get(key);
        // A rule earlier in this batch already passed with the same key, so this one is rejected
        // without querying.
        if (null != sameKeyEntity) {
            addErrorMessage(dataEntity, errInfo);
            return;
        }

        // Looks for another stored rule with status C that is enabled for the same org, account
        // and center. A missing account or center is matched as 0.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "!=", item.getPkValue()));
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", true));
        filters.add(new QFilter("accountorg", "=", acctOrg.getPkValue()));
        filters.add(new QFilter("costaccount", "=",
                null == costAccount ? Long.valueOf(0L) : costAccount.getPkValue()));
        filters.add(new QFilter("costcenter", "=",
                null == costCenter ? Long.valueOf(0L) : costCenter.getPkValue()));
        // eca and pct also match the business type and calculation dimension, while other apps
        // ignore XM and WBS rules.
        if ("eca".equals(appNum) || "pct".equals(appNum)) {
            filters.add(new QFilter("biztype", "=",
                    item.getString("biztype")));
            filters.add(new QFilter("costcalcdimension", "=",
                    item.getLong("costcalcdimension.id")));
        } else {
            filters.add(new QFilter("biztype", "not in",
                    new String[]{CostObjectEnum.BIZTYPE_XM.getValue(), CostObjectEnum.BIZTYPE_WBS.getValue()}));
        }
        if (QueryServiceHelper.exists("cad_costobjectrule",
                filters.toArray(new QFilter[filters.size()]))) {
            addErrorMessage(dataEntity, errInfo);
        } else {
            // Only entities that pass are recorded, so a rejected entity never blocks later ones.
            // The key is known to be absent here, so the entry always goes in.
            dataMap.putIfAbsent(key, dataEntity);
        }
    }

    /**
     * 禁用验证
     *
     * @param dataEntity
     */
    private void validateDisable(ExtendedDataEntity dataEntity) {
        DynamicObject item = dataEntity.getDataEntity();
        // The status check uses the stored rule, not the incoming entity.
        item = BusinessDataServiceHelper.loadSingle(item.getPkValue(), "cad_costobjectrule");
        String status = item.getString("status");
        // A rule with status B gets this error, but the cost object check still runs, so both
        // messages can appear.
        if ("B".equals(status)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("审核数据才能禁用。",
                    "CostObjectRuleSaveOpValidator_7", "macc-cad-opplugin", new Object[0]));
        }
        validateRefCostObjects(dataEntity, "disable");

    }

    /**
     * 验证重复
     *
     * @param dataEntity
     */
    private void validateRepeat(ExtendedDataEntity dataEntity) {
        DynamicObject item = dataEntity.getDataEntity();
        long org = item.getLong("accountorg.id");
        long costCenter = item.getLong("costcenter.id");
        long costAccount = item.getLong("costaccount.id");
        List<QFilter> filters = new ArrayList<>(10);
        // Uses the same combination as the save-time cost object query, but against
        // cad_costobjectrule itself and excluding this rule.
        filters.add(new QFilter("id", "!=", item.getPkValue()));
        filters.add(new QFilter("accountorg", "=", org));
        filters.add(new QFilter("costcenter", "=", costCenter));
        filters.add(new QFilter("costaccount", "=", costAccount));
        String biztype = item.getString("biztype");
        String appNum = this.getOption().getVariables().get("appnumber");
        if ("eca".equals(appNum) || "pct".equals(appNum)) {
            filters.add(new QFilter("biztype", "=", biztype));
            filters.add(new QFilter("costcalcdimension", "=", item.getLong("costcalcdimension.id")));
        } else {
            filters.add(new QFilter("biztype", "not in",
                    new String[]{CostObjectEnum.BIZTYPE_XM.getValue(), CostObjectEnum.BIZTYPE_WBS.getValue()}));
        }
        // Only the number of one matching rule is fetched, and the result is null when no rule
        // matches.
        DynamicObject result = QueryServiceHelper.queryOne("cad_costobjectrule",
                "number", filters.toArray(new QFilter[0]));

        if (null != result) {
            String number = result.getString("number");
            // A match carrying this rule's own number is skipped here, because the number check at
            // the start of validateSave already reports it.
            if (!number.equals(item.getString("number"))) {
                // %s takes the other rule's number. eca and pct swap in templates that name their
                // own combination.
                String tips = String.format(
                        ResManager.loadKDString("成本核算对象规则“%s”已存在相同的“核算组织、成本账簿、成本中心”组合，请修改。",
                                "CostObjectRuleSaveOpValidator_5", "macc-cad-opplugin", new Object[0]),
                        number);
                if ("eca".equals(appNum)) {
                    tips = String.format(ResManager.loadKDString(
                            "成本核算对象规则“%s”已存在相同的“核算组织、成本账簿、成本中心、成本计算方法”组合，请修改。",
                            "CostObjectRuleSaveOpValidator_19", "macc-cad-opplugin", new Object[0]), number);
                } else if ("pct".equals(appNum)) {
                    tips = String.format(ResManager.loadKDString(
                            "成本核算对象规则“%s”已存在相同的“核算组织、成本账簿、成本计算方法”组合，请修改。",
                            "CostObjectRuleSaveOpValidator_10", "macc-cad-opplugin", new Object[0]), number);
                }
                addErrorMessage(dataEntity, tips);
            }
        }
    }

}
