/*
 * Checks bills before allocation. It gathers the non-empty cost-account ids and fetches each
 * account's current period in one call. Each bill then goes through an ordered chain: a confirmed
 * status is rejected, otherwise a missing costdriver is rejected, otherwise the bill must belong
 * to its account's current period. Only the first failing check in that chain adds a message.
 */
package kd.macc.cad.opplugin.feealloc.costcenter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostCenterAllocValidator extends AbstractValidator {
	@Override
	public void validate() {
		// Accounts that CadEmptyUtils.isEmpty reports as empty are left out. Unlike the delete
		// validator, the lookup below still runs when the set ends up empty.
		Set<Long > costAccountIdSet=new HashSet<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject item = dataEntity.getDataEntity();
			Long costAccountId = item.getLong("costaccount.id");
			if(CadEmptyUtils.isEmpty(costAccountId)) {
				continue;
			}
			costAccountIdSet.add(costAccountId);
		}

		Map<Long, DynamicObject> accountCurrentPeriodMap = PeriodHelper
				.getAccountCurrentPeriodDynamicObject(costAccountIdSet);
		// An empty or null result becomes an empty map, so every bill that reaches the period
		// check fails as having no current period.
		if(CadEmptyUtils.isEmpty(accountCurrentPeriodMap)) {
			accountCurrentPeriodMap=Collections.emptyMap();
		}
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject item = dataEntity.getDataEntity();
			// 校验分配状态
			if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equalsIgnoreCase(item.getString("allocstatus"))) {
				String aTips = ResManager.loadKDString("不能分配。当前记录已经确认分配结果。", "CostCenterAllocValidator_0",
						"macc-cad-opplugin", new Object[0]);
				addErrorMessage(dataEntity, aTips);
			}

			// 校验分配标准
			else if (item.get("costdriver") == null) {
				// Reached only for bills that are not confirmed, so a confirmed bill never gets
				// this message.
				String aTips = ResManager.loadKDString("不能分配。“分配标准”为空。", "CostCenterAllocValidator_1", "macc-cad-opplugin",
						new Object[0]);
				addErrorMessage(dataEntity, aTips);
			} else {
				// 校验是否当前期间数据
				long costAccountId= item.getLong("costaccount.id");
				long periodId= item.getLong("period.id");
				DynamicObject period = accountCurrentPeriodMap.get(costAccountId);
				// A missing entry or a period id of 0 both mean the account has no current period.
				if(period == null || period.getLong("id") == 0) {
					addErrorMessage(dataEntity,
	                        ResManager.loadKDString("成本账簿当前期间不存在。", "CostCenterAllocValidator_2", "macc-cad-opplugin", new Object[0]));					
				}else {
					// For example, a bill in period 7 when the current period is 8 is rejected,
					// and a bill in period 8 passes.
					if(periodId!=period.getLong("id")) {
						addErrorMessage(dataEntity,
		                        ResManager.loadKDString("非当前期间的数据不能进行分配。", "CostCenterAllocValidator_3", "macc-cad-opplugin", new Object[0]));
					}
				}
			}

		}

	}
}
