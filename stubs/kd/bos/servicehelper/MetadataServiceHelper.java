// Stand-in for the business platform: entity metadata. An entity that has no records in the store counts as
// not deployed (not accessible) and throws, as the platform does for an inaccessible entity.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;

public class MetadataServiceHelper {
	public static MainEntityType getDataEntityType(String entity) {
		if (!Store.hasEntity(entity)) {
			throw new KDBizException("entity " + entity + " is not accessible");
		}
		return MainEntityType.of(entity);
	}
}
