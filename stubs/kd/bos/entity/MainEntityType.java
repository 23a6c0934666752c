// Stand-in for the business platform: the type of an entity's header records, one per entity key.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

	private MainEntityType(String name) {
		super(name);
	}

	/** Forgets the types and what they learnt (a new store). */
	public static void reset() {
		TYPES.clear();
		DynamicObjectType.resetLearnt();
	}

	public static MainEntityType of(String entity) {
		return TYPES.computeIfAbsent(entity, MainEntityType::new);
	}
}
