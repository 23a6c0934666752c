// Stand-in for the business platform: queries over the in-memory store, giving flat rows named by the select items.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
		return query(entity, fields, filters, null);
	}

	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
		DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entity), null);
		rows.addAll(Query.rows(entity, fields, filters, orderBy));
		return rows;
	}

	public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
		List<DynamicObject> rows = Query.rows(entity, fields, filters, null);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return !Query.records(entity, filters, null).isEmpty();
	}

	public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
		return new DataSet(Query.rows(entity, fields, filters, orderBy));
	}

	public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
		List<Object> ids = new ArrayList<>();
		for (DynamicObject rec : Query.records(entity, filters, orderBy)) {
			if (top >= 0 && ids.size() >= top) {
				break;
			}
			ids.add(rec.getPkValue());
		}
		return ids;
	}
}
