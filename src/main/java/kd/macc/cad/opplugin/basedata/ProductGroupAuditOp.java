/*
 * Audit operation plug-in for product groups. It loads the header, source-bill and entry fields,
 * registers ProductGroupExistValidator, and at the start of the operation transaction fills in
 * default validity dates. Effective and expiry dates take the TimeUtils defaults only where the
 * field is empty, so dates that are already set are kept.
 */
package kd.macc.cad.opplugin.basedata;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.macc.cad.algox.function.TimeUtils;

public class ProductGroupAuditOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("calorg");
		fieldKeys.add("manuorg");
		fieldKeys.add("grouptype");
		fieldKeys.add("expdate");
		fieldKeys.add("effectdate");
		fieldKeys.add("source");
		fieldKeys.add("entryentity");
		// Beyond the fields loaded by ProductGroupAuditAndEnbaleOp, this also loads the source
		// bill number, source row and probill.
		fieldKeys.add("srcbillnumber");
		fieldKeys.add("srcbillrow");
		fieldKeys.add("probill");
		fieldKeys.add("entryentity.material");
		fieldKeys.add("entryentity.matversion");
		fieldKeys.add("entryentity.auxpty");
		fieldKeys.add("entryentity.producttype");
		fieldKeys.add("entryentity.stocktype");
		fieldKeys.add("entryentity.alloctype");
		fieldKeys.add("entryentity.weight");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new ProductGroupExistValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		// No save is issued here; the dates are set on the entities the operation itself carries.
		for (DynamicObject dataEntity : dataEntities) {
			Date date = dataEntity.getDate("effectdate");
			if (date == null) {
				dataEntity.set("effectdate", TimeUtils.getDefaultEffectDate());
			}
			// Each date is checked on its own. A group that has only an effective date receives
			// just the default expiry date.
			date = dataEntity.getDate("expdate");
			if (date == null) {
				dataEntity.set("expdate", TimeUtils.getDeFaultExpDate());
			}
		}
	}
}
