/*
 * Validates a router setting before save and records each problem as an error message on the
 * entity; it does not throw. validateSave first checks the required header fields through
 * checkBaseInfo and stops if any of them fail. It then runs the inherited common check, passing it
 * a filter list that the material validity check also receives. After that it checks for repeated
 * materials, checks material validity according to the router type, and checks each material entry
 * for a material and, where needed, an auxiliary property. Errors add up, so one record can get
 * several messages.
 */
package kd.macc.cad.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.BomRouterHelper;

/**
 * @Description 保存校验
 */
public class CadRouterSettingSaveOpValidator extends BaseSettingSaveOpValidate {
    /**
     * Only these routertype codes are accepted; checkBaseInfo reports any other value.
     */
    private final List<String> routerTypeList = Arrays.asList("A", "B", "C");

    @Override
    protected void validateSave(ExtendedDataEntity dataEntity) {
        List<QFilter> filters = new ArrayList<>();
        DynamicObject item = dataEntity.getDataEntity();
        // A missing entity has nothing to validate and gets no message.
        if(item == null){
            return;
        }
        // 0：非空校验
        if(!checkBaseInfo(dataEntity, item)){
            // Later steps read the cost type, router and router type, so they are skipped once any
            // of these fails.
            return;
        }
        // 1：通用校验
        validateCommon(dataEntity, filters);
        // 2：相同物料校验
        String errTips = null;
        errTips = BaseSettingOpHelper.checkSameMaterial(item);
        if (StringUtils.isNotEmpty(errTips)) {
            addErrorMessage(dataEntity, errTips);
        }
        // 3：合法性校验：物料属性字段是否为空或存在无效
        String routerType = item.getString("routertype");
        // Type C validates materials with checkNonMaterial, and types A and B use
        // checkHashMaterial; both get the same filters list that validateCommon received.
        if("C".equals(routerType)){
            errTips = BaseSettingOpHelper.checkNonMaterial(item, filters);
        } else {
            errTips = BaseSettingOpHelper.checkHashMaterial(item, filters);
        }
        if (StringUtils.isNotEmpty(errTips)) {
            addErrorMessage(dataEntity, errTips);
        }
        DynamicObjectCollection entrys = item.getDynamicObjectCollection("materialentry");
        for (DynamicObject entry : entrys) {
            DynamicObject mat = entry.getDynamicObject("material");
            if(mat == null){
                String tips = ResManager.loadKDString("请填写“物料信息，物料编码”字段。", "CadRouterSettingSaveOpValidator_8", "macc-cad-opplugin");
                addErrorMessage(dataEntity, tips);
                // Returning here stops the loop, so entries after the first one without a material
                // are not checked.
                return;
            }
            boolean isAuxprop = BomRouterHelper.isEnableAuxprop(mat);
            DynamicObject auxprop = entry.getDynamicObject("auxpty");
            // The auxiliary property is required only when the entry's material has auxiliary
            // properties enabled.
            if(isAuxprop && auxprop == null){
                String tips = ResManager.loadKDString("请填写“物料信息.辅助属性”字段", "CadRouterSettingSaveOpValidator_7", "macc-cad-opplugin");
                addErrorMessage(dataEntity, tips);
            }
        }
    }

    private boolean checkBaseInfo(ExtendedDataEntity dataEntity, DynamicObject item) {
        DynamicObject costType = item.getDynamicObject("costtype");
        boolean result = true;
        if(costType == null){
            addErrorMessage(dataEntity, ResManager.loadKDString("成本类型不存在。", "CadRouterSettingSaveOpValidator_0", "macc-cad-opplugin"));
            result = false;
        }
        if(item.getDynamicObject("router") == null){
            addErrorMessage(dataEntity, ResManager.loadKDString("工艺路线不存在。", "CadRouterSettingSaveOpValidator_1", "macc-cad-opplugin"));
            result = false;
        }
        String routerType = item.getString("routertype");
        if(StringUtils.isEmpty(routerType)){
            addErrorMessage(dataEntity, ResManager.loadKDString("工艺类型不存在。", "CadRouterSettingSaveOpValidator_2", "macc-cad-opplugin"));
            result = false;
        }
        // An empty type also fails this check, because contains returns false for null or empty
        // text, so it gets both the "missing" message and the "invalid" message.
        if(!routerTypeList.contains(routerType)){
            addErrorMessage(dataEntity, ResManager.loadKDString("工艺类型所填值不正确，正确为(A,B,C)。", "CadRouterSettingSaveOpValidator_3", "macc-cad-opplugin"));
            result = false;
        }
        // Every check runs before returning, so all header problems are reported together; the
        // result is false if any one of them failed.
        return result;
    }



}
