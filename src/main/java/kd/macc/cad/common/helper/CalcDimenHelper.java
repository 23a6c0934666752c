/*
 * Narrows a flexible auxiliary property value to the properties that affect cost for a material.
 * It reads the material's affecting property ids, maps them to flexfield keys through
 * bd_auxproperty and filters the JSON value by those keys. The result is the given property, a
 * stored bd_flexauxprop with the same JSON, or a newly created and saved one.
 */
package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 核算维度
 */
public class CalcDimenHelper {

	/**
	 * 只保留影响成本（影响价格）的辅助属性值：物料未启用或没有影响的辅助属性时返回 null，
	 * 值没有变化时返回原辅助属性，否则返回保留后的值对应的辅助属性（没有则新建）。
	 */
	public static Object getAffectAuxpty(Object material, Object auxpty) {
		// Anything that is not a DynamicObject, null included, passes through unchanged without
		// any lookup.
		if (!(material instanceof DynamicObject) || !(auxpty instanceof DynamicObject)) {
			return auxpty;
		}
		DynamicObject mat = (DynamicObject) material;
		Set<Long> affectIds = new HashSet<>(16);
		if (mat.getBoolean("isuseauxpty")) {
			for (DynamicObject auxptyEntry : mat.getDynamicObjectCollection("auxptyentry")) {
				if (auxptyEntry.getBoolean("isaffectprice")) {
					affectIds.add(auxptyEntry.getLong("auxpty.id"));
				}
			}
		}
		// With the auxiliary property switch off, or no entry affecting price, the result is null.
		if (affectIds.isEmpty()) {
			return null;
		}
		Set<String> affectFields = new HashSet<>(16);
		DynamicObject[] auxProperties = BusinessDataServiceHelper.load("bd_auxproperty", "flexfield",
				new QFilter[] { new QFilter("id", "in", affectIds) });
		for (DynamicObject auxProperty : auxProperties) {
			affectFields.add(auxProperty.getString("flexfield"));
		}
		// 辅助属性值的 JSON 串，key 为弹性域字段
		JSONObject values = JSON.parseObject(((DynamicObject) auxpty).getString("value"));
		JSONObject affectValues = new JSONObject();
		if (values != null) {
			for (Map.Entry<String, Object> entry : values.entrySet()) {
				if (affectFields.contains(entry.getKey())) {
					affectValues.put(entry.getKey(), entry.getValue());
				}
			}
		}
		// Also reached when the value JSON is null or holds none of the affecting keys.
		if (affectValues.isEmpty()) {
			return null;
		}
		// Equal sizes mean every key survived, so the original record is returned. Example: {f1:a,
		// f2:b} with only f1 affecting gives {f1:a}; size 1 against 2 leads to a lookup.
		if (affectValues.size() == values.size()) {
			return auxpty;
		}
		String affectValue = affectValues.toJSONString();
		// The lookup compares serialized JSON text exactly, so a stored value matches only when
		// its text is identical.
		DynamicObject affectAuxpty = QueryServiceHelper.queryOne("bd_flexauxprop", "id",
				new QFilter[] { new QFilter("value", "=", affectValue) });
		if (affectAuxpty != null) {
			return BusinessDataServiceHelper.loadSingle(affectAuxpty.getLong("id"), "bd_flexauxprop");
		}
		// When nothing matches, a new record is created with an id drawn for t_bd_flexauxpropdata
		// and saved at once, so this read-style call can write data.
		DynamicObject newAuxpty = BusinessDataServiceHelper.newDynamicObject("bd_flexauxprop");
		newAuxpty.set("id", DB.genLongId("t_bd_flexauxpropdata"));
		newAuxpty.set("value", affectValue);
		newAuxpty.set("createtime", new Date());
		SaveServiceHelper.save(new DynamicObject[] { newAuxpty });
		return newAuxpty;
	}
}
