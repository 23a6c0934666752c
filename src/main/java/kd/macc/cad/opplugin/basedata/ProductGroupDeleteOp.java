/*
 * Delete operation plug-in for product groups that blocks deleting any group with an effective
 * date while validity-period control is on for its costing organization. The inline validator asks
 * SysParamHelper whether control is enabled for cad_productintogroup under the aca or the sca
 * application, and either one is enough. It loads number, calorg, manuorg and effectdate.
 */
package kd.macc.cad.opplugin.basedata;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.helper.SysParamHelper;

public class ProductGroupDeleteOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {

		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("number");
		fieldKeys.add("calorg");
		fieldKeys.add("manuorg");
		fieldKeys.add("effectdate");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new AbstractValidator() {
			
			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntities = getDataEntities();
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject checkData = dataEntity.getDataEntity();
					// The organization is looked up per entity, so a batch that mixes
					// organizations is judged one organization at a time. The sca lookup runs only
					// when aca returns false.
					if (SysParamHelper.getEnableEffectByOrg(checkData.getLong("calorg.id"), "aca",
							"cad_productintogroup")
							|| SysParamHelper.getEnableEffectByOrg(checkData.getLong("calorg.id"), "sca",
									"cad_productintogroup")) {
						Date date = checkData.getDate("effectdate");
						// A group with no effective date passes even under control. Example: with
						// control on in sca only, a group holding an effective date gets the
						// error, while one with a null date is deleted.
						if (date != null) {
							this.addErrorMessage(dataEntity,
									ResManager.loadKDString("单据已打开有效期控制，不能删除。", "ProductGroupDeleteOp_0",
											"macc-cad-opplugin"));
						}
					}

				}
			}
		});
	}

}
