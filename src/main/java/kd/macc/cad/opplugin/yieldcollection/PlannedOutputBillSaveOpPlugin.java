/*
 * Save operation plugin for planned output bills. It adds the fields that the validators and the
 * end-of-transaction step read, and it registers GroupCostOpValidate together with a date
 * validator. The validator rejects a manually entered bill whose business date falls after its
 * planned completion date. At transaction end it inspects appnum.
 */
package kd.macc.cad.opplugin.yieldcollection;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.opplugin.GroupCostOpValidate;

/**
 * 
 * Description: 计划产量单--保存插件
 *
 */
public class PlannedOutputBillSaveOpPlugin extends AbstractOperationServicePlugIn {
	private static final Log logger = LogFactory.getLog(PlannedOutputBillSaveOpPlugin.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The keys added here are loaded with each bill, so the validator and
		// endOperationTransaction can read fields such as bizdate, planneddate, source and appnum.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("planneddate"); // 计划完工日期
		fieldKeys.add("bizdate"); // 业务日期
		fieldKeys.add("qty"); // 计划数量
		fieldKeys.add("totalinqty");
		fieldKeys.add("baseunit"); // 基本单位
		fieldKeys.add("creator.id"); // 创建人
		fieldKeys.add("totalinqty");
		fieldKeys.add("wipqty");

		fieldKeys.add("closestatu");
		fieldKeys.add("source");
		fieldKeys.add("fromlogid");
		fieldKeys.add("appnum");
		fieldKeys.add("costaccount");

	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new GroupCostOpValidate());
		e.addValidator(new AbstractValidator() {

			@Override
			public void validate() {

				ExtendedDataEntity[] dataEntities = this.getDataEntities();
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject planOutputBill = dataEntity.getDataEntity();
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
					// The int source is compared as text, so only source 0 is date-checked;
					// imported rows carry source 1 and skip the check.
					if ("0".equals(String.valueOf(planOutputBill.getInt("source")))) {
						Date bizdate = planOutputBill.getDate("bizdate");
						Date planneddate = planOutputBill.getDate("planneddate");
						try {
							// Formatting and then parsing with yyyy-MM-dd drops the time of day. A
							// business date later on the same day as the planned date still
							// passes, while one a calendar day later fails.
							if (formatter.parse(formatter.format(bizdate)).compareTo(formatter.parse(formatter.format(planneddate))) > 0) {
								this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("不满足条件：“计划完工日期≥业务日期”。",
										"PlannedOutputBillSaveOpPlugin_0", "macc-cad-opplugin", new Object[0]));
								
							}
						} catch (ParseException e) {
							// A parse failure is only logged, and the bill is not blocked.
							logger.error(e);
						}
					}
				}

			}
		});
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] datas = e.getDataEntities();
		// Only the first entity's appnum is read, so the whole batch is judged by its first bill.
		if (!CadEmptyUtils.isEmpty(datas) && !"aca".equals(datas[0].getString("appnum"))) {
			return;
		}

	}

}
