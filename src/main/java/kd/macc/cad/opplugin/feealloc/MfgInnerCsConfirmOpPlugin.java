/*
 * Confirms bills that are in the allocated state, and for some of them creates downstream cost
 * carry bills. The validator rejects a bill unless its allocstatus is the allocated value and its
 * entryentity holds at least one row. In endOperationTransaction each bill is stamped as confirmed
 * and saved. Bills whose appnum is "eca" are then pushed in one batch from cad_mfgfeeallocco to
 * eca_costcarrybill. A failed push throws KDBizException. Its text is the overall push message
 * followed by every failed per-bill report.
 */
package kd.macc.cad.opplugin.feealloc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.enums.ScaAllocEnum;

/**
 * @Description 确认(成本中心内分配)
 */
public class MfgInnerCsConfirmOpPlugin extends AbstractOperationServicePlugIn {

	/**
	 * Instance logger used for the push count and for each failed source-bill report.
	 */
	private Log logger = LogFactory.getLog(MfgInnerCsConfirmOpPlugin.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// allocstatus, billstatus, appnum and the audit and modify keys are read or written below,
		// and entryentity.costobject makes the entry rows available to the empty-result check.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("benefcostcenter");
		fieldKeys.add("allocstatus");
		fieldKeys.add("org");
		fieldKeys.add("costaccount");
		fieldKeys.add("manuorg");
		fieldKeys.add("period");
		fieldKeys.add("billstatus");
		fieldKeys.add("vouchernum");
		fieldKeys.add("appnum");
		fieldKeys.add("entryentity.costobject");
		fieldKeys.add("auditdate");
		fieldKeys.add("auditor");
		fieldKeys.add("modifytime");
		fieldKeys.add("modifier");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// The two checks are independent, so a bill that is not allocated and has no result rows
		// gets both messages.
		e.addValidator(new MfgAllocBaseValidator() {
			@Override
			public void validate(ExtendedDataEntity dataEntity) {
				DynamicObject data = dataEntity.getDataEntity();
				// 校验分配状态
				if (!ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue().equals(data.getString("allocstatus"))) {
					String tips = ResManager.loadKDString("单据在已分配状态才可以操作确认。", "MfgInnerCsConfirmOpPlugin_0",
							"macc-cad-opplugin", new Object[0]);
					addErrorMessage(dataEntity, tips);
				}
				// 校验分配结果不为空
				DynamicObjectCollection entryEntity = data.getDynamicObjectCollection("entryentity");
				// Only bills that passed this check reach endOperationTransaction with result rows
				// to confirm.
				if (CadEmptyUtils.isEmpty(entryEntity)) {
					String tips = ResManager.loadKDString("单据分配结果为空，不能确认，请检查。", "MfgInnerCsConfirmOpPlugin_2",
							"macc-cad-opplugin", new Object[0]);
					addErrorMessage(dataEntity, tips);
				}
			}
		});
	}

	/**
	 * 操作事务结束时的处理
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {

		// One timestamp and one user id are shared by the whole batch, so every bill confirmed
		// together gets identical audit and modify values.
		Date curDate = new Date();
		Long curUserId = Long.parseLong(RequestContext.get().getUserId());
		List<ListSelectedRow> selectedRows = new ArrayList<>(16);

		for (DynamicObject dyn : e.getDataEntities()) {
			dyn.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
			dyn.set("billstatus", "C");
			dyn.set("auditdate", curDate);
			dyn.set("auditor", curUserId);
			dyn.set("modifytime", curDate);
			dyn.set("modifier", curUserId);
			/* 根据业务单据初始化来源， 是否由生产制造云下推生成数据
			   下推单据生成下游成本云成本结转单*/
			if ("eca".equals(dyn.getString("appnum"))) {
        		// Only "eca" bills are collected, keyed by primary key, so other bills are
        		// confirmed without any push.
        		selectedRows.add(new ListSelectedRow(dyn.getPkValue()));
        	}
		}
		// The whole batch is saved before the push. With no "eca" bill the push and its log line
		// are skipped.
		SaveServiceHelper.save(e.getDataEntities());
		if(!selectedRows.isEmpty()) {
			pushCarryBill(selectedRows);
			logger.info("成本中心内分配下推成本结转单：{}", selectedRows.size());
		}
	}

	/**
	 * 成本中心内分配单下推生成成本结转单
	 */
	private void pushCarryBill(List<ListSelectedRow> selectedRows) {
		// setBuildConvReport(true) requests the per-bill reports that pushErrorMsgHandle walks
		// when the push fails.
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber("cad_mfgfeeallocco");
		pushArgs.setTargetEntityNumber("eca_costcarrybill");
		pushArgs.setHasRight(true);
		pushArgs.setBuildConvReport(true);
		pushArgs.setSelectedRows(selectedRows);

		// 下推并保存单据
		ConvertOperationResult pushResult = ConvertServiceHelper.pushAndSave(pushArgs);
		// Any failure throws, which ends the operation with the combined message.
		if (!pushResult.isSuccess()) {
			StringBuilder errMessage = pushErrorMsgHandle(pushResult);
			throw new KDBizException(
					String.format(ResManager.loadKDString("自动下推失败：%s。", "MfgInnerCsConfirmOpPlugin_1",
							"macc-cad-opplugin", new Object[0]), errMessage.toString()));
		}
	}

	/**
	 * 下推错误信息
	 */
	private StringBuilder pushErrorMsgHandle(ConvertOperationResult pushResult) {
		// Appends without separators. For example, overall message "X" plus two failed reports "a"
		// and "b" gives "Xab". Each failed report is also logged on its own, and successful
		// reports add nothing.
		StringBuilder errMessage = new StringBuilder();
		errMessage.append(pushResult.getMessage());
		for(SourceBillReport billReport:pushResult.getBillReports()) {
			if(!billReport.isSuccess()) {
				String billMessage = billReport.getFailMessage();
				logger.error("下推成本结转单失败：{}", billMessage);
				errMessage.append(billMessage);
			}
		}
		return errMessage;
	}
    
}
