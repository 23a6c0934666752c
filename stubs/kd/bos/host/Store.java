// Stand-in for the business platform: the in-memory database. Records are kept per entity key, by id, as copies:
// a save stores a copy, a load hands out a copy whose references are resolved from the store by id.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public final class Store {
	/** Entities that show the same records. */
	private static final Map<String, String> ALIASES = Map.of("pct_costobject", "cad_costobject");
	private static final int DEPTH = 4;
	private static final AtomicLong IDS = new AtomicLong(100000000L);
	private static Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();

	private Store() {
	}

	/** The key of a record id: a number as a Long, a text id (such as an entity key) as it is. */
	private static Object key(Object id) {
		Object n = Values.norm(id);
		return n instanceof String && !((String) n).matches("-?\\d+") ? n : Long.valueOf(Values.toLong(n));
	}

	public static String table(String entity) {
		return ALIASES.getOrDefault(entity, entity);
	}

	public static synchronized void reset() {
		tables = new LinkedHashMap<>();
		IDS.set(100000000L);
		MainEntityType.reset();
	}

	public static long newId() {
		return IDS.incrementAndGet();
	}

	public static synchronized boolean hasEntity(String entity) {
		Map<Object, DynamicObject> t = tables.get(table(entity));
		return t != null && !t.isEmpty();
	}

	/** The keys of the entities that hold records. */
	public static synchronized List<String> entities() {
		return new ArrayList<>(tables.keySet());
	}

	/** The stored records of an entity (not to be changed by the caller). */
	public static synchronized List<DynamicObject> rows(String entity) {
		Map<Object, DynamicObject> t = tables.get(table(entity));
		return t == null ? new ArrayList<>() : new ArrayList<>(t.values());
	}

	public static synchronized DynamicObject stored(String entity, Object id) {
		Map<Object, DynamicObject> t = tables.get(table(entity));
		return t == null || id == null ? null : t.get(key(id));
	}

	/** A copy of a stored record with its references resolved, or null. */
	public static synchronized DynamicObject load(String entity, Object id) {
		DynamicObject rec = stored(entity, id);
		return rec == null ? null : copy(rec, DEPTH);
	}

	/** Stores a record (insert, or replace the properties it holds), assigning ids to it and its entry rows. */
	public static synchronized Object save(DynamicObject rec) {
		String entity = table(rec.getDataEntityType().getName());
		if (Values.eq(rec.getPkValue(), null)) {
			rec.set("id", newId());
		}
		assignEntryIds(rec, true);
		Map<Object, DynamicObject> t = tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
		Object id = key(rec.getPkValue());
		DynamicObject old = t.get(id);
		DynamicObject merged = old == null ? new DynamicObject(MainEntityType.of(entity)) : copy(old, 0);
		for (Map.Entry<String, Object> e : copy(rec, 0).values().entrySet()) {
			merged.set(e.getKey(), e.getValue());
		}
		t.put(id, merged);
		return rec.getPkValue();
	}

	public static synchronized boolean delete(String entity, Object id) {
		Map<Object, DynamicObject> t = tables.get(table(entity));
		return t != null && t.remove(key(id)) != null;
	}

	/**
	 * Numbers the entry rows that have no seq 1..n, as a form does, and gives the rows without an id a new one, or,
	 * before saving, an empty one that keeps its place before the seq.
	 */
	public static DynamicObject assignEntryIds(DynamicObject rec, boolean newIds) {
		for (Object v : rec.values().values()) {
			if (v instanceof DynamicObjectCollection) {
				int seq = 0;
				for (DynamicObject row : (DynamicObjectCollection) v) {
					seq++;
					if (Values.eq(row.getPkValue(), null)) {
						row.set("id", newIds ? (Object) newId() : null);
					}
					if (row.get("seq") == null) {
						row.set("seq", seq);
					}
					assignEntryIds(row, newIds);
				}
			}
		}
		return rec;
	}

	/** The record a reference value stands for: the stored one where the store has it, else the value itself. */
	public static synchronized DynamicObject resolveRef(DynamicObject owner, String prop, Object value) {
		if (value instanceof DynamicObject) {
			DynamicObject ref = (DynamicObject) value;
			DynamicObject rec = stored(ref.getDataEntityType().getName(), ref.getPkValue());
			return rec == null ? ref : rec;
		}
		String entity = owner.getDataEntityType().getRefEntity(prop);
		return entity == null ? null : stored(entity, value);
	}

	/** A deep copy of a record and its entries; references are resolved from the store down to the given depth. */
	public static synchronized DynamicObject copy(DynamicObject rec, int depth) {
		DynamicObject c = new DynamicObject(rec.getDataEntityType());
		for (Map.Entry<String, Object> e : rec.values().entrySet()) {
			c.values().put(e.getKey(), copyValue(rec, e.getKey(), e.getValue(), depth, c));
		}
		return c;
	}

	private static Object copyValue(DynamicObject owner, String prop, Object v, int depth, DynamicObject newOwner) {
		if (v instanceof DynamicObjectCollection) {
			DynamicObjectCollection rows = (DynamicObjectCollection) v;
			DynamicObjectCollection c = new DynamicObjectCollection(rows.getDynamicObjectType(), newOwner);
			for (DynamicObject row : rows) {
				c.add(copy(row, depth));
			}
			return c;
		}
		if (depth <= 0 || !(v instanceof DynamicObject || owner.getDataEntityType().getRefEntity(prop) != null && v != null)) {
			return v;
		}
		DynamicObject ref = resolveRef(owner, prop, v);
		if (ref == null) {
			return v;
		}
		return copy(ref, depth - 1);
	}

	/** The whole store, for rolling back an operation and for listing what a step changed. */
	public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
		Map<String, Map<Object, DynamicObject>> s = new HashMap<>();
		tables.forEach((k, v) -> s.put(k, new LinkedHashMap<>(v)));
		return s;
	}

	public static synchronized void restore(Map<String, Map<Object, DynamicObject>> s) {
		tables = new LinkedHashMap<>();
		s.forEach((k, v) -> tables.put(k, new LinkedHashMap<>(v)));
	}

	public static DynamicObjectType type(String entity) {
		return MainEntityType.of(entity);
	}
}
