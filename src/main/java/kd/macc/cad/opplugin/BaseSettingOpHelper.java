/*
 * Shared checks for BOM and router settings that return message text instead of raising errors; an
 * empty string means the check passed. Duplicate checks within one bill compare
 * material@auxiliary-property keys across entry rows. Checks against other bills add router type
 * and material filters to the caller's filters (same cost type, other bill) and ask
 * cad_routersetting whether a match exists. Messages from several rows are concatenated into one
 * string.
 */
package kd.macc.cad.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * BOM设置、工艺路线设置的公共校验
 */
public class BaseSettingOpHelper {

	/**
	 * 重复提示的主体：成本类型、物料，以及填写了的物料版本、辅助属性
	 */
	public static String checkBomSettingRepeated(DynamicObject item, DynamicObject version, List<QFilter> filters) {
		// The text only names the setting (cost type, material, and version or auxiliary property
		// when present); it carries no verdict.
		StringBuilder body = new StringBuilder();
		body.append(String.format(ResManager.loadKDString("成本类型“%1$s”、物料“%2$s”", "BaseSettingOpHelper_0", "macc-cad-opplugin"),
				item.getString("costtype.name"), item.getString("material.number")));
		// A null version or auxiliary property leaves its clause out.
		if (version != null) {
			body.append(String.format(ResManager.loadKDString("、物料版本“%s”", "BaseSettingOpHelper_1", "macc-cad-opplugin"),
					version.getString("number")));
		}
		DynamicObject auxprop = item.getDynamicObject("auxprop");
		if (auxprop != null) {
			body.append(String.format(ResManager.loadKDString("、辅助属性“%s”", "BaseSettingOpHelper_2", "macc-cad-opplugin"),
					auxprop.getString("value")));
		}
		return body.toString();
	}

	/**
	 * 物料信息分录中物料、辅助属性相同的行
	 */
	public static String checkSameMaterial(DynamicObject item) {
		StringBuilder tips = new StringBuilder();
		Map<String, Integer> rowOfKey = new HashMap<>(16);
		// Row numbers start at 1 so they match the rows the user sees.
		int row = 1;
		for (DynamicObject entry : item.getDynamicObjectCollection("materialentry")) {
			DynamicObject mat = entry.getDynamicObject("material");
			if (mat != null) {
				DynamicObject auxpty = entry.getDynamicObject("auxpty");
				// An empty auxiliary property is keyed as 0, so two rows with material 100 and no
				// auxiliary property both give "100@0" and collide.
				String key = mat.getPkValue() + "@" + (auxpty != null ? auxpty.getPkValue() : 0L);
				// putIfAbsent keeps the first row of each key, so a third copy is also reported
				// against the first row, not the second.
				Integer firstRow = rowOfKey.putIfAbsent(key, row);
				if (firstRow != null) {
					tips.append(String.format(ResManager.loadKDString("物料信息第%1$s行与第%2$s行的物料、辅助属性重复。", "BaseSettingOpHelper_3", "macc-cad-opplugin"),
							row, firstRow));
				}
			}
			// The counter advances even for rows without a material, keeping the numbers aligned
			// with the entry rows.
			row++;
		}
		return tips.toString();
	}

	/**
	 * 工艺类型C：不填物料信息，同一成本类型只能设置一次
	 */
	public static String checkNonMaterial(DynamicObject item, List<QFilter> filters) {
		StringBuilder tips = new StringBuilder();
		// An entry row with type C adds an error, but the duplicate query below still runs, so
		// both messages can appear.
		if (!item.getDynamicObjectCollection("materialentry").isEmpty()) {
			tips.append(ResManager.loadKDString("工艺类型为C时不能填写物料信息。", "BaseSettingOpHelper_4", "macc-cad-opplugin"));
		}
		// Works on a copy so the routertype filter is not added to the caller's list.
		List<QFilter> typeFilters = new ArrayList<>(filters);
		typeFilters.add(new QFilter("routertype", "=", "C"));
		// Any other bill with the same cost type and type C is a duplicate; no material is
		// compared.
		if (QueryServiceHelper.exists("cad_routersetting", typeFilters.toArray(new QFilter[0]))) {
			tips.append(String.format(ResManager.loadKDString("成本类型“%s”已经设置了工艺类型为C的工艺路线，不允许重复设置。", "BaseSettingOpHelper_5", "macc-cad-opplugin"),
					item.getString("costtype.name")));
		}
		return tips.toString();
	}

	/**
	 * 工艺类型A、B：物料信息必填，同一成本类型、工艺类型下每个物料、辅助属性只能设置一次
	 */
	public static String checkHashMaterial(DynamicObject item, List<QFilter> filters) {
		DynamicObjectCollection entrys = item.getDynamicObjectCollection("materialentry");
		// An empty entry list returns at once and skips the duplicate queries.
		if (entrys.isEmpty()) {
			return ResManager.loadKDString("请填写“物料信息”。", "BaseSettingOpHelper_6", "macc-cad-opplugin");
		}
		StringBuilder tips = new StringBuilder();
		int row = 1;
		for (DynamicObject entry : entrys) {
			DynamicObject mat = entry.getDynamicObject("material");
			if (mat != null) {
				DynamicObject auxpty = entry.getDynamicObject("auxpty");
				// A fresh copy per row, so one row's material filters do not pile onto the next
				// row's.
				List<QFilter> rowFilters = new ArrayList<>(filters);
				rowFilters.add(new QFilter("routertype", "=", item.getString("routertype")));
				rowFilters.add(new QFilter("materialentry.material", "=", mat.getPkValue()));
				// A row without an auxiliary property is queried with 0.
				rowFilters.add(new QFilter("materialentry.auxpty", "=", auxpty != null ? auxpty.getPkValue() : 0L));
				// One exists query per material row; only other bills are compared here, while
				// rows within this bill are compared by checkSameMaterial.
				if (QueryServiceHelper.exists("cad_routersetting", rowFilters.toArray(new QFilter[0]))) {
					tips.append(String.format(ResManager.loadKDString("物料信息第%1$s行物料“%2$s”已经设置了工艺路线，不允许重复设置。", "BaseSettingOpHelper_7", "macc-cad-opplugin"),
							row, mat.getString("number")));
				}
			}
			row++;
		}
		return tips.toString();
	}
}
