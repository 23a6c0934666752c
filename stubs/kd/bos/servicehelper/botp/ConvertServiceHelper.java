// Stand-in for the business platform: pushes source bills to target bills. No conversion rules here: for each
// selected source bill found in the store it saves one new target bill that carries the link fields its
// readers query (srcbillid = the source id, billtype = the source entity) and an empty voucher number (" ");
// a selected id not in the store fails that bill's report and the whole push.
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ConvertServiceHelper {
	public static ConvertOperationResult pushAndSave(PushArgs args) {
		ConvertOperationResult result = new ConvertOperationResult();
		for (ListSelectedRow row : args.getSelectedRows()) {
			Object pk = row.getPrimaryKeyValue();
			SourceBillReport report = new SourceBillReport();
			result.getBillReports().add(report);
			if (BusinessDataServiceHelper.loadSingle(pk, args.getSourceEntityNumber()) == null) {
				report.setFailMessage(args.getSourceEntityNumber() + " " + pk + " not found.");
				result.setSuccess(false);
				result.setMessage("push failed: ");
				continue;
			}
			DynamicObject target = BusinessDataServiceHelper.newDynamicObject(args.getTargetEntityNumber());
			target.set("srcbillid", pk);
			target.set("billtype", args.getSourceEntityNumber());
			target.set("vouchernum", " ");
			SaveServiceHelper.save(new DynamicObject[]{target});
			report.setSuccess(true);
		}
		return result;
	}
}
