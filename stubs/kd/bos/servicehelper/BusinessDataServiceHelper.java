// Stand-in for the business platform: loads whole records (copies, references resolved) from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
	public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
		return load(entity, fields, filters, null);
	}

	/**
	 * Ignores fields and loads whole records in this stub, unlike the platform, which loads only
	 * the listed properties.
	 */
	public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
		List<DynamicObject> out = new ArrayList<>();
		for (DynamicObject rec : Query.records(entity, filters, orderBy)) {
			out.add(Store.load(entity, rec.getPkValue()));
		}
		return out.toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		List<DynamicObject> out = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject rec = Store.load(type.getName(), pk);
			if (rec != null) {
				out.add(rec);
			}
		}
		return out.toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(Object pk, String entity) {
		return Store.load(entity, pk);
	}

	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		return Store.load(type.getName(), pk);
	}

	public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
		DynamicObject[] recs = load(entity, fields, filters);
		return recs.length == 0 ? null : recs[0];
	}

	/**
	 * Reads the store directly with no cache here, unlike the platform's cached load.
	 */
	public static DynamicObject loadSingleFromCache(Object pk, String entity) {
		return loadSingle(pk, entity);
	}

	public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
		return loadSingle(entity, fields, filters);
	}

	public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
		return loadSingle(entity, null, filters);
	}

	public static DynamicObject newDynamicObject(String entity) {
		return new DynamicObject(MainEntityType.of(entity));
	}
}
