/*
 * Reads material settings that govern versioning and auxiliary properties. The checks read only
 * fields of the given material. validateAuxptyMustInput also loads names and flexfield keys of the
 * price-affecting properties from bd_auxproperty. It then compares those keys with the flexfield
 * JSON of the chosen auxiliary property.
 */
package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料的版本、辅助属性控制（BOM、工艺路线等设置共用）
 */
public class BomRouterHelper {

	/**
	 * 物料是否启用物料版本
	 */
	public static boolean isEnableMatversion(DynamicObject material) {
		return material.getBoolean("isenablematerialversion");
	}

	/**
	 * 物料是否启用了影响成本的辅助属性：启用辅助属性，且辅助属性分录中有影响价格的行
	 */
	public static boolean isEnableAuxprop(DynamicObject material) {
		// A null material is accepted here and yields false. A true result needs the auxiliary
		// property switch on and at least one entry that affects price.
		if (material == null || !material.getBoolean("isuseauxpty")) {
			return false;
		}
		for (DynamicObject auxptyEntry : material.getDynamicObjectCollection("auxptyentry")) {
			if (auxptyEntry.getBoolean("isaffectprice")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 物料是否启用辅助属性，不论其是否影响成本
	 */
	public static boolean enableAuxNotEffCost(DynamicObject material) {
		return material.getBoolean("isuseauxpty");
	}

	/**
	 * 影响成本的辅助属性必须填写：返回未填写的提示，都已填写时返回空串
	 */
	public static String validateAuxptyMustInput(DynamicObject material, DynamicObject auxpty) {
		// Gathers the ids of properties marked as affecting price; the isuseauxpty switch is not
		// consulted here.
		Set<Long> affectIds = new HashSet<>(16);
		for (DynamicObject auxptyEntry : material.getDynamicObjectCollection("auxptyentry")) {
			if (auxptyEntry.getBoolean("isaffectprice")) {
				affectIds.add(auxptyEntry.getLong("auxpty.id"));
			}
		}
		// 辅助属性值的 JSON 串，key 为弹性域字段
		JSONObject values = auxpty == null ? null : JSON.parseObject(auxpty.getString("value"));
		StringBuilder names = new StringBuilder();
		DynamicObject[] auxProperties = BusinessDataServiceHelper.load("bd_auxproperty", "name,flexfield",
				new QFilter[] { new QFilter("id", "in", affectIds) });
		for (DynamicObject auxProperty : auxProperties) {
			// A property counts as unfilled when no auxiliary property was given, or when its
			// flexfield key is missing or null in the JSON. Unfilled names are joined with '、', so
			// properties A and B give "A、B".
			if (values == null || values.get(auxProperty.getString("flexfield")) == null) {
				if (names.length() > 0) {
					names.append('、');
				}
				names.append(auxProperty.getString("name"));
			}
		}
		// An empty string tells the caller that every affecting property is filled.
		if (names.length() == 0) {
			return "";
		}
		return String.format(ResManager.loadKDString("请填写影响成本的辅助属性“%s”。", "BomRouterHelper_0", "macc-cad-opplugin"), names);
	}
}
