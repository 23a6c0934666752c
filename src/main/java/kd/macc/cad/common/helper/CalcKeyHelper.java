/*
 * Turns calculation dimension values into one canonical key string and maps it to a cad_keycol
 * record. It finds an existing record or, when asked, creates one. appendValue normalizes every
 * value, so passing a record or its id for a dimension produces the same key.
 */
package kd.macc.cad.common.helper;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 核算维度的关键字：同样的维度值得到同一个关键字，关键字保存在 cad_keycol 中，价格单和读取方共用
 */
public class CalcKeyHelper {

	/**
	 * 维度值（按维度名排序，记录取其 id，空值为 0）和附加值组成关键字，例如
	 * "auxproperty:0@configuredcode:0@lot:0@material:20@project:0@tracknumber:0@wbs:0"。
	 * 已保存时返回其 id；未保存时 isCreate 为 true 则保存，否则返回 null。
	 */
	public static Keycol getCalcKey(Map<String, Object> dimens, List<Object> extValues, boolean isCreate) {
		StringBuilder key = new StringBuilder();
		// Copying into a TreeMap sorts the entries by dimension name, so the caller's map order
		// never changes the key: lot always precedes material.
		for (Map.Entry<String, Object> dimen : new TreeMap<>(dimens).entrySet()) {
			appendValue(key.append(dimen.getKey()).append(':'), dimen.getValue());
			key.append('@');
		}
		// Extra values follow the dimensions without names and in list order, so the same values
		// in another order give a different key.
		for (Object extValue : extValues) {
			appendValue(key, extValue);
			key.append('@');
		}
		// Drops the trailing '@'; with no dimensions and no extra values the key stays empty.
		if (key.length() > 0) {
			key.setLength(key.length() - 1);
		}
		String keycol = key.toString();
		DynamicObject saved = QueryServiceHelper.queryOne("cad_keycol", "id",
				new QFilter[] { new QFilter("keycol", "=", keycol) });
		if (saved != null) {
			return new Keycol(saved.getLong("id"), keycol);
		}
		// Lookup-only callers get null for an unknown key instead of a new record.
		if (!isCreate) {
			return null;
		}
		DynamicObject newKey = BusinessDataServiceHelper.newDynamicObject("cad_keycol");
		newKey.set("keycol", keycol);
		SaveServiceHelper.save(new DynamicObject[] { newKey });
		return new Keycol(newKey.getLong("id"), keycol);
	}

	private static void appendValue(StringBuilder key, Object value) {
		if (value instanceof DynamicObject) {
			// A record contributes its primary key, which keeps the key text independent of
			// whether a loaded record or an id was passed.
			value = ((DynamicObject) value).getPkValue();
		}
		key.append(CadEmptyUtils.isEmpty(value) ? "0" : String.valueOf(value));
	}
}
