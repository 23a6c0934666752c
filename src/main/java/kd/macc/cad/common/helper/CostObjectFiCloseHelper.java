/*
 * Supports financial closing of cost objects through steps whose outputs match the next step's
 * inputs. getSrcMftBill keeps production bills that still exist, and validateSrcMftBillCloseDate
 * picks those not closed by the period end. getCostObjectByTypeAndProBillId maps bills back to
 * cost object ids. validateWipProduct finds objects with work in process in the period, and
 * updateFiClose writes the ficlose flag.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 成本核算对象财务关闭帮助类。
 */
public class CostObjectFiCloseHelper {

	/**
	 * 源单类型 -> 存在的生产单据id。
	 *
	 * @param srcType2ProBill Map<源单类型, Map<生产单据id, 成本核算对象id集合>>，可为 null
	 */
	public static Map<String, List<Long>> getSrcMftBill(Map<String, Map<Long, Set<Long>>> srcType2ProBill) {
		Map<String, List<Long>> srcBill = new HashMap<>(8);
		// When the emptiness check holds for the input, an empty map comes back and nothing is
		// queried.
		if (CadEmptyUtils.isEmpty(srcType2ProBill)) {
			return srcBill;
		}
		for (Map.Entry<String, Map<Long, Set<Long>>> entry : srcType2ProBill.entrySet()) {
			// Each key is queried as an entity name, so entries with an empty key are skipped.
			if (CadEmptyUtils.isEmpty(entry.getKey())) {
				continue;
			}
			List<Long> billIds = new ArrayList<>(entry.getValue().size());
			// Bills that no longer exist drop out, so a source type can map to an empty list.
			for (DynamicObject bill : QueryServiceHelper.query(entry.getKey(), "id",
					new QFilter[]{new QFilter("id", "in", entry.getValue().keySet())})) {
				billIds.add(bill.getLong("id"));
			}
			srcBill.put(entry.getKey(), billIds);
		}
		return srcBill;
	}

	/**
	 * 未关闭（无关闭日期）或关闭日期晚于期间结束日期的源单。期间为空时只校验是否关闭。
	 */
	public static Map<String, List<Long>> validateSrcMftBillCloseDate(Long periodId, Map<String, List<Long>> srcBill) {
		Map<String, List<Long>> illegalBill = new HashMap<>(8);
		if (CadEmptyUtils.isEmpty(srcBill)) {
			return illegalBill;
		}
		// Element 1 of the start/end pair is the period end; without a period it stays null, which
		// turns the date comparison off.
		Date periodEnd = periodId == null ? null : PeriodHelper.getPeriodStartAndEndTime(periodId)[1];
		for (Map.Entry<String, List<Long>> entry : srcBill.entrySet()) {
			for (DynamicObject bill : QueryServiceHelper.query(entry.getKey(), "id,closedate",
					new QFilter[]{new QFilter("id", "in", entry.getValue())})) {
				Date closeDate = bill.getDate("closedate");
				// The close date is cut to the start of its day before comparing. Example: a
				// period ending on the 31st accepts a close at 15:00 that day, since 00:00 on the
				// 31st is not after the end. A close on the 1st of the next month is rejected.
				if (closeDate == null || (periodEnd != null && DateUtils.getDayStartTime(closeDate).after(periodEnd))) {
					// Offending bills are grouped by source entity; types without any do not
					// appear in the result.
					illegalBill.computeIfAbsent(entry.getKey(), k -> new ArrayList<>(8)).add(bill.getLong("id"));
				}
			}
		}
		return illegalBill;
	}

	/**
	 * 源单对应的成本核算对象id。
	 */
	public static Set<Long> getCostObjectByTypeAndProBillId(Map<String, Map<Long, Set<Long>>> srcType2ProBill, Map<String, List<Long>> bills) {
		Set<Long> costObjectIds = new HashSet<>(8);
		if (CadEmptyUtils.isEmpty(srcType2ProBill) || CadEmptyUtils.isEmpty(bills)) {
			return costObjectIds;
		}
		for (Map.Entry<String, List<Long>> entry : bills.entrySet()) {
			// Source types missing from the first map, and bill ids it does not hold, add nothing.
			Map<Long, Set<Long>> proBill2co = srcType2ProBill.get(entry.getKey());
			if (proBill2co == null) {
				continue;
			}
			for (Long proBill : entry.getValue()) {
				if (proBill2co.containsKey(proBill)) {
					costObjectIds.addAll(proBill2co.get(proBill));
				}
			}
		}
		return costObjectIds;
	}

	/**
	 * 该期间有期末在产品数据的成本核算对象id。
	 */
	public static Set<Long> validateWipProduct(Long periodId, Set<Long> costObjectIds) {
		Set<Long> wipCostObjectIds = new HashSet<>(8);
		// A null period or no cost objects returns an empty set without querying.
		if (periodId == null || CadEmptyUtils.isEmpty(costObjectIds)) {
			return wipCostObjectIds;
		}
		QFilter filter = new QFilter("period", "=", periodId);
		filter.and(new QFilter("costobject", "in", costObjectIds));
		// An object with several WIP rows in the period appears once, because the result is a set.
		for (DynamicObject wip : QueryServiceHelper.query("cad_wipproduct", "costobject", filter.toArray())) {
			wipCostObjectIds.add(wip.getLong("costobject"));
		}
		return wipCostObjectIds;
	}

	/**
	 * 写财务关闭标识。
	 */
	public static void updateFiClose(Set<Long> costObjectIds, boolean fiClose) {
		if (CadEmptyUtils.isEmpty(costObjectIds)) {
			return;
		}
		// Loads full cost object records by id; an empty set loads and writes nothing.
		DynamicObject[] costObjects = BusinessDataServiceHelper.load(costObjectIds.toArray(),
				EntityMetadataCache.getDataEntityType("cad_costobject"));
		for (DynamicObject costObject : costObjects) {
			costObject.set("ficlose", fiClose);
		}
		SaveServiceHelper.update(costObjects);
	}
}
