/*
 * Builds and queries cost objects (cad_costobject) and their rules (cad_costobjectrule). Rule
 * lookups match org, cost account and cost center against audited, enabled rules. The wrap methods
 * turn a rule plus a production bill row or a material into an unsaved cost object. They share
 * numbering through getNumberPrefix and common fields through newCostObject. The reference methods
 * scan a fixed list of bill types for cost object use.
 */
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本核算对象帮助类：规则查询、生成成本核算对象、引用查询。
 */
public class CostObjectHelper {

	/**
	 * Read by every rule query. rulenumberext, objruleass, biztype, accountorg and costaccount are
	 * needed later by the wrap methods; costcenter and costcalcdimension are needed by
	 * getCalDimensionIds.
	 */
	private static final String RULE_FIELDS = "id,number,accountorg,costaccount,costcenter,biztype,rule,rulenumberext,objruleass,costcalcdimension";

	/**
	 * 引用成本核算对象的单据：实体标识、成本核算对象字段。
	 */
	private static final String[][] REF_BILLS = {
			{"cad_factnedoutputbill", "entryentity.costobject"},
			{"cad_plannedoutputbill", "costobject"},
			{"sca_resourceabsorb", "costobject"},
			{"cad_mfgfeeallocco", "entryentity.costobject"}};

	/**
	 * 核算组织+成本账簿+成本中心下已审核、可用的成本核算对象规则（项目、WBS 以外）。
	 */
	public static DynamicObject getRuleBy(Object orgId, Object costAccountId, Object costCenterId) {
		// On top of the shared filter, this overload always excludes project and WBS rules.
		QFilter filter = getRuleFilter(orgId, costAccountId, costCenterId);
		filter.and(new QFilter("biztype", "not in",
				new String[]{CostObjectEnum.BIZTYPE_XM.getValue(), CostObjectEnum.BIZTYPE_WBS.getValue()}));
		return QueryServiceHelper.queryOne("cad_costobjectrule", RULE_FIELDS, filter.toArray());
	}

	/**
	 * 同上，按业务类型选规则；业务类型为空时 cad 取项目、WBS 以外的规则。
	 */
	public static DynamicObject getRuleBy(Object orgId, Object costAccountId, Object costCenterId, String appNum, String bizType) {
		QFilter filter = getRuleFilter(orgId, costAccountId, costCenterId);
		// A given bizType selects exactly that method. Without one, app "pct" sees every method,
		// while any other app loses project and WBS rules.
		if (StringUtils.isNotEmpty(bizType)) {
			filter.and(new QFilter("biztype", "=", bizType));
		} else if (!"pct".equals(appNum)) {
			filter.and(new QFilter("biztype", "not in",
					new String[]{CostObjectEnum.BIZTYPE_XM.getValue(), CostObjectEnum.BIZTYPE_WBS.getValue()}));
		}
		return QueryServiceHelper.queryOne("cad_costobjectrule", RULE_FIELDS, filter.toArray());
	}

	/**
	 * Shared base for both getRuleBy overloads. Each call builds a fresh QFilter, so conditions
	 * added by one caller never reach another.
	 */
	private static QFilter getRuleFilter(Object orgId, Object costAccountId, Object costCenterId) {
		QFilter filter = new QFilter("accountorg", "=", orgId);
		filter.and(new QFilter("costaccount", "=", costAccountId));
		filter.and(new QFilter("costcenter", "=", costCenterId));
		filter.and(new QFilter("status", "=", "C"));
		filter.and(new QFilter("enable", "=", true));
		return filter;
	}

	/**
	 * 已生成成本核算对象的工单分录id，按成本中心id（文本）分组。
	 */
	public static Map<String, Set<Long>> getExistCostObjectManuEntryIdsMap(long orgId, long costAccountId, List<Long> costCenterIds, QFilter otherFilter) {
		QFilter filter = new QFilter("org", "=", orgId);
		// Cost objects stored with cost account 0 count as existing for every account, so they
		// block regeneration as well.
		filter.and(new QFilter("costaccount", "in", new Long[]{costAccountId, 0L}));
		filter.and(new QFilter("costcenter", "in", costCenterIds));
		filter.and(new QFilter("biztype", "=", CostObjectEnum.BIZTYPE_RO.getValue()));
		if (otherFilter != null) {
			filter.and(otherFilter);
		}
		DynamicObjectCollection rows = QueryServiceHelper.query("cad_costobject", "costcenter,probillentryid", filter.toArray());
		Map<String, Set<Long>> existMap = new HashMap<>(16);
		for (DynamicObject row : rows) {
			// The key is the cost center id as text. wrapBillObject4Save looks it up with
			// String.valueOf(costCenterId), so both sides must keep this format.
			existMap.computeIfAbsent(String.valueOf(row.getLong("costcenter")), k -> new HashSet<>(16)).add(row.getLong("probillentryid"));
		}
		return existMap;
	}

