/*
 * Checks the financial-close preconditions for cost objects whose ispct is true, leaving the rest
 * to CostObjectFiCloseValidator. validate first rejects entities that are already closed or whose
 * billstatus is not "C", then groups the rest by WBS id, or by project id when no WBS is set. It
 * asks the bd BdWbsService whether each WBS or project is business-closed, with one call per kind.
 * Entities whose reference is not reported closed, or that have neither reference, get an error.
 */
package kd.macc.cad.opplugin.costobject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本核算对象执行财务关闭时，关闭条件校验器（ispct 为真的单据）：<br/>
 * <ul>1. 单据状态为已审核；</ul>
 * <ul>2. 未财务关闭；</ul>
 * <ul>3. 关联项目/WBS业务关闭状态为已关闭。</ul>
 */
public class CostObjectFiClosePctValidator extends AbstractValidator {

	/**
	 * Reads a reference field that may hold a loaded object or a bare id; null or any other type
	 * gives 0, which validate treats as no reference.
	 */
	private long getRefId(DynamicObject entity, String fieldKey) {
		Object value = entity.get(fieldKey);
		if (value == null) {
			return 0L;
		} else {
			if (value instanceof DynamicObject) {
				return ((DynamicObject) value).getLong("id");
			} else if (value instanceof Number) {
				return ((Number) value).longValue();
			} else {
				return 0L;
			}
		}
	}

	public void validate() {
		ExtendedDataEntity[] dataEntities = this.dataEntities;
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}
		// 只处理 ispct 为真的单据
		List<ExtendedDataEntity> pctEntities = new ArrayList<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject entity = dataEntity.getDataEntity();
			boolean isPct = entity.getBoolean("ispct");
			if (!isPct) {
			    // 其余单据由 CostObjectFiCloseValidator 校验
                continue;
            }
			// The checks stop at the first failure, so an entity gets at most one of these two
			// messages.
			boolean fiClose = entity.getBoolean("ficlose");
			if (fiClose) {
                addErrorMessage(dataEntity, ResManager.loadKDString("单据状态必须为未关闭才能关闭。", "CostObjectFiClosePctValidator_0", "macc-cad-opplugin", new Object[0]));
				continue;
			}
			String status = entity.getString("billstatus");
			if (CadEmptyUtils.isEmpty(status) || !"C".equals(status)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("关闭失败，单据未审核。", "CostObjectFiClosePctValidator_1", "macc-cad-opplugin", new Object[0]));
				continue;
			}
			pctEntities.add(dataEntity);
		}

		if (pctEntities.isEmpty()) {
			return;
		}

		int size = pctEntities.size();
		Set<Long> wbsIds = new HashSet<>(size);
		Set<Long> projectIds = new HashSet<>(size);
		Map<Long, List<ExtendedDataEntity>> wbsId2Entities = new HashMap<>(size);
		Map<Long, List<ExtendedDataEntity>> projectId2Entities = new HashMap<>(size);
		for (ExtendedDataEntity dataEntity : pctEntities) {
			DynamicObject entity = dataEntity.getDataEntity();
			long wbsId = getRefId(entity, "wbs");
			long projectId = getRefId(entity, "projectnumber");
			// WBS takes priority: an entity with both WBS 7 and project 3 is checked only against
			// WBS 7, and project ids are queried only for entities without a WBS.
			if (wbsId != 0L) {
				wbsIds.add(wbsId);
				// Entities sharing one WBS are kept under one key, so a single closed answer
				// covers them all.
				wbsId2Entities.computeIfAbsent(wbsId, k -> new ArrayList<>()).add(dataEntity);
			} else if (projectId != 0L) {
				projectIds.add(projectId);
				projectId2Entities.computeIfAbsent(projectId, k -> new ArrayList<>()).add(dataEntity);
			} else {
				addErrorMessage(dataEntity, ResManager.loadKDString("成本核算对象未关联项目/WBS，无法执行财务关闭。", "CostObjectFiClosePctValidator_2", "macc-cad-opplugin", new Object[0]));
			}
		}

		// If a service call returns something other than a Map, the empty default stays and every
		// entity of that kind is treated as not closed.
		Map<Long, Boolean> wbsClosedMap = Collections.emptyMap();
		Map<Long, Boolean> projectClosedMap = Collections.emptyMap();
		try {
			if (!wbsIds.isEmpty()) {
				Object result = DispatchServiceHelper.invokeBizService("bd", "bd", "BdWbsService", "areWbsBizClosed", new Object[]{wbsIds});
				if (result instanceof Map) {
					wbsClosedMap = (Map<Long, Boolean>) result;
				}
			}
			if (!projectIds.isEmpty()) {
				Object result = DispatchServiceHelper.invokeBizService("bd", "bd", "BdWbsService", "areProjectsBizClosed", new Object[]{projectIds});
				if (result instanceof Map) {
					projectClosedMap = (Map<Long, Boolean>) result;
				}
			}
		} catch (Exception e) {
			// A failing call marks every entity that passed the status checks, including ones
			// already flagged for lacking a reference, and the closed-state checks are skipped.
			for (ExtendedDataEntity dataEntity : pctEntities) {
				addErrorMessage(dataEntity, ResManager.loadKDString("项目/WBS 业务关闭状态查询失败，请稍后重试。", "CostObjectFiClosePctValidator_3", "macc-cad-opplugin", new Object[0]));
			}
			return;
		}

		for (Map.Entry<Long, List<ExtendedDataEntity>> entry : wbsId2Entities.entrySet()) {
			// An id missing from the result defaults to FALSE, as does a null value, so only an
			// explicit TRUE lets the entity through.
			Boolean closed = wbsClosedMap.getOrDefault(entry.getKey(), Boolean.FALSE);
			if (!Boolean.TRUE.equals(closed)) {
				for (ExtendedDataEntity dataEntity : entry.getValue()) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("关联WBS未关闭，不允许执行财务关闭。", "CostObjectFiClosePctValidator_4", "macc-cad-opplugin", new Object[0]));
				}
			}
		}

		for (Map.Entry<Long, List<ExtendedDataEntity>> entry : projectId2Entities.entrySet()) {
			Boolean closed = projectClosedMap.getOrDefault(entry.getKey(), Boolean.FALSE);
			if (!Boolean.TRUE.equals(closed)) {
				for (ExtendedDataEntity dataEntity : entry.getValue()) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("关联项目未关闭，不允许执行财务关闭。", "CostObjectFiClosePctValidator_5", "macc-cad-opplugin", new Object[0]));
				}
			}
		}
	}
}
