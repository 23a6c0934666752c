// Stand-in for the business platform: turns scenario and import JSON into records and records back into JSON.
// In JSON, "@entity:id" is a reference to a stored record; an object with "@entity" is a record of that entity;
// a list of objects is an entry; whole numbers are Long, other numbers BigDecimal, "yyyy-MM-dd[ HH:mm:ss]" a Date.
// An object under a reference property of known entity (learnt from the stored records, of this entity or, failing
// that, of any entity with a property of that name, failing that an entity whose key ends in "_" and the property's
// name) is found by the plain keys it gives (id, number, billno, ...).
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Records {
	private Records() {
	}

	public static DynamicObject fromJson(String entity, Map<String, Object> json) {
		return fill(new DynamicObject(MainEntityType.of(entity)), json);
	}

	/** The record an import row saves: a new one, or for an override import the stored one found by the key fields. */
	public static DynamicObject fromImport(String entity, Map<String, Object> json, String importType, String keyFields) {
		DynamicObject rec = fromJson(entity, json);
		if (!importType.startsWith("override")) {
			return rec;
		}
		QFilter filter = null;
		for (String key : keyFields.split(",")) {
			QFilter f = new QFilter(key.trim(), "=", Values.norm(rec.get(key.trim())));
			filter = filter == null ? f : filter.and(f);
		}
		List<DynamicObject> found = Query.records(entity, new QFilter[] {filter}, null);
		if (found.isEmpty()) {
			return "overridenew".equals(importType) ? rec : null;
		}
		DynamicObject old = Store.load(entity, found.get(0).getPkValue());
		rec.values().forEach(old::set);
		return old;
	}

	private static DynamicObject fill(DynamicObject rec, Map<String, Object> json) {
		for (Map.Entry<String, Object> e : json.entrySet()) {
			if (!e.getKey().startsWith("@")) {
				rec.set(e.getKey(), value(rec.getDataEntityType(), e.getKey(), e.getValue(), rec));
			}
		}
		return rec;
	}

	@SuppressWarnings("unchecked")
	private static Object value(DynamicObjectType owner, String prop, Object v, DynamicObject rec) {
		if (v instanceof Integer || v instanceof Long || v instanceof Short) {
			return ((Number) v).longValue();
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		if (v instanceof String) {
			String s = (String) v;
			if (s.startsWith("@") && s.indexOf(':') > 0) {
				String entity = s.substring(1, s.indexOf(':'));
				DynamicObject ref = Store.load(entity, Long.valueOf(s.substring(s.indexOf(':') + 1)));
				if (ref == null) {
					ref = new DynamicObject(MainEntityType.of(entity));
					ref.set("id", Long.valueOf(s.substring(s.indexOf(':') + 1)));
				}
				return ref;
			}
			Date d = s.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?") ? Values.toDate(s) : null;
			return d == null ? s : d;
		}
		if (v instanceof List) {
			List<Object> list = (List<Object>) v;
			if (!list.isEmpty() && list.stream().allMatch(o -> o instanceof Map)) {
				DynamicObjectCollection rows = new DynamicObjectCollection(owner.getEntryType(prop), rec);
				for (Object o : list) {
					DynamicObject row = new DynamicObject(owner.getEntryType(prop));
					rows.add(fill(row, (Map<String, Object>) o));
				}
				return rows;
			}
			return list.isEmpty() ? new DynamicObjectCollection(owner.getEntryType(prop), rec) : new ArrayList<>(list);
		}
		if (v instanceof Map) {
			Map<String, Object> m = (Map<String, Object>) v;
			String known = owner.getRefEntity(prop);
			String entity = (String) m.getOrDefault("@entity", known == null ? DynamicObjectType.getRefEntityByName(prop) : known);
			if (entity == null && m.keySet().stream().allMatch(k -> k.matches("[a-z]{2}_[A-Z]{2}|GLang"))) {
				return LocaleString.fromMap((Map<String, String>) v);
			}
			DynamicObject found = entity != null ? find(entity, m) : Store.entities().stream().filter(t -> t.endsWith("_" + prop))
					.map(t -> find(t, m)).filter(f -> f != null).findFirst().orElse(null);
			if (found == null) {
				found = new DynamicObject(entity == null ? new DynamicObjectType("") : MainEntityType.of(entity));
			}
			return fill(found, m);
		}
		return v;
	}

	/**
	 * The stored record of an entity that the plain keys of a reference cell (id, number, billno, ...) name, or null;
	 * where the cell names its key in "importprop", by that key alone.
	 */
	private static DynamicObject find(String entity, Map<String, Object> cell) {
		QFilter filter = null;
		Object only = cell.get("importprop");
		for (Map.Entry<String, Object> e : cell.entrySet()) {
			if (only == null ? !e.getKey().startsWith("@") && !"importprop".equals(e.getKey())
					&& !(e.getValue() instanceof Map || e.getValue() instanceof List) : only.equals(e.getKey())) {
				QFilter f = new QFilter(e.getKey(), "=", e.getValue());
				filter = filter == null ? f : filter.and(f);
			}
		}
		List<DynamicObject> recs = filter == null ? List.of() : Query.records(entity, new QFilter[] {filter}, null);
		return recs.isEmpty() ? null : Store.load(entity, recs.get(0).getPkValue());
	}

	/** A record as JSON: references as "@entity:id", entries as lists. */
	public static JSONObject toJson(DynamicObject rec) {
		JSONObject json = new JSONObject(new LinkedHashMap<>());
		for (Map.Entry<String, Object> e : rec.values().entrySet()) {
			Object v = e.getValue();
			if (v instanceof DynamicObjectCollection) {
				JSONArray rows = new JSONArray();
				for (DynamicObject row : (DynamicObjectCollection) v) {
					rows.add(toJson(row));
				}
				v = rows;
			} else if (v instanceof DynamicObject) {
				DynamicObject ref = (DynamicObject) v;
				String name = ref.getDataEntityType().getName();
				v = name.isEmpty() || ref.getPkValue() == null ? toJson(ref) : "@" + name + ":" + ref.getPkValue();
			} else if (v instanceof Date) {
				v = Values.str(v);
			}
			json.put(e.getKey(), v);
		}
		return json;
	}
}
