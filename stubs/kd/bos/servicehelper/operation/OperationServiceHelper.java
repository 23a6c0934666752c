// Stand-in for the business platform: runs an operation through the operation engine (the registered plug-ins
// and validators, and the operation's own effect on the store).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;
import kd.bos.host.Store;

public class OperationServiceHelper {
	public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] records,
			OperateOption option) {
		return Operations.execute(operationKey, entity, records, option);
	}

	/** The same on the stored records of the given ids (ids not in the store are left out). */
	public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
		List<DynamicObject> records = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject rec = Store.load(entity, pk);
			if (rec != null) {
				records.add(rec);
			}
		}
		return Operations.execute(operationKey, entity, records.toArray(new DynamicObject[0]), option);
	}
}
