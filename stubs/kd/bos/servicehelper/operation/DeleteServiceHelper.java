// Stand-in for the business platform: removes records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
	public static int delete(String entity, QFilter[] filters) {
		int n = 0;
		for (DynamicObject rec : Query.records(entity, filters, null)) {
			n += Store.delete(entity, rec.getPkValue()) ? 1 : 0;
		}
		return n;
	}

	public static void delete(DynamicObjectType type, Object[] pks) {
		for (Object pk : pks) {
			Store.delete(type.getName(), pk);
		}
	}
}
