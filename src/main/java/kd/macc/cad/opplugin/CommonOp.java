/*
 * Static helpers for cost data save operations. updateData runs at the end of the operation
 * transaction in two passes. The first pass sets the affect-dimension auxiliary property and the
 * computed key column on each record and saves them. The second pass reloads only the records that
 * lack a currency or element, or that have entry sub-elements, and fills the currency from the
 * cost type and the elements through getElementRelation, then saves again. getAuptyInfo turns a
 * flex-field object string into readable "name:value" text.
 */
package kd.macc.cad.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcDimenHelper;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CostTypeHelper;

public class CommonOp {

	/**
	 * Maps each sub-element id to its element from cad_elementdetail. When several rows share a
	 * sub-element, the first row returned is kept.
	 */
	public static Map<Long, Long> getElementRelation(Long[] subElementId){
		// 获取明细对应要素信息
		Map<Long, Long> mapElement = new HashMap<>();
		QFilter qfSubElementId = new QFilter("subelement", "in", subElementId);
		DynamicObjectCollection ele = QueryServiceHelper.query("cad_elementdetail", "element,subelement",
				new QFilter[] { qfSubElementId });
		for (DynamicObject el : ele) {
			long subElement = el.getLong("subelement");
			if (mapElement.containsKey(subElement)) {
				continue;
			}
			mapElement.put(subElement, el.getLong("element"));
		}
		return mapElement;
	}

	/**
	 * 更新数据成本要素和币别 
	 */
	public static void updateData(EndOperationTransactionArgs e, String entityName, Boolean isHaveCurrency, Boolean isEntity) {
		DynamicObject[] datas = e.getDataEntities();
		// Most entities keep entry elements in extelement/extsubelement; resource output and
		// resource rate use the atta-prefixed fields instead.
		String attElementField = "extelement" ;
		String attSubElementField ="extsubelement";
		if( "cad_resourceout".equals(entityName) || "cad_resourcerate".equals(entityName)){
			attSubElementField ="attasubelement";
			attElementField = "attaelement";
		}

		// ids holds the records that need the second pass. It is a set, so a record that qualifies
		// for several reasons is loaded only once.
		Set<Object> ids = new HashSet<>();
		Set<Long> subElementId = new HashSet<>();
		for (DynamicObject data : datas) {
			if(isHaveCurrency && data.get("currency") == null) {
				ids.add(data.getPkValue());
			}
			if (data.get("element") == null) {
				ids.add(data.getPkValue());
				subElementId.add(data.getLong("subelement.id"));
			}
			// Any entry with a sub-element queues its record, even if the header element is
			// already set.
			if(isEntity){
				DynamicObjectCollection entity = data.getDynamicObjectCollection("entryentity");
				for(DynamicObject en: entity){
					if(en.get(attSubElementField) != null){
						ids.add(data.getPkValue());
						subElementId.add(en.getLong(attSubElementField + ".id"));
					}
				}
			}
			// Resource rate and resource output records skip the auxiliary property and key column
			// steps. This test uses each record's own entity type name, not entityName.
			if("cad_resourcerate".equals(data.getDataEntityType().getName()) ||
					"cad_resourceout".equals(data.getDataEntityType().getName())){
				continue;
			}
			Object material = data.get("material");
			Object auxpty = data.get("auxpty");
			// 修改影响维度辅助属性
			auxpty = CalcDimenHelper.getAffectAuxpty(material, auxpty);
			data.set("auxpty", auxpty);

			Map<String,Object> keycolMap = new HashMap<>(16);
			// The key uses the material's master id with the other dimension ids. The returned
			// Keycol gives both the key text and its id, and the id is written to keycolid and
			// keycolid_id.
			keycolMap.put("material", data.get("material.masterid"));
			keycolMap.put("auxproperty", data.get("auxpty"));
			keycolMap.put("configuredcode", data.get("configuredcode.id"));
			keycolMap.put("tracknumber", data.get("tracknumber.id"));
			keycolMap.put("project",data.get("project.id"));
			keycolMap.put("lot", data.get("lot"));
			keycolMap.put("wbs", data.get("wbs.id"));
			// 计算维度
			Keycol calcKey = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true);
			data.set("keycol", calcKey.getKeycol());
			data.set("keycolid", calcKey.getId());
			data.set("keycolid_id", calcKey.getId());
		}
		// This save covers every record, so the key columns are stored even when no second pass
		// follows.
		SaveServiceHelper.update(datas);
		if (ids.size() == 0) {
			return;
		}
		// 获取明细对应要素信息
		Map<Long, Long> mapElement = getElementRelation(subElementId.toArray(new Long[0]));

