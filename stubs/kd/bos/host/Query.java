// Stand-in for the business platform: the query engine over the in-memory store. A record is matched once per
// combination of the entry rows its select and filter paths name (left-joined, as the platform's SQL does), so
// several conditions on one entry hold on the same row; rows are flat and named by the select item or its alias.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Query {
	private Query() {
	}

	/** A matched record with the entry rows it matched on. */
	public static final class Hit {
		public final DynamicObject record;
		public final Map<String, DynamicObject> rows;

		Hit(DynamicObject record, Map<String, DynamicObject> rows) {
			this.record = record;
			this.rows = rows;
		}

		public Object value(String path) {
			return resolve(record, path, rows);
		}
	}

	/** The select items as [path, name] pairs ("org.id orgid", "org.id as orgid", "org"). */
	public static List<String[]> selects(String fields) {
		List<String[]> out = new ArrayList<>();
		if (fields == null) {
			return out;
		}
		for (String item : fields.split(",")) {
			String[] w = item.trim().split("\\s+");
			if (w[0].isEmpty() || "*".equals(w[0])) {
				continue;
			}
			out.add(new String[] {w[0], w[w.length - 1]});
		}
		return out;
	}

	public static List<Hit> find(String entity, List<String> selectPaths, QFilter[] filters, String orderBy) {
		List<String> filterPaths = new ArrayList<>();
		List<QFilter> fs = new ArrayList<>();
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null) {
					fs.add(f);
					f.collectProperties(filterPaths);
				}
			}
		}
		List<Hit> hits = new ArrayList<>();
		for (DynamicObject rec : Store.rows(entity)) {
			Set<String> selEntries = entryPaths(rec, selectPaths);
			Set<String> entries = new LinkedHashSet<>(selEntries);
			entries.addAll(entryPaths(rec, filterPaths));
			Map<List<Object>, Hit> seen = new LinkedHashMap<>();
			for (Map<String, DynamicObject> b : bindings(rec, entries)) {
				boolean ok = true;
				for (QFilter f : fs) {
					ok = ok && f.test(p -> resolve(rec, p, b));
				}
				if (ok) {
					List<Object> key = new ArrayList<>();
					for (String e : selEntries) {
						key.add(b.get(e));
					}
					seen.putIfAbsent(key, new Hit(rec, b));
				}
			}
			hits.addAll(seen.values());
		}
		if (orderBy != null && !orderBy.trim().isEmpty()) {
			List<String> keys = Arrays.asList(orderBy.split(","));
			Collections.reverse(keys);
			for (String k : keys) {
				String[] w = k.trim().split("\\s+");
				Comparator<Hit> c = (a, b) -> {
					Integer r = Values.compare(a.value(w[0]), b.value(w[0]));
					return r == null ? 0 : r;
				};
				hits.sort(w.length > 1 && "desc".equalsIgnoreCase(w[1]) ? c.reversed() : c);
			}
		}
		return hits;
	}

	/** Flat rows: one per hit, named by the select item or its alias; a reference gives its id. */
	public static List<DynamicObject> rows(String entity, String fields, QFilter[] filters, String orderBy) {
		List<String[]> sel = selects(fields);
		List<String> paths = new ArrayList<>();
		sel.forEach(s -> paths.add(s[0]));
		DynamicObjectType type = new DynamicObjectType(entity);
		List<DynamicObject> out = new ArrayList<>();
		for (Hit h : find(entity, paths, filters, orderBy)) {
			DynamicObject row = new DynamicObject(type);
			for (String[] s : sel) {
				Object v = h.value(s[0]);
				row.values().put(s[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
			}
			out.add(row);
		}
		return out;
	}

	/** The records that match, once each. */
	public static List<DynamicObject> records(String entity, QFilter[] filters, String orderBy) {
		Set<DynamicObject> out = Collections.newSetFromMap(new IdentityHashMap<>());
		List<DynamicObject> list = new ArrayList<>();
		for (Hit h : find(entity, new ArrayList<>(), filters, orderBy)) {
			if (out.add(h.record)) {
				list.add(h.record);
			}
		}
		return list;
	}

	private static Set<String> entryPaths(DynamicObject rec, List<String> paths) {
		Set<String> out = new LinkedHashSet<>();
		for (String path : paths) {
			Object cur = rec;
			String prefix = null;
			String[] segs = path.split("\\.");
			for (int i = 0; i < segs.length - 1 && cur instanceof DynamicObject; i++) {
				DynamicObject obj = (DynamicObject) cur;
				Object v = obj.get(segs[i]);
				String p = prefix == null ? segs[i] : prefix + "." + segs[i];
				if (v instanceof DynamicObjectCollection) {
					out.add(p);
					DynamicObjectCollection c = (DynamicObjectCollection) v;
					cur = c.isEmpty() ? null : c.get(0);
					prefix = p;
				} else {
					cur = v == null ? null : Store.resolveRef(obj, segs[i], v);
				}
			}
		}
		return out;
	}

	private static List<Map<String, DynamicObject>> bindings(DynamicObject rec, Set<String> entries) {
		List<String> sorted = new ArrayList<>(entries);
		sorted.sort(Comparator.comparingInt(String::length));
		List<Map<String, DynamicObject>> out = new ArrayList<>();
		out.add(new LinkedHashMap<>());
		for (String e : sorted) {
			int dot = e.lastIndexOf('.');
			String parent = dot < 0 ? null : e.substring(0, dot);
			String name = e.substring(dot + 1);
			List<Map<String, DynamicObject>> next = new ArrayList<>();
			for (Map<String, DynamicObject> b : out) {
				DynamicObject owner = parent == null ? rec : b.get(parent);
				Object v = owner == null ? null : owner.get(name);
				if (!(v instanceof DynamicObjectCollection) || ((DynamicObjectCollection) v).isEmpty()) {
					Map<String, DynamicObject> m = new LinkedHashMap<>(b);
					m.put(e, null);
					next.add(m);
					continue;
				}
				for (DynamicObject row : (DynamicObjectCollection) v) {
					Map<String, DynamicObject> m = new LinkedHashMap<>(b);
					m.put(e, row);
					next.add(m);
				}
			}
			out = next;
		}
		return out;
	}

	/** The value of a property path on a record, reading entries through the given rows and references from the store. */
	public static Object resolve(DynamicObject rec, String path, Map<String, DynamicObject> rows) {
		String[] segs = path.split("\\.");
		DynamicObject cur = rec;
		String prefix = null;
		for (int i = 0; i < segs.length; i++) {
			boolean last = i == segs.length - 1;
			Object v = cur.get(segs[i]);
			String p = prefix == null ? segs[i] : prefix + "." + segs[i];
			if (v instanceof DynamicObjectCollection) {
				if (last || (cur = rows.get(p)) == null) {
					return null;
				}
				prefix = p;
				continue;
			}
			if (last) {
				return v;
			}
			if (v == null) {
				return null;
			}
			if (i == segs.length - 2 && "id".equals(segs[i + 1]) && !(v instanceof DynamicObject)) {
				return v;
			}
			DynamicObject next = Store.resolveRef(cur, segs[i], v);
			if (next == null) {
				return null;
			}
			cur = next;
			prefix = p;
		}
		return null;
	}
}
