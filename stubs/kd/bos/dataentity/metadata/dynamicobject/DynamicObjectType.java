// Stand-in for the business platform: the type of a record. It names its entity and learns, from the records
// set on it, the property names and which entity each reference property points to (no fixed schema).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
	/** The entity each reference property name points to in any record type, as learnt from the records. */
	private static final Map<String, String> REF_ENTITIES_BY_NAME = new ConcurrentHashMap<>();
	private final String name;
	private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();
	private final Map<String, String> refEntities = new ConcurrentHashMap<>();
	private final Map<String, DynamicObjectType> entryTypes = new ConcurrentHashMap<>();

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public synchronized DataEntityPropertyCollection getProperties() {
		return new DataEntityPropertyCollection(properties.values());
	}

	public synchronized Map<String, IDataEntityProperty> getFields() {
		return new LinkedHashMap<>(properties);
	}

	public synchronized void noteProperty(String prop) {
		if (prop.indexOf('.') < 0 && !prop.endsWith("_id")) {
			properties.computeIfAbsent(prop, p -> () -> p);
		}
	}

	/** The entity a reference property points to, as learnt from the records; null when unknown. */
	public String getRefEntity(String prop) {
		return refEntities.get(prop);
	}

	public void noteRefEntity(String prop, String entity) {
		if (entity != null && !entity.isEmpty()) {
			refEntities.put(prop, entity);
			REF_ENTITIES_BY_NAME.put(prop, entity);
		}
	}

	public static void resetLearnt() {
		REF_ENTITIES_BY_NAME.clear();
	}

	/** The entity a reference property of this name points to in any record type; null when none was seen. */
	public static String getRefEntityByName(String prop) {
		return REF_ENTITIES_BY_NAME.get(prop);
	}

	public DynamicObjectType getEntryType(String entryKey) {
		return entryTypes.computeIfAbsent(entryKey, DynamicObjectType::new);
	}
}
