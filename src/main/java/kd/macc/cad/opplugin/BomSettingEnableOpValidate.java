/*
 * Checks, when BOM settings are enabled, that no selected setting duplicates an enabled stored
 * setting or another setting earlier in the same selection. validate walks the entities in order
 * and hands every call the same map, keyed by the combined cost type, material, version and
 * auxiliary property. checkUnique reloads the stored record and builds both query filters and that
 * key. It then either reports a duplicate or records the entity in the map, so the first of
 * several matching selected settings passes and the later ones fail.
 */
package kd.macc.cad.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * BOM设置，启用或反启用操作的校验逻辑
 */
public class BomSettingEnableOpValidate extends AbstractValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] datas = this.dataEntities;
        // 一个页面可能操作多个单据，【启用】操作，能一次选择多个单据，此时需要校验是否存在重复的数据（由于成本类型、物料、物料版本、辅助属性才是BOM设置单的真正唯一标识，所以这里就按照这个4个字段的组合值来标识唯一性）
        Map<String, ExtendedDataEntity> dataMap = new HashMap<>();
        for (int i = 0; i < datas.length; i++) {
            ExtendedDataEntity dataEntity = datas[i];
            checkUnique(dataEntity, dataMap);
        }
    }

    /**
     * Builds the database filters and the in-batch key from the same four values, so the stored
     * check and the batch check use one notion of identity.
     */
    private void checkUnique(ExtendedDataEntity dataEntity, Map<String, ExtendedDataEntity> dataMap) {
        StringBuilder sbKey = new StringBuilder();
        List<QFilter> filters = new ArrayList<>();
        // 读取数据库数据
        DynamicObject item = BusinessDataServiceHelper.loadSingle(dataEntity.getBillPkId(), "cad_bomsetting");
        DynamicObject ct = item.getDynamicObject("costtype");
        DynamicObject mat = item.getDynamicObject("material");
        DynamicObject version = item.getDynamicObject("bomversion");
        DynamicObject auxprop = item.getDynamicObject("auxprop");

        filters.add(new QFilter("id", "!=", item.getPkValue()));
        filters.add(new QFilter("enable", "=", true));
        filters.add(new QFilter("costtype", "=", ct.getPkValue()));
        filters.add(new QFilter("material", "=", mat.getPkValue()));
        // The key concatenates primary key values directly. For example, cost type 12, material
        // 34, no version and no auxiliary property give "123400".
        sbKey.append(ct.getPkValue()).append(mat.getPkValue());
        // A missing version or auxiliary property is filtered and keyed as 0, so it matches stored
        // rows holding 0 in that field.
        filters.add(new QFilter("bomversion", "=", version != null ? version.getPkValue() : 0L));
        sbKey.append(version != null ? version.getPkValue() : 0L);
        filters.add(new QFilter("auxprop", "=", auxprop != null ? auxprop.getPkValue() : 0L));
        sbKey.append(auxprop != null ? auxprop.getPkValue() : 0L);

        // The prefix, the record number plus the helper's text, is built before the duplicate
        // check and is used only in the error message.
        String repeatErrStrBody = item.getString("number") + ": " + BaseSettingOpHelper.checkBomSettingRepeated(item, version, filters);
        ExtendedDataEntity enabledDataEntity = dataMap.get(sbKey.toString());
        // A match among earlier selected entities is found without a query; otherwise any other
        // enabled stored row with the same four values counts as a duplicate.
        if (enabledDataEntity != null || QueryServiceHelper.exists("cad_bomsetting", filters.toArray(new QFilter[0]))) {
            // 【启用】操作的单据与单据校验结果相同
            repeatErrStrBody = String.format(ResManager.loadKDString("%s已经有可用的成本BOM，不允许重复启用。", "BomSettingEnableOpValidate_1", "macc-cad-opplugin", new Object[0]), repeatErrStrBody);
            this.addErrorMessage(dataEntity, repeatErrStrBody);
        } else {
            // Only settings that pass are recorded, so a later duplicate in the selection is
            // compared against the first accepted entity.
            dataMap.putIfAbsent(sbKey.toString(), dataEntity);
        }
    }
}
