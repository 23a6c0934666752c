/*
 * Lists the property names of an entity from the cached metadata, in the order the metadata
 * returns them.
 */
package kd.macc.cad.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * 实体的字段
 */
public class EntityPropertyHelper {

	/**
	 * 实体的全部字段标识
	 */
	public static Set<String> getPropertys(String entityName) {
		// LinkedHashSet keeps that order and keeps each name only once.
		Set<String> properties = new LinkedHashSet<>(16);
		for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
			properties.add(property.getName());
		}
		return properties;
	}
}
