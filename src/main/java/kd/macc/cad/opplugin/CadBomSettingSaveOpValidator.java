/*
 * Save validation for BOM settings, run per entity through validateSave. validateCommon seeds the
 * shared filter list and a flag. This method adds the material, version and auxiliary property
 * filters and runs the field checks, which report errors and clear the flag. Only when the flag is
 * still true does it query cad_bomsetting for a duplicate with the combined filters. Records with
 * status "C" skip everything after validateCommon.
 */
package kd.macc.cad.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CadBomSettingSaveOpValidator extends BaseSettingSaveOpValidate {

    @Override
    protected void validateSave(ExtendedDataEntity dataEntity) {
        List<QFilter> filters = new ArrayList<>();
        // Each failing check below sets isFrontCheck to false, so the duplicate query at the end
        // runs only when all those checks pass.
        boolean isFrontCheck = this.validateCommon(dataEntity, filters);
        DynamicObject item = dataEntity.getDataEntity();
        if (item == null) {
            return;
        }
        if ("C".equals(item.getString("status"))) {
            return;
        }

        DynamicObject mat = item.getDynamicObject("material");
        // This error leaves isFrontCheck unchanged, so the duplicate check still runs.
        if (!mat.getBoolean("enableproduct")) {
            String tips = ResManager.loadKDString("产品必须包含可生产属性。", "CadBomSettingSaveOpValidator_0", "macc-cad-opplugin", new Object[0]);
            this.addErrorMessage(dataEntity, tips);
        }

        // The material filter is always added, so the duplicate query is always scoped to this
        // product.
        filters.add(new QFilter("material", "=", (Long) mat.getPkValue()));
        // 按物料版本
        boolean isEnableMatVersion = BomRouterHelper.isEnableMatversion(mat);
        DynamicObject version = item.getDynamicObject("bomversion");
        // 判断是否启用成本类型的“使用物料版本”
        DynamicObject costType = item.getDynamicObject("costtype");
        // A version is required and filtered only when the material enables versions and the cost
        // type uses material versions. An empty cost type is looked up as id 0.
        if (isEnableMatVersion && CostTypeHelper.isUseMatVersion(CadEmptyUtils.isEmpty(costType) ? 0L : costType.getLong("id"))) {
            if (version != null) {
                filters.add(new QFilter("bomversion", "=", (Long) version.getPkValue()));
            } else {
                String tips = ResManager.loadKDString("请填写“物料版本”。", "CadBomSettingSaveOpValidator_1", "macc-cad-opplugin", new Object[0]);
                this.addErrorMessage(dataEntity, tips);
                isFrontCheck = false;
            }
        }

        // 按辅助属性
        boolean isAuxprop = mat.getBoolean("isuseauxpty");
        DynamicObject auxprop = item.getDynamicObject("auxprop");
        // The auxiliary property filter is added even when the material does not use auxiliary
        // properties, with a missing value filtered as 0.
        filters.add(new QFilter("auxprop", "=", auxprop != null ? auxprop.getPkValue() : 0L));

        DynamicObject bom = item.getDynamicObject("bom");
        DynamicObject bomType = item.getDynamicObject("bomtype");
        if (bomType == null) {
            String tips = ResManager.loadKDString("请填写“BOM类型”。", "CadBomSettingSaveOpValidator_3", "macc-cad-opplugin", new Object[0]);
            this.addErrorMessage(dataEntity, tips);
            isFrontCheck = false;
        }
        // The chosen BOM type must equal the type on the selected BOM. When the type is missing,
        // only the error above is reported.
        if (bomType != null && bomType.getLong("id") != bom.getDynamicObject("type").getLong("id")) {
            String tips = ResManager.loadKDString("BOM类型与BOM不匹配。", "CadBomSettingSaveOpValidator_4", "macc-cad-opplugin", new Object[0]);
            this.addErrorMessage(dataEntity, tips);
            isFrontCheck = false;
        }

        // 物料版本
        long verId = Optional.ofNullable(version).map(obj -> obj.getLong("id")).orElse(0L);
        // A BOM without a version counts as 0, so a setting with no version and a BOM with no
        // version match (0 == 0).
        long bomVsr = bom.getDynamicObject("version") == null ? 0L : bom.getLong("version.id");
        if (isEnableMatVersion && (verId != bomVsr) && CostTypeHelper.isUseMatVersion(CadEmptyUtils.isEmpty(costType) ? 0L : costType.getLong("id"))) {
            String tips = ResManager.loadKDString("物料版本与BOM的版本不匹配。", "CadBomSettingSaveOpValidator_5", "macc-cad-opplugin", new Object[0]);
            this.addErrorMessage(dataEntity, tips);
            isFrontCheck = false;
        }
        // 辅助属性
        long auxPropId = Optional.ofNullable(auxprop).map(obj -> obj.getLong("id")).orElse(0L);
        long bomAux = bom.getDynamicObject("auxproperty") == null ? 0L : bom.getLong("auxproperty.id");
        // The auxiliary property mismatch matters only when the material uses auxiliary
        // properties; otherwise differing values pass.
        if (isAuxprop && auxPropId != bomAux) {
            String tips = ResManager.loadKDString("辅助属性与BOM的辅助属性不匹配。", "CadBomSettingSaveOpValidator_6", "macc-cad-opplugin", new Object[0]);
            this.addErrorMessage(dataEntity, tips);
            isFrontCheck = false;
        }
        // 产品编码
        QFilter filterId = new QFilter("id", "=", bom.getPkValue());
        QFilter filter = new QFilter("material.masterid", "=", mat.getLong("masterid"));
        // The BOM must be a cad_costbom row with this id whose material shares the setting
        // material's masterid, so the product is matched through masterid.
        if (!QueryServiceHelper.exists("cad_costbom", new QFilter[]{filterId, filter})) {
            String tips = ResManager.loadKDString("产品编码与BOM不匹配。", "CadBomSettingSaveOpValidator_7", "macc-cad-opplugin", new Object[0]);
            this.addErrorMessage(dataEntity, tips);
            isFrontCheck = false;
        }

        // 当选择“物料费用默认子要素”时, “物料费用标准费率”必须输入
        DynamicObject subEle = (DynamicObject) item.get("chargedefsubelement");
        BigDecimal stdRate = (BigDecimal) item.get("chargestdrate");
        // compareTo is used so a rate stored as 0.00 still counts as zero, whereas
        // BigDecimal.equals would also compare the scale.
        if (subEle != null && stdRate.compareTo(new BigDecimal("0")) == 0) {
            String errMsg = ResManager.loadKDString("选择物料“费用默认子要素”后须填写“物料费用标准费率”。", "CadBomSettingSaveOpValidator_8", "macc-cad-opplugin", new Object[0]);
            this.addErrorMessage(dataEntity, errMsg);
            isFrontCheck = false;
        }
        if (!isFrontCheck) {
            return;
        }
        // The message body is built from the helper before the query and is shown only if a
        // duplicate exists.
        String repeatErrStrBody = BaseSettingOpHelper.checkBomSettingRepeated(item, version, filters);
        if (QueryServiceHelper.exists("cad_bomsetting", filters.toArray(new QFilter[0]))) {
            repeatErrStrBody = String.format(ResManager.loadKDString("%s已经设置了成本BOM，不允许重复设置。", "CadBomSettingSaveOpValidator_10", "macc-cad-opplugin", new Object[0]), repeatErrStrBody);
            this.addErrorMessage(dataEntity, repeatErrStrBody);
        }
    }
}
