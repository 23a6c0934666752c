/*
 * Runs the single-bill check once for every data entity in the batch, in batch order, so each
 * concrete validator only has to judge one bill at a time.
 */
package kd.macc.cad.opplugin.feealloc;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 成本中心内分配单校验基类：逐个单据调用 validate(ExtendedDataEntity)
 */
public abstract class MfgAllocBaseValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			validate(dataEntity);
		}
	}

	/**
	 * Subclasses report faults through the validator's own error methods; nothing is returned.
	 */
	public abstract void validate(ExtendedDataEntity dataEntity);
}