	public static DynamicObject wrapBillObject4Save(long costCenterId, DynamicObject rule, DynamicObject probill, Map<String, Set<Long>> existEntryIdsMap) {
		// An empty params map makes newCostObject take the cost account from the rule and set
		// bookdate to null.
		return wrapBillObject4Save(costCenterId, rule, probill, existEntryIdsMap, new HashMap<>(4));
	}

	/**
	 * 按工单分录生成（未保存的）成本核算对象；无工单或该分录已有成本核算对象时返回 null。
	 * 编码：前缀 + 工单号 + "-" + 行号 [+ "-" + 物料编码 (CR_CPBM)] [+ "-" + 规格型号 (CR_GGXH)]。
	 */
	public static DynamicObject wrapBillObject4Save(long costCenterId, DynamicObject rule, DynamicObject probill, Map<String, Set<Long>> existEntryIdsMap, Map<String, Object> params) {
		if (probill == null) {
			return null;
		}
		// A null map or an unknown cost center turns the duplicate check off, so any entry then
		// gets a cost object.
		Set<Long> existEntryIds = existEntryIdsMap == null ? null : existEntryIdsMap.get(String.valueOf(costCenterId));
		if (existEntryIds != null && existEntryIds.contains(probill.getLong("entryId"))) {
			return null;
		}
		// Extensions are a comma-separated list matched token by token, so "CR_CPBM,CR_GGXH" turns
		// on both suffixes; spaces around commas would stop a token matching.
		List<String> ruleNumberExt = Arrays.asList(rule.getString("rulenumberext").split(","));
		// Example: prefix "R-CC1-", bill "MO1", row 2 and material "M9" with CR_CPBM give
		// "R-CC1-MO1-2-M9"; an empty material number adds nothing.
		String billno = getNumberPrefix(rule, costCenterId) + probill.getString("billno") + "-" + probill.getString("entryseq");
		if (ruleNumberExt.contains("CR_CPBM") && !CadEmptyUtils.isEmpty(probill.getString("materialNumber"))) {
			billno = billno + "-" + probill.getString("materialNumber");
		}
		if (ruleNumberExt.contains("CR_GGXH") && !CadEmptyUtils.isEmpty(probill.getString("materialModelnum"))) {
			billno = billno + "-" + probill.getString("materialModelnum");
		}
		DynamicObject costObject = newCostObject(costCenterId, rule, params, billno);
		costObject.set("name", probill.getString("materialName"));
		// References go through loadRef, so an id of 0 leaves the field null instead of loading a
		// record.
		costObject.set("material", loadRef(probill.getLong("material"), "bd_material"));
		costObject.set("auxpty", loadRef(probill.getLong("auxpty"), "bd_flexauxprop"));
		costObject.set("producttype", probill.getString("producttype"));
		// The BOM is stored as bomversion only when the material uses versions; otherwise 0.
		costObject.set("bomversion", probill.getBoolean("isenablematerialversion") ? probill.getLong("bom") : 0L);
		costObject.set("isrework", probill.getBoolean("isrework"));
		costObject.set("configuredcode", probill.getLong("configuredcode"));
		costObject.set("tracknumber", probill.getLong("tracknumber"));
		costObject.set("transmittime", probill.getDate("transmittime"));
		costObject.set("manuorg", loadRef(probill.getLong("org"), "bos_org"));
		costObject.set("probill", probill.getLong("id"));
		costObject.set("probillentryid", probill.getLong("entryId"));
		costObject.set("srcbilltype", probill.getString("billtype"));
		costObject.set("srcbillnumber", probill.getString("billno"));
		costObject.set("srcbillrow", probill.getString("entryseq"));
		costObject.set("isoutsource", "om_mftorder".equals(probill.getString("billtype")));
		return costObject;
	}

