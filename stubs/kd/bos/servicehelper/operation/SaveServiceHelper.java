// Stand-in for the business platform: stores records in the in-memory store (insert or replace by id;
// new records and entry rows get ids).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class SaveServiceHelper {
	public static Object[] save(DynamicObject[] records) {
		Object[] ids = new Object[records.length];
		for (int i = 0; i < records.length; i++) {
			ids[i] = Store.save(records[i]);
		}
		return ids;
	}

	public static Object[] save(DynamicObjectType type, DynamicObject[] records) {
		return save(records);
	}

	public static void update(DynamicObject[] records) {
		save(records);
	}
}
