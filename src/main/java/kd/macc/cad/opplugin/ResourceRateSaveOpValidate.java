/*
 * Checks and normalizes each imported resource rate record on save, before it is stored. It first
 * rewrites fields on the entity: it sets the manual price rule for an empty or manual source,
 * moves the effect date to the start of its day, and zeroes whichever of amount or quantity the
 * calculation basis does not use, on the header and on each entry row. Errors pile up through
 * addErrorMessage rather than stopping at the first. The hasNull flag only decides whether the
 * last resource-unit check runs.
 */
package kd.macc.cad.opplugin;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

public class ResourceRateSaveOpValidate extends ImportSaveOpValidate {
    @Override
    protected void validateSave(ExtendedDataEntity dataEntity, List<String> repeatKeyList) {
        DynamicObject entity = dataEntity.getDataEntity();
        String dataSrc = entity.getString("datasrc");
        //若导入的资源费率单据的“数据来源”是“业务规则”以外的其它来源，则将其业务规则设置为“自制资源手工维护的费率”特殊值
        if(CadEmptyUtils.isEmpty(dataSrc) || "manual".equals(dataSrc)){
            entity.set("pricerule_id", PriceRuleConstants.SELFRES_MANUALLY_ID);
        }
        // The effect date is stored at the start of its day, so two dates on the same day compare
        // as equal whatever their time of day.
        entity.set("effectdate", DateUtils.getDayStartTime(entity.getDate("effectdate")));
        DynamicObject costtype = (DynamicObject) dataEntity.getValue("costtype");
        DynamicObject resource = (DynamicObject) dataEntity.getValue("resource");
        String calcbasis = (String) dataEntity.getValue("calcbasis");
        DynamicObject resourceUnit = (DynamicObject) dataEntity.getValue("resourceunit");
        // A missing unit becomes id 0, which fails the unit-id check for every basis, so an empty
        // unit is still reported.
        long unitId = resourceUnit == null ? 0L : resourceUnit.getLong("id");
        if (costtype == null) {
            addErrorMessage(dataEntity, ResManager.loadKDString("请填写“成本类型”。", "ResourceRateSaveOpValidate_12", "macc-cad-opplugin", new Object[0]));
        } else if (CostTypePtyEnum.CALCULATING.getValue().equals(costtype.getString("type"))) {
            addErrorMessage(dataEntity, ResManager.loadKDString("不支持成本类型为“核算成本”的引入。", "ResourceRateSaveOpValidate_0", "macc-cad-opplugin", new Object[0]));
        }
        // hasNull records a missing required value (resource, header amount or entry amount); once
        // set, it skips the final check.
        boolean hasNull = false;
        if (resource == null) {
            hasNull = true;
        }
        // A missing element or subelement reads as id 0; element 0 skips the pairing lookup, but a
        // set element with no subelement is looked up with subelement 0.
        long element = entity.get("element") == null ? 0L : entity.getLong("element.id");
        long subElement = entity.get("subelement") == null ? 0L : entity.getLong("subelement.id");
        if (!CadEmptyUtils.isEmpty(element) && !QueryServiceHelper.exists("cad_elementdetail", new QFilter[] { new QFilter("element", "=", element), new QFilter("subelement", "=", subElement) })) {
            addErrorMessage(dataEntity, ResManager.loadKDString("成本要素与成本子要素没有关联关系。", "ResourceRateSaveOpValidate_2", "macc-cad-opplugin", new Object[0]));
        }
        BigDecimal amount = (BigDecimal)dataEntity.getValue("amount");
        BigDecimal zero = new BigDecimal(0);
        // Basis 001 clears the header amount and accepts only unit ids 8, 9 or 10; any other id, 0
        // included, adds the unit error.
        if("001".equals(calcbasis)){

            entity.set("amount", BigDecimal.ZERO);
            if(unitId != 8 && unitId != 9 && unitId != 10){
                addErrorMessage(dataEntity, ResManager.loadKDString("计算依据为活动工时，资源单位必须为“时/分/秒”，请修改。", "ResourceRateSaveOpValidate_10", "macc-cad-opplugin", new Object[0]));
            }
        }
        // Bases 002 and 003 clear the header quantity, require a nonzero amount and accept only
        // unit id 11.
        if("002".equals(calcbasis) || "003".equals(calcbasis)){

            entity.set("qty", BigDecimal.ZERO);
            // BigDecimal.equals also compares scale, so zero is rescaled to the amount's scale
            // first; for example, an amount of 0.00 equals zero at scale 2 and counts as not
            // filled.
            if (zero.setScale(amount.scale()).equals(amount)) {
                hasNull = true;
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写单据头的 “金额”。", "ResourceRateSaveOpValidate_1", "macc-cad-opplugin", new Object[0]));
            }
            if(unitId != 11){
                addErrorMessage(dataEntity, ResManager.loadKDString("计算依据为物料或批次，资源单位必须为“个”，请修改。", "ResourceRateSaveOpValidate_11", "macc-cad-opplugin", new Object[0]));
            }
        }
        DynamicObjectCollection entryEntity = entity.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryEntity) {
            // An entry row that has a subelement must have subelement type 003; the row's seq goes
            // into the message.
            if (entry.get("attasubelement") != null) {
                String type = entry.getString("attasubelement.type");
                if (!"003".equals(type)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行成本子要素的属性不是制造费用。", "ResourceRateSaveOpValidate_8", "macc-cad-opplugin", new Object[0]), entry.getInt("seq")));
                }
            }

            BigDecimal attaAmt = entry.getBigDecimal("attaamt");
            // Entry rows follow the same basis rule as the header: 001 clears the additional
            // amount, while 002 and 003 clear the additional quantity and need a nonzero amount.
            if("001".equals(calcbasis)){
                entry.set("attaamt", BigDecimal.ZERO);
            }
            if("002".equals(calcbasis) || "003".equals(calcbasis)){
                entry.set("attaqty", BigDecimal.ZERO);
                // compareTo ignores scale, so 0.00 also counts as zero here.
                if(BigDecimal.ZERO.compareTo(attaAmt) == 0){
                    hasNull = true;
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写 “附加制造费用.金额” 第%s行。", "ResourceRateSaveOpValidate_7", "macc-cad-opplugin", new Object[0]),
                            entry.getInt("seq")));
                }
            }
        }
        // A record that is missing a required value stops here, so the unit-number check below
        // only runs on records that are otherwise complete.
        if (hasNull) {
            return;
        }
        DynamicObject resourceunit = (DynamicObject) dataEntity.getValue("resourceunit");
        String resourceUnitNumber = "";
        if(resourceunit != null){
            resourceUnitNumber = resourceunit.getString("number");
        }
        // With basis 001, a missing unit or a blank unit number adds the required-unit error.
        if("001".equals(calcbasis) && "".equals(resourceUnitNumber)){
            addErrorMessage(dataEntity, ResManager.loadKDString("当计算依据选择活动工时情况下，资源单位为必录项。", "ResourceRateSaveOpValidate_6", "macc-cad-opplugin", new Object[0]));
        }


    }
}