	/**
	 * 按物料（项目、WBS）生成（未保存的）成本核算对象；编码已存在时返回 null。
	 * 编码：项目 前缀 + 项目号；WBS 前缀 + 项目号 + "-" + WBS号；
	 * 其它 前缀 + 物料编码 [+ "-" + 生产编号 (SO)] [+ "-" + 规格型号 (CRN_GGXH)]。
	 */
	public static DynamicObject wrapMaterialObject4Save(Map<Long, Long> costCenterAndManuOrgMap, long costCenterId, DynamicObject rule, Map<String, Object> params, DynamicObject material) {
		String bizType = rule.getString("biztype");
		List<String> ruleNumberExt = Arrays.asList(rule.getString("rulenumberext").split(","));
		// Both come from params and may be null. project is still required for XM and WBS, and wbs
		// for WBS, because their numbers are read.
		DynamicObject project = (DynamicObject) params.get("projectnumber");
		DynamicObject wbs = (DynamicObject) params.get("wbs");
		String billno = getNumberPrefix(rule, costCenterId);
		String name;
		if (CostObjectEnum.BIZTYPE_XM.getValue().equals(bizType)) {
			billno = billno + project.getString("number");
			name = project.getString("name");
		} else if (CostObjectEnum.BIZTYPE_WBS.getValue().equals(bizType)) {
			billno = billno + project.getString("number") + "-" + wbs.getString("number");
			name = wbs.getString("name");
		} else {
			// Every other method reads the material's number and name, so material must be present
			// here; for XM and WBS it may be null.
			billno = billno + material.getString("number");
			if (CostObjectEnum.BIZTYPE_SO.getValue().equals(bizType)) {
				billno = billno + "-" + params.get("producenum");
			}
			if (ruleNumberExt.contains("CRN_GGXH") && !CadEmptyUtils.isEmpty(material.getString("modelnum"))) {
				billno = billno + "-" + material.getString("modelnum");
			}
			name = material.getString("name");
		}
		// The object is built before the existence check because the effective cost account, taken
		// from params or the rule, is read back from it.
		DynamicObject costObject = newCostObject(costCenterId, rule, params, billno);
		QFilter filter = new QFilter("org", "=", rule.getLong("accountorg"));
		// A cost object with the same number under this org and cost center, stored with this
		// account or with 0, makes the call return null instead of a duplicate.
		filter.and(new QFilter("costaccount", "in", new Long[]{costObject.getLong("costaccount.id"), 0L}));
		filter.and(new QFilter("costcenter", "=", costCenterId));
		filter.and(new QFilter("billno", "=", billno));
		if (QueryServiceHelper.exists("cad_costobject", filter.toArray())) {
			return null;
		}
		costObject.set("name", name);
		costObject.set("material", material);
		costObject.set("auxpty", params.get("auxpty"));
		if (material != null) {
			costObject.set("producttype", "C");
		}
		if (CostObjectEnum.BIZTYPE_SO.getValue().equals(bizType)) {
			costObject.set("producenum", params.get("producenum"));
		}
		costObject.set("projectnumber", project);
		costObject.set("wbs", wbs);
		// The manufacturing org comes from the cost center map. A missing map or entry gives 0,
		// which loadRef turns into a null reference.
		Long manuOrgId = costCenterAndManuOrgMap == null ? null : costCenterAndManuOrgMap.get(costCenterId);
		costObject.set("manuorg", loadRef(manuOrgId == null ? 0L : manuOrgId, "bos_org"));
		return costObject;
	}

	/**
	 * 编码前缀：规则辅助编码-成本中心编码-（无成本中心时不含成本中心部分）。
	 */
	private static String getNumberPrefix(DynamicObject rule, long costCenterId) {
		// Example: rule prefix "R" and cost center number "CC1" give "R-CC1-". Cost center id 0
		// gives "R-". An empty rule prefix gives "CC1-" or an empty string.
		String ccNumber = "";
		if (costCenterId != 0L) {
			DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache(costCenterId, "bos_costcenter");
			ccNumber = costCenter.getString("number") + "-";
		}
		String objRuleAss = rule.getString("objruleass");
		return StringUtils.isEmpty(objRuleAss) ? ccNumber : objRuleAss + "-" + ccNumber;
	}

	private static DynamicObject newCostObject(long costCenterId, DynamicObject rule, Map<String, Object> params, String billno) {
		// A costaccount entry in params overrides the rule's account and must be a Long, since it
		// is cast.
		long costAccountId = params.get("costaccount") == null ? rule.getLong("costaccount") : (Long) params.get("costaccount");
		DynamicObject costObject = BusinessDataServiceHelper.newDynamicObject("cad_costobject");
		costObject.set("billno", billno);
		costObject.set("org", loadRef(rule.getLong("accountorg"), "bos_org"));
		costObject.set("costcenter", loadRef(costCenterId, "bos_costcenter"));
		costObject.set("costaccount", loadRef(costAccountId, "cal_bd_costaccount"));
		costObject.set("costobjectrule", loadRef(rule.getLong("id"), "cad_costobjectrule"));
		costObject.set("biztype", rule.getString("biztype"));
		costObject.set("bookdate", params.get("bookdate"));
		// New objects start with weight 1, status "A" for business and bill status, and ficlose
		// false. ficlose is the flag that CostObjectFiCloseHelper.updateFiClose writes.
		costObject.set("weight", BigDecimal.ONE);
		costObject.set("bizstatus", "A");
		costObject.set("billstatus", "A");
		costObject.set("ficlose", false);
		return costObject;
	}

	private static DynamicObject loadRef(long id, String entity) {
		// Id 0 means no reference and yields null without a cache lookup.
		return id == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache(id, entity);
	}

