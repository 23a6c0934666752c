/*
 * Reverses confirmation of in-cost-center allocation bills. The validator rejects a bill that is
 * not confirmed or whose vouchernum holds anything but empty or a single space. For "eca" bills it
 * also rejects one whose carry bills from this source already have a voucher. In
 * endOperationTransaction each bill returns to the allocated state with billstatus "A" and is
 * saved. For "eca" bills the carry bills still without a voucher are then unaudited and deleted.
 * If fewer are deleted than were found, the operation throws.
 */
package kd.macc.cad.opplugin.feealloc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;

/**
 * @Description 反确认(成本中心内分配)
 */
public class MfgInnerCsUnConfirmOpPlugin extends AbstractOperationServicePlugIn {
	
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // allocstatus, vouchernum and appnum feed the validator, and the status and modify keys
        // are written at transaction end.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("allocstatus");
        fieldKeys.add("org");
        fieldKeys.add("costaccount");
        fieldKeys.add("manuorg");
        fieldKeys.add("period");
        fieldKeys.add("billstatus");
        fieldKeys.add("vouchernum");
        fieldKeys.add("appnum");
        fieldKeys.add("modifytime");
        fieldKeys.add("modifier");
    	fieldKeys.add("directalloc");  // 直接分配
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Each check adds its own message, so one bill can collect up to three errors.
        e.addValidator(new MfgAllocBaseValidator() {
            @Override
            public void validate(ExtendedDataEntity dataEntity) {
                // 校验分配状态
                if (!ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(dataEntity.getDataEntity().getString("allocstatus"))) {
                    String tips = ResManager.loadKDString("单据在已确认状态才能操作反确认。", "MfgInnerCsUnConfirmOpPlugin_0", "macc-cad-opplugin", new Object[0]);
                    addErrorMessage(dataEntity, tips);
                }
                // 校验是否有凭证
                String vouchernum = dataEntity.getDataEntity().getString("vouchernum");
                // Both empty and a single space count as no voucher. A vouchernum of " " passes,
                // and any other non-empty text fails.
                if (StringUtils.isNotEmpty(vouchernum) && !" ".equals(vouchernum)) {
                    String tips = ResManager.loadKDString("已生成凭证，不能进行反确认。", "MfgInnerCsUnConfirmOpPlugin_1", "macc-cad-opplugin", new Object[0]);
                    addErrorMessage(dataEntity, tips);
                }
            	/*
            	 * 根据业务单据初始化来源，是否由生产制造云下推生成数据
            	 * 下推单据生成下游成本云成本结转单，判断下游成本云成本结转单是否已生成凭证
            	 */
            	if("eca".equals(dataEntity.getDataEntity().getString("appnum"))) {
            		// Matches carry bills that came from this bill, with billtype
            		// cad_mfgfeeallocco and a vouchernum other than a single space. This runs one
            		// existence query per "eca" bill.
            		QFilter[] filters = {
            				new QFilter("srcbillid", "=", dataEntity.getDataEntity().getPkValue()),
            				new QFilter("billtype", "=", "cad_mfgfeeallocco"),
            				new QFilter("vouchernum", "!=", " ")};
            		// The check only needs to know that one such carry bill exists, not how many.
            		if(QueryServiceHelper.exists("eca_costcarrybill", filters)) {
            			addErrorMessage(dataEntity, ResManager.loadKDString("下游成本结转单已生成凭证，不能进行反确认。", "MfgInnerCsUnConfirmOpPlugin_2", "macc-cad-opplugin", new Object[0]));
            		}
            	}
            }
        });
    }
    
    /**
     * 操作事务结束时的处理
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e){
    	// One server time and one user id are applied to every bill in the batch.
    	Date curDate = TimeServiceHelper.now();
        Long curUserId = RequestContext.get().getCurrUserId();
        List<Object> ids = new ArrayList<>(16);
        
        for (DynamicObject dyn : e.getDataEntities()) {
        	// Returns the bill to the allocated state that the confirm validator requires, so it
        	// can be confirmed again.
        	dyn.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
            dyn.set("billstatus", "A");
            dyn.set("modifytime", curDate);
            dyn.set("modifier", curUserId);
    		/*
    		 * 根据业务单据初始化来源， 是否由生产制造云下推生成数据
    		 * 未生成凭证的下游成本云成本结转单随反确认一并反审核并删除
    		 */
        	if("eca".equals(dyn.getString("appnum"))) {
        		// Only "eca" bills are collected for carry-bill cleanup. Other bills are just
        		// reset.
        		ids.add(dyn.getPkValue());
        	}
        }
        // Source bills are saved before their carry bills are touched.
        SaveServiceHelper.save(e.getDataEntities());
        if(!ids.isEmpty()) {
			// The vouchernum filter is the exact complement of the validator's, so it selects only
			// carry bills whose vouchernum is a single space. These are the ones the validator
			// allowed to remain.
			QFilter[] filters = {
	  				new QFilter("srcbillid", "in", ids),
					new QFilter("billtype", "=", "cad_mfgfeeallocco"),
					new QFilter("vouchernum", "=", " ")};
    		// Only ids are fetched, because the unaudit and delete operations need nothing else.
    		DynamicObjectCollection collection = QueryServiceHelper.query("eca_costcarrybill", "id", filters);
    		List<Long> carryBillIds = new ArrayList<>(collection.size());
    		for(DynamicObject dynamicObject : collection) {
    			carryBillIds.add(dynamicObject.getLong("id"));
    		}
    		// Carry bills are unaudited before they are deleted, in this order. A carry bill that is
    		// not deleted fails the unconfirm, so the source bill stays confirmed.
    		OperationServiceHelper.executeOperate("unaudit", "eca_costcarrybill", carryBillIds.toArray(), OperateOption.create());
    		// Only the delete result decides the outcome. For example, 3 carry bills found and 2
    		// deleted throws, while 0 found passes because 0 is not less than 0.
    		OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "eca_costcarrybill", carryBillIds.toArray(), OperateOption.create());
    		if (deleteResult.getSuccessPkIds().size() < carryBillIds.size()) {
    			// The message is the first error or validation entry when there is one, otherwise
    			// the result's general message.
    			String message = deleteResult.getAllErrorOrValidateInfo().isEmpty() ? deleteResult.getMessage()
    					: deleteResult.getAllErrorOrValidateInfo().get(0).getMessage();
    			throw new KDBizException(String.format(ResManager.loadKDString("下游成本结转单反审核或删除失败：%s", "MfgInnerCsUnConfirmOpPlugin_3", "macc-cad-opplugin", new Object[0]), message));
    		}
        }
    }
}
