// Stand-in for the business platform: copies a record and its entries; clearPk drops the ids of the copy.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class OrmUtils {
	public static Object clone(DynamicObject source, DynamicObjectType type, boolean clearPk, boolean onlyDbProps) {
		DynamicObject copy = Store.copy(source, 0);
		if (clearPk) {
			clearIds(copy);
		}
		return copy;
	}

	private static void clearIds(DynamicObject rec) {
		rec.values().remove("id");
		for (Object v : rec.values().values()) {
			if (v instanceof DynamicObjectCollection) {
				((DynamicObjectCollection) v).forEach(OrmUtils::clearIds);
			}
		}
	}
}
