/*
 * Enable validator for router settings. It rejects a bill when an enabled setting with the same
 * key already exists, or when an earlier bill in the same batch has claimed that key. The key is
 * costType@routerType for type C, and costType@routerType@material@auxProp for each material row
 * otherwise. A bill's keys go into the batch set only when none of them clashed, so a rejected
 * bill does not block later bills.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工艺路线设置，启用操作的校验逻辑：同一成本类型、工艺类型下，物料、辅助属性（工艺类型C按成本类型）只能有一个可用的设置
 */
public class CadRouterSettingEnableOpValidate extends AbstractValidator {

	@Override
	public void validate() {
		// 本次启用中已通过的键，一次启用多个单据时也不能重复
		Set<String> enableKeys = new HashSet<>(16);
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			checkUnique(dataEntity, enableKeys);
		}
	}

	private void checkUnique(ExtendedDataEntity dataEntity, Set<String> enableKeys) {
		DynamicObject item = dataEntity.getDataEntity();
		long costTypeId = item.getLong("costtype.id");
		String routerType = item.getString("routertype");
		List<QFilter> filters = new ArrayList<>();
		// Excluding its own id keeps an already enabled bill from flagging itself.
		filters.add(new QFilter("id", "!=", item.getPkValue()));
		// Only enabled settings count; disabled settings with the same key may exist.
		filters.add(new QFilter("enable", "=", true));
		filters.add(new QFilter("costtype", "=", costTypeId));
		filters.add(new QFilter("routertype", "=", routerType));
		// For example, cost type 7 with type A gives the prefix "7@A".
		String keyPrefix = costTypeId + "@" + routerType;
		List<String> keys = new ArrayList<>();
		boolean isRepeated = false;
		if ("C".equals(routerType)) {
			keys.add(keyPrefix);
			// The batch set is checked first; the query runs only when the key is not already
			// claimed.
			if (enableKeys.contains(keyPrefix) || QueryServiceHelper.exists("cad_routersetting", filters.toArray(new QFilter[0]))) {
				isRepeated = true;
				this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("成本类型“%s”已经有可用的工艺类型为C的工艺路线设置，不允许重复启用。",
						"CadRouterSettingEnableOpValidate_0", "macc-cad-opplugin"), item.getString("costtype.name")));
			}
		} else {
			for (DynamicObject entry : item.getDynamicObjectCollection("materialentry")) {
				long matId = entry.getLong("material.id");
				long auxptyId = entry.getLong("auxpty.id");
				// For example, material 100 with auxiliary property 5 gives "7@A@100@5".
				String key = keyPrefix + "@" + matId + "@" + auxptyId;
				keys.add(key);
				List<QFilter> rowFilters = new ArrayList<>(filters);
				rowFilters.add(new QFilter("materialentry.material", "=", matId));
				rowFilters.add(new QFilter("materialentry.auxpty", "=", auxptyId));
				// Every row is checked and reported, so one bill can get several messages in one
				// pass.
				if (enableKeys.contains(key) || QueryServiceHelper.exists("cad_routersetting", rowFilters.toArray(new QFilter[0]))) {
					isRepeated = true;
					this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("物料“%s”已经有可用的工艺路线设置，不允许重复启用。",
							"CadRouterSettingEnableOpValidate_1", "macc-cad-opplugin"), entry.getString("material.number")));
				}
			}
		}
		// All or nothing: a bill with any clash adds none of its keys, not even the ones that
		// passed.
		if (!isRepeated) {
			enableKeys.addAll(keys);
		}
	}
}
