// Stand-in for the business platform: entity metadata; a type whose properties are learnt from the stored records.
package kd.bos.entity;

public class EntityMetadataCache {
	public static MainEntityType getDataEntityType(String entity) {
		return MainEntityType.of(entity);
	}
}
