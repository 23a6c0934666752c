// Stand-in for the business platform: the base of a batch import plug-in. beforeSave may drop bills; the default
// save stores each remaining bill through the entity's save operation ("override" imports replace the record
// found by the key fields), logging the messages of a bill that fails.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.Records;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public abstract class BatchImportPlugin {
	protected ImportContext ctx;

	/** Called by the import engine before beforeSave. */
	public void initialize(ImportContext ctx) {
		this.ctx = ctx;
	}

	public String getBillFormId() {
		return ctx.getBillFormId();
	}

	public List<String> getDefaultLockUIs() {
		return new ArrayList<>();
	}

	public String getDefaultImportType() {
		return "new";
	}

	public String getDefaultKeyFields() {
		return "number";
	}

	protected void beforeSave(List<ImportBillData> rowdatas, ImportLogger logger) {
	}

	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		List<Object> ids = new ArrayList<>();
		Map<String, Object> option = ctx.getOption();
		Object type = option.getOrDefault("importtype", getDefaultImportType());
		Object keys = option.getOrDefault("keyfields", getDefaultKeyFields());
		for (ImportBillData bill : rowdatas) {
			if (bill.isEmpty()) {
				continue;
			}
			DynamicObject rec = Records.fromImport(getBillFormId(), bill.getData(), String.valueOf(type), String.valueOf(keys));
			if (rec == null) {
				logger.log(bill.getStartIndex(), "no record found by " + keys).fail();
				continue;
			}
			OperationResult result = OperationServiceHelper.executeOperate("save", getBillFormId(),
					new DynamicObject[] {rec}, OperateOption.create());
			ids.addAll(result.getSuccessPkIds());
			if (!result.isSuccess()) {
				for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
					logger.log(bill.getStartIndex(), info.getMessage());
				}
				if (result.getMessage() != null) {
					logger.log(bill.getStartIndex(), result.getMessage());
				}
				logger.fail();
			}
		}
		ApiResult api = new ApiResult();
		api.setData(ids);
		return api;
	}

	/** Runs the import life cycle on the bills: beforeSave, then save. */
	public ApiResult runImport(List<ImportBillData> rowdatas, ImportLogger logger) {
		beforeSave(rowdatas, logger);
		return save(rowdatas, logger);
	}
}
