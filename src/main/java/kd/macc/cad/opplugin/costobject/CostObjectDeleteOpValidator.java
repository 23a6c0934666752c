/*
 * Delete validator for cost objects that makes two passes over the batch. One query reads the
 * business status of all the ids and flags every object not in status A as already settled. The
 * unsettled objects go to CostObjectHelper.getCostObjectRelatedInfo, whose text for each data
 * entity names what references it. Each entity gets at most one of the two kinds of message.
 */
package kd.macc.cad.opplugin.costobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostObjectHelper;

/**
 * 成本核算对象删除校验器：已结算或被其他单据引用的成本核算对象不能删除。
 */
public class CostObjectDeleteOpValidator extends AbstractValidator {

	@Override
	public void validate() {
		Map<Long, ExtendedDataEntity> entityMap = new HashMap<>(16);
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			// Keys are parsed from the primary key's string form, so they match the long ids the
			// query returns.
			entityMap.put(Long.parseLong(dataEntity.getDataEntity().getPkValue().toString()), dataEntity);
		}
		Map<Long, ExtendedDataEntity> noSettledMap = new HashMap<>(16);
		// One query for the whole batch; an id with no stored record gets neither message.
		for (DynamicObject costObject : QueryServiceHelper.query("cad_costobject", "id,bizstatus",
				new QFilter[]{new QFilter("id", "in", entityMap.keySet())})) {
			ExtendedDataEntity dataEntity = entityMap.get(costObject.getLong("id"));
			// Only status A counts as unsettled; any other value, blank included, counts as
			// settled.
			if ("A".equals(costObject.getString("bizstatus"))) {
				noSettledMap.put(costObject.getLong("id"), dataEntity);
			} else {
				addErrorMessage(dataEntity, ResManager.loadKDString("删除失败，当前成本核算对象已结算。", "CostObjectDeleteOpValidator_0",
						"macc-cad-opplugin", new Object[0]));
			}
		}
		// Only unsettled objects are passed on, so a settled object does not also get a reference
		// message.
		Map<ExtendedDataEntity, String> infoMap = CostObjectHelper.getCostObjectRelatedInfo(noSettledMap);
		for (Map.Entry<ExtendedDataEntity, String> info : infoMap.entrySet()) {
			addErrorMessage(info.getKey(), String.format(ResManager.loadKDString("删除失败，当前成本核算对象已经被%s引用。", "CostObjectDeleteOpValidator_1",
					"macc-cad-opplugin", new Object[0]), info.getValue()));
		}
	}
}
