// Stand-in for the business platform: calls of other clouds' services. Only the project/WBS "business closed"
// lookups are served, from the bizclosed field of the bd_wbs and bd_project records; others are refused.
package kd.bos.servicehelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;

public class DispatchServiceHelper {
	public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
		String entity = "areWbsBizClosed".equals(method) ? "bd_wbs" : "areProjectsBizClosed".equals(method) ? "bd_project" : null;
		if (entity == null) {
			throw new KDBizException("service " + service + "." + method + " is not available");
		}
		Map<Long, Boolean> closed = new HashMap<>();
		for (Object id : (Collection<?>) args[0]) {
			DynamicObject rec = Store.stored(entity, id);
			closed.put(((Number) id).longValue(), rec != null && rec.getBoolean("bizclosed"));
		}
		return closed;
	}
}
