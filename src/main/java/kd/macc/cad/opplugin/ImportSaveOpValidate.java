/*
 * Base save validator. validate hands each entity, together with a list shared across the batch,
 * to validateSave, which does nothing in this class and is meant for subclasses to override.
 * Subclasses can also call commonValidate to refuse cost types of a given type, and getCombineStr
 * to format labels for messages.
 */
package kd.macc.cad.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.enums.CostTypePtyEnum;

/**
 * <p>保存操作的校验器</p>
 *
 *
 */
public class ImportSaveOpValidate extends AbstractValidator {

    /**
     * Each call returns a new set holding only "amount".
     */
    public Set<String> preparePropertys() {
        Set<String> fieldKeys = new HashSet<String>(10);
        fieldKeys.add("amount");
        return fieldKeys;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.dataEntities;
        // One list is shared by every entity in this call, so whatever validateSave adds for one
        // document is visible when the next one is checked.
        List<String> repeatKeyList = new ArrayList<>(10);
        for (int i = 0; i < datas.length; i++) {
            // 获取数据包对应的业务实体。校验逐单，所以其实多数时候只有一个实体。但可能同时更新多个单据。
            ExtendedDataEntity dataEntity = datas[i];
            // 调用校验器的实现，执行校验逻辑
            validateSave(dataEntity,repeatKeyList);
        }
    }




    /**
     * Empty here: it adds no errors unless overridden.
     */
    protected void validateSave(ExtendedDataEntity dataEntity,List<String> repeatKeyList) {

    }

    /**
     * <p>
     * description 所有类型公共的校验。主要针对部分成本类型，不支持新增时的提示。
     * </p>
     *
     * @param dataEntity 数据包
     */
    protected boolean commonValidate(ExtendedDataEntity dataEntity, List<QFilter> filters,String type) {
        // Returns false and adds an error when the document's cost type has the given type value,
        // otherwise returns true. The cost type must be set, since its "type" is read directly.
        DynamicObject item = dataEntity.getDataEntity();
        DynamicObject costType = item.getDynamicObject("costtype");
        //成本类型的属性与传入类型一致时，不允许新增
        if(type.equals(costType.getString("type"))){
            StringBuilder info = new StringBuilder();
            info.append(ResManager.loadKDString("不支持" ,"ImportSaveOpValidate_0","macc-cad-opplugin",new Object[0]));
            // The message names calculated cost when the type equals the CALCULATING value and
            // simulated cost for any other type.
            info.append(CostTypePtyEnum.CALCULATING.getValue().equals(type)?ResManager.loadKDString("核算成本" ,"ImportSaveOpValidate_1","macc-cad-opplugin",new Object[0]):ResManager.loadKDString("模拟成本" ,"ImportSaveOpValidate_2","macc-cad-opplugin",new Object[0]));
            info.append(ResManager.loadKDString("属性的成本类型新增。","ImportSaveOpValidate_3","macc-cad-opplugin",new Object[0]));
            //添加校验错误提示信息
            addErrorMessage(dataEntity, info.toString());
            return false;
        }
        return true;
    }

    /**
     * 获取校验结果，可以在这里做一部分校验结果的修改。
     */
    @Override
    public ValidateResult getValidateResult() {
        // Returns the superclass result unchanged.
        return super.getValidateResult();
    }

    /**
     * Builds a label such as "Material[M01/Steel]" from ("Material", "M01", "Steel"); a null
     * number or name prints as "null".
     */
    protected String getCombineStr(String str,Object number,Object name){
        return str + "[" + number + "/" + name + "]";
    }
}
