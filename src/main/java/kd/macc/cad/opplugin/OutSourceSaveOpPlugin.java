/*
 * Hooks the save operation of the outsourcing price bill. It declares the header and entry fields
 * the operation must load and attaches OutSourceSaveOpValidate to check each bill. After the
 * transaction it hands the event to CommonOp.updateData for the cad_outsourceprice entity. The
 * loaded field list has to cover every field the validator reads, or those properties are not
 * available on the data entities.
 */
package kd.macc.cad.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * @Description 外协中心价表 保存操作插件
 */
public class OutSourceSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("currency");
        fieldKeys.add("element");
        fieldKeys.add("subelement");
        fieldKeys.add("costtype");
        fieldKeys.add("material");
        fieldKeys.add("auxpty");
        fieldKeys.add("matversion");
        fieldKeys.add("auxpty");
        fieldKeys.add("price");
        fieldKeys.add("configuredcode");
        fieldKeys.add("tracknumber");
        fieldKeys.add("project");
        fieldKeys.add("lot");
        fieldKeys.add("wbs");
        fieldKeys.add("keycol");
        fieldKeys.add("keycolid");
        fieldKeys.add("pricerule");
        fieldKeys.add("effectdate");
        fieldKeys.add("expdate");
        
        // The entry collection, with its sub-element and amount columns, feeds the validator's
        // per-row type and duplicate checks.
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.extsubelement");
        fieldKeys.add("entryentity.amount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new OutSourceSaveOpValidate());
    }
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		CommonOp.updateData(e,"cad_outsourceprice",true,true);
	}

}