		// Reloading by id lets the second pass work on the stored records, including what the
		// first save wrote.
		DynamicObject[] updateData = BusinessDataServiceHelper.load(ids.toArray(),
				EntityMetadataCache.getDataEntityType(entityName));
		DynamicObjectCollection entryentity;
		DynamicObject subElement;
		for (DynamicObject data : updateData) {
			if(isHaveCurrency && data.get("currency") == null) {
				DynamicObject costType = (DynamicObject)data.get("costtype");
				// A missing currency is taken from the cost type's currency.
				data.set("currency", costType.getLong("currency.id"));
			}
			//外协加工费单保存时，若成本类型未启用物料版本，则物料版本保存为0
			if("cad_outsourceprice".equals(entityName) && "save".equals(e.getOperationKey() ) && !CostTypeHelper.isUseMatVersion(data.getLong("costtype.id"))){
				// Applies only when cad_outsourceprice runs the save operation and its cost type
				// does not use material versions.
				data.set("matversion", 0L);
			}
			if (data.get("element") == null) {
				subElement = (DynamicObject)data.get("subelement");
				// If the sub-element has no row in cad_elementdetail, the map returns null and the
				// element stays empty.
				data.set("element", mapElement.get(subElement.getLong("id")));
			}
			if(isEntity){
				entryentity = data.getDynamicObjectCollection("entryentity");
				for(DynamicObject en : entryentity){
					if(en.get(attSubElementField) != null){
						// Each entry's element comes from the same sub-element map, looked up by
						// the entry's sub-element id.
						en.set(attElementField, mapElement.get(en.get(attSubElementField + ".id")));
					}
				}
			}
		}
		SaveServiceHelper.update(updateData);
	}
	/**
	 * 获取辅助属性信息
	 */
	public static String getAuptyInfo(Set<Long> auxptyId, String flexStr) {
		// flexStr is an object string. For example, {"f1":101,"f2":7} becomes the map f1=101, f2=7
		// once braces and quotes are dropped. Returns null when flexStr does not start with "{".
		// Otherwise returns entries joined by "||", such as "Color:Red||Size:42".
		Map<String, Object> mapFlex = new HashMap<>(16);
		if (!flexStr.startsWith("{")) {
			return null;
		}
		// Drops the first and last characters, which are the braces when flexStr is a complete
		// object string.
		flexStr = flexStr.substring(1, flexStr.length() - 1);
		String[] flexs = flexStr.split(",");
		for (String flex : flexs) {
			String[] f = flex.split(":");
			mapFlex.put(f[0].replace("\"", ""), f[1]);
		}
		StringBuilder auxptyInfo = new StringBuilder();
		DynamicObject[] auxpty = BusinessDataServiceHelper.load(auxptyId.toArray(),
				EntityMetadataCache.getDataEntityType("bd_auxproperty"));
		for (DynamicObject aux : auxpty) {
			String flexField = aux.getString("flexfield");
			// Only a property whose field is a key of flexStr is shown.
			if (mapFlex.containsKey(flexField)) {
				Object val = mapFlex.get(flexField);
				String typeName = aux.getString("name");
				int valueType = aux.getInt("valuetype");
				// Value types 1 and 2 load the referenced record by the stored value and show its
				// name; type 3 shows the raw value; any other type adds nothing.
				switch (valueType) {
				case 2:
                case 1:
                    String valueSource = aux.getString("valuesource.number");
                    // 未设置值来源时默认取辅助资料
                    if(valueType == 2 && StringUtils.isEmpty(valueSource)){
                        valueSource = "bos_assistantdata_detail";
                    }
					DynamicObject dyFlex = BusinessDataServiceHelper.loadSingle(val,
							EntityMetadataCache.getDataEntityType(valueSource));
					auxptyInfo.append(typeName);
					auxptyInfo.append(':');
					auxptyInfo.append(dyFlex.getString("name"));
					auxptyInfo.append("||");
					break;
				case 3:
					auxptyInfo.append(typeName);
					auxptyInfo.append(':');
					auxptyInfo.append(val);
					auxptyInfo.append("||");
					break;
				default:
					break;
				}
			}
		}
		String returnInfo = auxptyInfo.toString();
		// Each appended property ends with "||", so the last separator is cut off; for example
		// "Color:Red||Size:42||" becomes "Color:Red||Size:42".
		if (returnInfo.endsWith("||")) {
			return returnInfo.substring(0, returnInfo.length() - 2);
		} else {
			return auxptyInfo.toString();
		}
	}

}
