/*
 * Base validator for BOM and router setting saves. validate() passes each bill to the subclass's
 * validateSave. validateCommon gives subclasses the required cost-type check and builds the
 * filters that the duplicate queries in BaseSettingOpHelper start from.
 */
package kd.macc.cad.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;

/**
 * BOM设置、工艺路线设置保存校验的基类
 */
public abstract class BaseSettingSaveOpValidate extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] datas = this.dataEntities;
		for (ExtendedDataEntity dataEntity : datas) {
			validateSave(dataEntity);
		}
	}

	/**
	 * 单据的校验，由子类实现
	 */
	protected abstract void validateSave(ExtendedDataEntity dataEntity);

	/**
	 * 表头的通用校验：成本类型必填。通过时向 filters 加入重复校验的条件（同一成本类型、其他单据）。
	 * 有错误时返回 false。
	 */
	protected boolean validateCommon(ExtendedDataEntity dataEntity, List<QFilter> filters) {
		DynamicObject item = dataEntity.getDataEntity();
		DynamicObject costType = item.getDynamicObject("costtype");
		// With no cost type no duplicate filter can be built, so filters stays unchanged and the
		// false return tells the subclass to stop.
		if (costType == null) {
			addErrorMessage(dataEntity, ResManager.loadKDString("请填写“成本类型”。", "BaseSettingSaveOpValidate_0", "macc-cad-opplugin"));
			return false;
		}
		filters.add(new QFilter("costtype", "=", costType.getPkValue()));
		// Excluding the bill's own id keeps a re-saved bill from matching itself.
		filters.add(new QFilter("id", "!=", item.getLong("id")));
		return true;
	}
}
