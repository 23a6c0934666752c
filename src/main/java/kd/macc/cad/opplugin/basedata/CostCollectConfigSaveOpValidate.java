/*
 * Validates a cost collection rule config before it is saved. For each data entity it runs three
 * checks in a fixed order: the field mapping rows, the cost object carry-info rows, and the
 * uniqueness of the config's key fields against stored configs. Each check only adds error
 * messages and never stops the others, so one config can collect errors from all three.
 */
package kd.macc.cad.opplugin.basedata;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;

import org.apache.commons.lang3.StringUtils;

public class CostCollectConfigSaveOpValidate extends AbstractValidator
{
    /**
     * These are the cost bills whose carry-info rows are optional by default in checkCostRuleInfo.
     * cad_mfgfeebill is in this list but becomes required again when one of its rows has a source
     * bill name.
     */
    private static final List<String> unMustInputCostObjectRule =
        Lists.newArrayList("cad_mfgfeebill", "sca_diycostdriver", "sca_workqtycollec", "cad_planfeebill", "cad_plancostdriver");

    @Override
    public void validate()
    {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities)
        {
            // 校验字段映射中，来源字段名称不可选择多父单据对应的行
            checkFieldMap(dataEntity);
            // 校验成本核算对象携带信息
            checkCostRuleInfo(dataEntity);
            // 唯一性检查
            checkRepeatData(dataEntity);
        }
    }

    /**
     * 同一组织+成本账簿+归集对象+成本单据（+作业活动/成本动因）只能有一条归集规则
     * 
     * @param dataEntity
     */
    private void checkRepeatData(ExtendedDataEntity dataEntity)
    {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String appNum = dynamicObject.getString("appnum");
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        String costBill = dynamicObject.getString("costbill.id");
        // cad_costcollectconfig 成本归集规则 组织为集团的生成数据 不进行唯一性校验
        if (dynamicObject.getLong("org.id") == rootOrgId)
        {
            return;
        }
        // Only eca configs and the three plan bills go on to the check. For example, appnum "aca"
        // with costbill "cad_mfgfeebill" returns here.
        if (!("eca".equals(appNum) || "cad_planfeebill".equals(costBill) || "cad_plancostdriver".equals(costBill)
            || "cad_planwork".equals(costBill)))
        {
            return;
        }
        // An eca config whose cost bill is cad_mfgfeebill reaches this point and is exempt from
        // the uniqueness check.
        if ("cad_mfgfeebill".equals(costBill))
        {
            return;
        }
        // The cost driver bills add the cost driver to the key, and the work quantity bills add
        // the work activity.
        boolean isDiyCostDriver = "sca_diycostdriver".equals(costBill) || "cad_plancostdriver".equals(costBill);
        boolean isWorkQty = "sca_workqtycollec".equals(costBill) || "cad_planwork".equals(costBill);
        String number = dynamicObject.getString("number");
        // 过滤
        QFilter filter = new QFilter("appnum", "=", appNum);
        filter.and("org", "=", dynamicObject.getLong("org.id"));
        filter.and("costaccount", "=", dynamicObject.getLong("costaccount.id"));
        filter.and("sourcebill", "=", dynamicObject.getString("sourcebill.id"));
        filter.and("costbill", "=", costBill);
        filter.and("costcalcdimension", "=", dynamicObject.getLong("costcalcdimension.id"));
        if (isDiyCostDriver)
        {
            DynamicObject costDriver = dynamicObject.getDynamicObject("costdriver");
            // A missing cost driver is filtered as id 0, so two configs that both lack a driver
            // match each other.
            long costDriverId = costDriver == null ? 0 : costDriver.getLong("id");
            filter.and("costdriver", "=", costDriverId);
        }
        if (isWorkQty)
        {
            DynamicObject workActivity = dynamicObject.getDynamicObject("workactivity");
            long workActivityId = workActivity == null ? 0 : workActivity.getLong("id");
            filter.and("workactivity", "=", workActivityId);
        }

        // One matching config is fetched and compared by number. The config being saved, which has
        // the same number, is therefore not reported against itself.
        DynamicObject result =
            QueryServiceHelper.queryOne("cad_costcollectconfig", "number", new QFilter[] {filter});
        if (result != null)
        {
            String resNumber = result.getString("number");
            // For example, saving C02 while C01 already has the same key adds an error that names
            // C01.
            if (!number.equals(resNumber))
            {
                String errorMsg = String.format(
                    ResManager.loadKDString("“%s”配置单已存在当前“核算组织+成本账簿+源单+成本单据+成本核算维度”。",
                        "CostCollectConfigSaveOpValidate_12", "macc-cad-opplugin", new Object[0]),
                    resNumber);
                // The message is built in layers. Each format call places the previous text at %s:
                // first the base sentence, then an optional "+成本动因" or "+作业活动", then the closing
                // sentence.
                if (isDiyCostDriver)
                {
                    errorMsg = String.format(ResManager.loadKDString("%s+成本动因",
                        "CostCollectConfigSaveOpValidate_14", "macc-cad-opplugin", new Object[0]), errorMsg);
                }
                if (isWorkQty)
                {
                    errorMsg = String.format(ResManager.loadKDString("%s+作业活动",
                        "CostCollectConfigSaveOpValidate_15", "macc-cad-opplugin", new Object[0]), errorMsg);
                }
                errorMsg = String.format(
                    ResManager.loadKDString("%s的可用组合，请进行修改。", "CostCollectConfigSaveOpValidate_16",
                        "macc-cad-opplugin", new Object[0]),
                    errorMsg);
                this.addErrorMessage(dataEntity, errorMsg);
            }
        }
    }

    /**
     * 校验字段映射中，来源字段名称不可选择多父单据对应的行
     *
     * @param dataEntity
     */
    private void checkFieldMap(ExtendedDataEntity dataEntity)
    {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String number = dynamicObject.getString("number");
        DynamicObjectCollection fieldMap = dynamicObject.getDynamicObjectCollection("fieldmapentity");
        // An empty mapping adds an error, and the loop below then has nothing to check.
        if (fieldMap.isEmpty())
        {
            this.addErrorMessage(dataEntity, String.format(
                ResManager.loadKDString("单据【%s】字段映射关系不能为空。", "CostCollectConfigSaveOpValidate_1", "macc-cad-opplugin", new Object[0]),
                number));
        }
        // This set collects the part before the first dot of each source field. A field with no
        // dot is a header field and adds nothing, while entry.qty adds entry.
        Set<String> entryKeys = new HashSet<>(5);
        for (DynamicObject dynObj : fieldMap)
        {
            String seq = dynObj.getString("seq");
            String costFieldName = dynObj.getString("costfieldname");
            String sourceFieldName = dynObj.getString("sourcefieldname");
            String sourceField = dynObj.getString("sourcefield");
            String selectValue = dynObj.getString("selectvalue");
            String sourceData = dynObj.getString("sourcedata");
            String calcFormula = dynObj.getString("formuladesc");
            if (StringUtils.isNotBlank(sourceField))
            {
                String[] split = sourceField.split("\\.");
                if (split.length > 1)
                {
                    entryKeys.add(split[0]);
                }
            }
            // Because && binds tighter than ||, the row fails when costfieldname is blank for any
            // selectvalue, or when sourcefieldname is blank and selectvalue is "0".
            if (StringUtils.isBlank(costFieldName) || StringUtils.isBlank(sourceFieldName) && "0".equals(selectValue))
            {
                this.addErrorMessage(dataEntity,
                    String
                        .format(
                            ResManager.loadKDString(
                                "单据“%1$s”字段映射中第%2$s行成本单据字段名称或源单字段名称不能为空，请检查。",
                                "CostCollectConfigSaveOpValidate_7", "macc-cad-opplugin", new Object[0]),
                            number, seq));
            }
            // selectvalue "1" requires a calculation formula, and "2" below requires source data.
            if (StringUtils.isBlank(calcFormula) && "1".equals(selectValue))
            {
                this.addErrorMessage(dataEntity,
                    String.format(
                        ResManager.loadKDString("单据“%1$s”字段映射中第%2$s行计算公式不能为空，请检查。",
                            "CostCollectConfigSaveOpValidate_8", "macc-cad-opplugin", new Object[0]),
                        number, seq));
            }
            if (StringUtils.isBlank(sourceData) && "2".equals(selectValue))
            {
                this.addErrorMessage(dataEntity,
                    String.format(
                        ResManager.loadKDString("单据“%1$s”字段映射中第%2$s行来源数据不能为空，请检查。",
                            "CostCollectConfigSaveOpValidate_9", "macc-cad-opplugin", new Object[0]),
                        number, seq));
            }
        }
        // Two different prefixes, for example entry.qty and subentry.amt, mean the sources come
        // from two entries, and an error is added.
        if (entryKeys.size() > 1)
        {
            this.addErrorMessage(dataEntity, String.format(
                ResManager.loadKDString("单据“%s”字段映射中源单字段名称不能选多个分录的来源数据，请检查。",
                    "CostCollectConfigSaveOpValidate_5", "macc-cad-opplugin", new Object[0]),
                number));
        }
    }

    /**
     * 校验成本核算对象携带信息
     *
     * @param dataEntity
     */
    private void checkCostRuleInfo(ExtendedDataEntity dataEntity)
    {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String number = dynamicObject.getString("number");
        DynamicObjectCollection ruleInfo = dynamicObject.getDynamicObjectCollection("costruleinfoentity");
        String appNum = dynamicObject.getString("appnum");
        String costBill = dynamicObject.getString("costbill.id");
        // 成本归集配置是eca的，且成本单据不是【制造费用分配单】的不需要校验
        if ("eca".equals(appNum) && !costBill.equals("cad_mfgfeebill"))
        {
            return;
        }
        // Rows are required unless the cost bill is in the optional list.
        boolean costObjectRuleMustInput = !unMustInputCostObjectRule.contains(costBill);
        // For cad_mfgfeebill, one row with a source bill name is enough to make all rows required.
        if (costBill.equals("cad_mfgfeebill") && !ruleInfo.isEmpty())
        {
            // 归集对象携带信息有名称，则成本核算对象必录
            for (DynamicObject dynObj : ruleInfo)
            {
                String srcBillName = dynObj.getString("srcbillname");
                if (StringUtils.isNotBlank(srcBillName))
                {
                    costObjectRuleMustInput = true;
                    break;
                }
            }
        }

        String sourceBill = dynamicObject.getString("sourcebill.id");
        // 物料消耗执行单不需要填写成本归集对象字段
        if ("aca_matusecollect".equals(costBill) && "cal_costadjust_subentity".equals(sourceBill))
        {
            costObjectRuleMustInput = false;
        }
        // 工序结构不需要检查成本核算对象
        if ("cad_processstructure".equals(costBill))
        {
            costObjectRuleMustInput = false;
        }
        String calMethod = dynamicObject.getString("calmethod");
        // An empty carry-info list passes even when rows would be required.
        if (ruleInfo.isEmpty())
        {
            return;
        }
        for (DynamicObject dynObj : ruleInfo)
        {
            String seq = dynObj.getString("seq");
            String costObjName = dynObj.getString("costobjname");
            String srcBillName = dynObj.getString("srcbillname");
            String costObjField = dynObj.getString("costobjfield");
            if ("bomversion".equals(costObjField) || "auxpty".equals(costObjField))
            {
                // A bomversion or auxpty row is left unchecked; the rows after it are still checked.
                continue;
            }else if(CostObjectEnum.BIZTYPE_XM.getValue().equals(calMethod) && "wbs".equals(costObjField))
            {
            	continue;
            }
            // A row is incomplete if either name is blank, but it is reported only when rows are
            // required.
            if (StringUtils.isBlank(costObjName) || StringUtils.isBlank(srcBillName))
            {
                if (costObjectRuleMustInput)
                {
                    this.addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("单据“%1$s”成本核算对象携带信息第%2$s行成本核算对象字段或源单字段名称不能为空，请检查。",
                            "CostCollectConfigSaveOpValidate_10", "macc-cad-opplugin", new Object[0]),
                        number, seq));
                }
            }
        }
    }

}
