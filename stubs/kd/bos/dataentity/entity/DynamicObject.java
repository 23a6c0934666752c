// Stand-in for the business platform: a record. It has no fixed schema: the properties that were set on it.
// A reference property holds the referenced record (or a bare id); an entry holds a DynamicObjectCollection.
// Dotted names read through references ("costtype.currency.id"); "x_id" is the id of reference x.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class DynamicObject {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public Map<String, Object> values() {
		return values;
	}

	public boolean containsProperty(String name) {
		return values.containsKey(name);
	}

	public Object getPkValue() {
		return values.get("id");
	}

	/**
	 * Reads the values in the order their properties were first set, and gives null past the end,
	 * unlike the platform, which indexes the properties declared on the record's type.
	 */
	public Object get(int index) {
		List<Object> list = new ArrayList<>(values.values());
		return index < list.size() ? list.get(index) : null;
	}

	public Object get(String name) {
		if (values.containsKey(name)) {
			return values.get(name);
		}
		if (name.endsWith("_id") && name.indexOf('.') < 0) {
			Object ref = values.get(name.substring(0, name.length() - 3));
			return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
		}
		int dot = name.indexOf('.');
		if (dot < 0) {
			// A name that is not a set property, not a reference's "x_id" form and not dotted
			// gives null in this stub, unlike the platform, which throws for a property that the
			// record's type does not define.
			return null;
		}
		String head = name.substring(0, dot);
		String rest = name.substring(dot + 1);
		Object v = get(head);
		if (v instanceof DynamicObjectCollection || v == null) {
			return null;
		}
		if ("id".equals(rest) && !(v instanceof DynamicObject)) {
			return v;
		}
		DynamicObject next = Store.resolveRef(this, head, v);
		return next == null ? null : next.get(rest);
	}

	public void set(String name, Object value) {
		if (name.endsWith("_id") && !values.containsKey(name)) {
			String ref = name.substring(0, name.length() - 3);
			Object cur = values.get(ref);
			if (cur instanceof DynamicObject && Values.eq(((DynamicObject) cur).getPkValue(), value)) {
				return;
			}
			name = ref;
			value = value instanceof Number ? Long.valueOf(((Number) value).longValue()) : value;
		}
		if (value instanceof DynamicObject && ((DynamicObject) value).type instanceof MainEntityType) {
			type.noteRefEntity(name, ((DynamicObject) value).type.getName());
		}
		type.noteProperty(name);
		values.put(name, value);
	}

	public String getString(String name) {
		return Values.str(get(name));
	}

	public long getLong(String name) {
		return Values.toLong(get(name));
	}

	public int getInt(String name) {
		return (int) Values.toLong(get(name));
	}

	public boolean getBoolean(String name) {
		return Values.toBoolean(get(name));
	}

	public BigDecimal getBigDecimal(String name) {
		BigDecimal d = Values.toDecimal(get(name));
		return d == null ? BigDecimal.ZERO : d;
	}

	public Date getDate(String name) {
		return Values.toDate(get(name));
	}

	public DynamicObject getDynamicObject(String name) {
		Object v = get(name);
		if (v == null || v instanceof DynamicObject) {
			return (DynamicObject) v;
		}
		if (name.indexOf('.') < 0 && v instanceof String && !((String) v).trim().matches("-?\\d*")) {
			return textRef(name, (String) v);
		}
		if (name.indexOf('.') < 0 && Values.toLong(v) != 0L) {
			DynamicObject ref = Store.resolveRef(this, name, v);
			if (ref != null) {
				values.put(name, ref);
			}
			return ref;
		}
		return null;
	}

	/** A form-object reference holds a text id: the stored record of that id, else one whose id and number are the text. */
	private DynamicObject textRef(String name, String id) {
		String entity = type.getRefEntity(name) == null ? "bos_entityobject" : type.getRefEntity(name);
		DynamicObject ref = Store.load(entity, id);
		if (ref == null) {
			ref = new DynamicObject(MainEntityType.of(entity));
			ref.set("id", id);
			ref.set("number", id);
		}
		return ref;
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object v = get(name);
		if (v instanceof DynamicObjectCollection) {
			return (DynamicObjectCollection) v;
		}
		DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(name), this);
		if (name.indexOf('.') < 0) {
			set(name, rows);
		}
		return rows;
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}
}
