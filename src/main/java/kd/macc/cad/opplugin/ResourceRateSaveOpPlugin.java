/*
 * Save operation for resource rate rows, with the same three-step shape as the import save. It
 * widens the loaded field list with work center, cost type, resource, number and amount. It
 * registers ResourceRateSaveOpValidate as the row check, and after the transaction it calls
 * CommonOp.updateData for the cad_resourcerate entity.
 */
package kd.macc.cad.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * @Description:资源授权保存事件
 */
public class ResourceRateSaveOpPlugin extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Keys appended here go into the event's own list, so they join the fields loaded for the
		// save.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("currency");
		fieldKeys.add("element");
		fieldKeys.add("subelement");
		fieldKeys.add("calcbasis");
		fieldKeys.add("resourceunit");
		fieldKeys.add("pricerule");
		fieldKeys.add("workcenter");
		// 引入预留字段
		fieldKeys.add("datasrc");
		fieldKeys.add("effectdate");
		fieldKeys.add("expdate");

		// 成本类型、资源、编码、金额、序号
		fieldKeys.add("costtype");
		fieldKeys.add("resource");
		fieldKeys.add("number");
		fieldKeys.add("amount");
		fieldKeys.add("seq");
		// 分录字段
		fieldKeys.add("entryentity");
		fieldKeys.add("entryentity.attaamt");
		fieldKeys.add("entryentity.attaqty");
		fieldKeys.add("entryentity.attaelement");
		fieldKeys.add("entryentity.attasubelement");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new ResourceRateSaveOpValidate());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// Same call shape as the import save, differing only in the entity key passed.
		CommonOp.updateData(e, "cad_resourcerate", true,true);
	}
}
