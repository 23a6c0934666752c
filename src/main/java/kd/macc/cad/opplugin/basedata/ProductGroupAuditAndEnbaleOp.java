/*
 * Operation plug-in for product groups that loads the header fields (organizations, group type,
 * validity dates, source) and the entry row fields, then registers ProductGroupExistValidator to
 * check each group. It changes no data itself.
 */
package kd.macc.cad.opplugin.basedata;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class ProductGroupAuditAndEnbaleOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("calorg");
		fieldKeys.add("manuorg");
		fieldKeys.add("grouptype");
		fieldKeys.add("effectdate");
		fieldKeys.add("expdate");
		fieldKeys.add("source");
		// The entryentity key is listed together with its child keys, so both the entry rows and
		// their material, version, property, type and weight fields are loaded.
		fieldKeys.add("entryentity");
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

}
