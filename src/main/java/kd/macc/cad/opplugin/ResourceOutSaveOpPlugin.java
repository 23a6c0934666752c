/*
 * Save operation for resource import rows, run in the platform's operation order. Before loading,
 * it adds the fields that the validation and post-save steps read. It then registers
 * ResourceOutSaveOpValidate, which checks and normalizes each row before the save. After the
 * transaction ends, it passes the event arguments to CommonOp.updateData for the cad_resourceout
 * entity.
 */
package kd.macc.cad.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * @Description: 资源引入保存事件
 */
public class ResourceOutSaveOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The list belongs to the event, so each key appended here joins the set of fields loaded
        // for the save.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("currency");
        fieldKeys.add("element");
        fieldKeys.add("subelement");
        fieldKeys.add("calcbasis");
        fieldKeys.add("resourceunit");
        fieldKeys.add("pricerule");
        fieldKeys.add("material");
        // 引入预留字段
        fieldKeys.add("datasrc");
        fieldKeys.add("effectdate");
        fieldKeys.add("expdate");
        fieldKeys.add("keycol");
        fieldKeys.add("keycolid");

        fieldKeys.add("auxpty");
        fieldKeys.add("seq");
        // 工艺路线属性
        fieldKeys.add("processseq");
        fieldKeys.add("operationno");
        fieldKeys.add("operation");
        fieldKeys.add("route");
        fieldKeys.add("pdmrouteid");
        fieldKeys.add("srcroute");
        fieldKeys.add("operationdesc");
        fieldKeys.add("workstation");
        fieldKeys.add("pdmrouteid");
        fieldKeys.add("qty");
        // 分录字段
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.attaamt");
        fieldKeys.add("entryentity.attaqty");
        fieldKeys.add("entryentity.attaelement");
        fieldKeys.add("entryentity.attasubelement");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ResourceOutSaveOpValidate());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Runs after the save transaction with the cad_resourceout key and two true flags; what
        // the flags switch is decided inside CommonOp.
        CommonOp.updateData(e, "cad_resourceout", true,true);
    }
}
