/*
 * Save operation plugin for group cost settings. It asks for the fields the validator needs and
 * registers GrpCostSettingSaveOpValidate. Then, for each entity that passed validation, it fills
 * in the document number and clears the account book, before the save transaction starts.
 */
package kd.macc.cad.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * <p>
 * 集团成本设置保存插件
 * </p>
 *
 */
public class GrpCostSettingOp extends AbstractOperationServicePlugIn {


    /**
     * Adds these fields to the ones loaded for the operation, so the validator and this plugin can
     * read them from the data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        super.onPreparePropertys(e);
        e.getFieldKeys().add("grpcostmode");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("costaccount");
        e.getFieldKeys().add("corporg");
        e.getFieldKeys().add("corpcostaccount");

    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Validators run before beforeExecuteOperationTransaction, so the loop below only sees
        // entities this validator did not reject.
        e.addValidator(new GrpCostSettingSaveOpValidate());
    }
    
    

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for(ExtendedDataEntity validExtDataEntity:validExtDataEntities){

            //将单据的编码自动填充为对应的组织的编码 + "-001"
            DynamicObject org = validExtDataEntity.getDataEntity().getDynamicObject("org");
            if (org != null){
                // The number is derived from the organization: org number "1001" gives "1001-001".
                // Each setting of the same organization gets the same number. With no
                // organization, the number is left as entered.
                String number = org.getString("number") + "-001";
                validExtDataEntity.setValue("number",number);
            }

            //清理其他场景时的会计账簿数据
            String grpCostScen = validExtDataEntity.getDataEntity().getString("grpcostscen");
            DynamicObject accountBook = validExtDataEntity.getDataEntity().getDynamicObject("accountbook");
            // The account book is kept only in the "eliminPrice" scenario, the one where the
            // import plugin requires it; in any other scenario a stale value is cleared.
            if (!"eliminPrice".equals(grpCostScen) && accountBook != null){
                validExtDataEntity.setValue("accountbook",null);
            }

        }


    }



}