	/**
	 * 物料id -> 辅助属性是否影响成本（物料辅助属性分录有影响价格的行）；没有辅助属性分录的物料不在结果中。
	 */
	public static Map<Long, Boolean> getAssistMap(Set<Long> materialIds, Long orgId, Long costAccountId) {
		Map<Long, Boolean> assistMap = new HashMap<>(16);
		// Selecting entry fields gives one row per auxiliary property entry, so one material can
		// appear in several rows.
		DynamicObjectCollection rows = QueryServiceHelper.query("bd_material", "id,auxptyentry.isaffectprice isaffectprice,auxptyentry.auxpty auxpty",
				new QFilter[]{new QFilter("id", "in", materialIds)});
		for (DynamicObject row : rows) {
			if (CadEmptyUtils.isEmpty(row.getLong("auxpty"))) {
				continue;
			}
			long materialId = row.getLong("id");
			// Merges rows with OR: entries false then true, or true then false, both end as true,
			// so row order does not matter.
			assistMap.put(materialId, Boolean.TRUE.equals(assistMap.get(materialId)) || row.getBoolean("isaffectprice"));
		}
		return assistMap;
	}

	/**
	 * 被其他单据引用的成本核算对象，值为引用单据的编号。
	 */
	public static Map<ExtendedDataEntity, String> getCostObjectRelatedInfo(Map<Long, ExtendedDataEntity> costObjectMap) {
		Map<ExtendedDataEntity, String> infoMap = new HashMap<>(16);
		// Every returned id came from the in-filter on costObjectMap's keys, so an entity is found
		// for each. Bill numbers are joined with ',' in set order, which is unspecified.
		Map<Long, Set<String>> refBillNos = getRefBillNos(costObjectMap.keySet());
		for (Map.Entry<Long, Set<String>> entry : refBillNos.entrySet()) {
			infoMap.put(costObjectMap.get(entry.getKey()), String.join(",", entry.getValue()));
		}
		return infoMap;
	}

	/**
	 * 被其他单据引用的成本核算对象id。
	 */
	public static Set<Long> getRelatedCostObjectIds(Set<Long> costObjectIds) {
		return new HashSet<>(getRefBillNos(costObjectIds).keySet());
	}

	private static Map<Long, Set<String>> getRefBillNos(Set<Long> costObjectIds) {
		Map<Long, Set<String>> refBillNos = new HashMap<>(16);
		if (CadEmptyUtils.isEmpty(costObjectIds)) {
			return refBillNos;
		}
		for (String[] refBill : REF_BILLS) {
			// The reference field is aliased to costobject, so entry fields and header fields are
			// read the same way. Numbers are gathered per cost object across all four bill types,
			// and the set keeps each number once.
			DynamicObjectCollection rows = QueryServiceHelper.query(refBill[0], "billno," + refBill[1] + " costobject",
					new QFilter[]{new QFilter(refBill[1], "in", costObjectIds)});
			for (DynamicObject row : rows) {
				refBillNos.computeIfAbsent(row.getLong("costobject"), k -> new HashSet<>(4)).add(row.getString("billno"));
			}
		}
		return refBillNos;
	}

	/**
	 * 核算组织+成本账簿+成本中心下已审核、可用的成本核算对象规则，按规则编码。
	 */
	public static Map<String, DynamicObject> getCostObjectRulesMap(Long orgId, long costAccountId, List<Long> costCenterIds) {
		QFilter filter = new QFilter("accountorg", "=", orgId);
		filter.and(new QFilter("costaccount", "=", costAccountId));
		filter.and(new QFilter("costcenter", "in", costCenterIds));
		filter.and(new QFilter("status", "=", "C"));
		filter.and(new QFilter("enable", "=", true));
		Map<String, DynamicObject> rules = new HashMap<>(16);
		for (DynamicObject rule : QueryServiceHelper.query("cad_costobjectrule", RULE_FIELDS, filter.toArray())) {
			// Keyed by rule number; when two rules share a number, the later row replaces the
			// earlier one.
			rules.put(rule.getString("number"), rule);
		}
		return rules;
	}

	/**
	 * 规则中该核算组织、成本中心的成本核算维度id。
	 */
	public static Set<Long> getCalDimensionIds(Long orgId, List<Long> costCenterIds, Map<String, DynamicObject> rules) {
		Set<Long> calDimensionIds = new HashSet<>(16);
		for (DynamicObject rule : rules.values()) {
			// orgId must not be null, since equals is called on it. Only rules whose org and cost
			// center both match add their dimension, and the set drops repeats.
			if (orgId.equals(rule.getLong("accountorg")) && costCenterIds.contains(rule.getLong("costcenter"))) {
				calDimensionIds.add(rule.getLong("costcalcdimension"));
			}
		}
		return calDimensionIds;
	}
}
