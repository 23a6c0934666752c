/*
 * Checks cost collection configuration plans before save and reports errors against each plan on
 * two grounds. First, a plan whose cost bill is not cad_mfgfeebill may not sit on a cost account
 * that GroupCostHelper reports in elimination-of-markup mode. Second, no two plans may share the
 * same app number, organization, cost account, cost bill, calculation method and calculation
 * dimension. validate runs checkRepeatData once per entity, and a plan that fails the first check
 * returns early, so it gets no duplicate message.
 */
package kd.macc.cad.opplugin.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostConfigPlanSaveOpValidate extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            checkRepeatData(dataEntity);
        }
    }

    private void checkRepeatData(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        if (dynamicObject == null) {
            return;
        }
        String number = dynamicObject.getString("number");
        long id = dynamicObject.getLong("id");
        // costbill.id is read as a string. It is compared with cad_mfgfeebill and also used as-is
        // in the duplicate filter.
        String costBill = dynamicObject.getString("costbill.id");

        // 集团成本核算为“剔除加价”模式时，非制造费用单据的集团成本账簿配置方案禁止维护。
        if (!"cad_mfgfeebill".equals(costBill)) {
            // Guards the getLong call below; a plan with no cost account skips the mode check and
            // goes straight to the duplicate check.
            if (dynamicObject.get("costaccount") != null) {
                if (GroupCostHelper.isEliminPrice(dynamicObject.getLong("costaccount.id"))) {
                    String tips = ResManager.loadKDString("集团成本核算“剔除加价”模式下，集团组织、法人组织的集团成本账簿的成本归集配置方案不允许维护。",
                            "CostConfigPlanSaveOpValidate_2", "macc-cad-opplugin");

                    addErrorMessage(dataEntity, tips);
                    return;
                }
            }
        }
        String appNum = dynamicObject.getString("appnum");
        // The six equal-value conditions are combined with and. Once the plan has been stored, the
        // query also returns the plan itself, and the branches below tell that row apart.
        QFilter filter = new QFilter("appnum", "=", appNum);
        filter.and("org", "=", dynamicObject.getLong("org.id"));
        filter.and("costaccount", "=", dynamicObject.getLong("costaccount.id"));
        filter.and("costbill", "=", costBill);
        filter.and("calmethod", "=", dynamicObject.getString("calmethod"));
        filter.and("costcalcdimension", "=", dynamicObject.getLong("costcalcdimension.id"));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costconfigplan", "id,number",
                new QFilter[]{filter});
        for (DynamicObject obj : dynamicObjects) {
            String resNumber = obj.getString("number");
            // A plan with an empty id is told apart from stored plans by number. A match carrying
            // a different number is reported, while a match with the same number is not.
            if (CadEmptyUtils.isEmpty(id)) {
                if (!number.equals(resNumber)) {
                    String tips = String.format(
                            ResManager.loadKDString(
                                    "成本归集配置方案“%s”已存在相同的“核算组织、成本账簿、成本单据、成本计算方法、成本核算维度”组合，请修改。",
                                    "CostConfigPlanSaveOpValidate_1", "macc-cad-opplugin"),
                            resNumber);
                    this.addErrorMessage(dataEntity, tips);
                }
            } else {
                // A stored plan matches its own row, so only other ids are reported, each with its
                // own message. Example: saving plan 7 while plan 9 holds the same six values
                // reports plan 9's number.
                if (id != obj.getLong("id")) {
                    String tips = String.format(
                            ResManager.loadKDString(
                                    "成本归集配置方案“%s”已存在相同的“核算组织、成本账簿、成本单据、成本计算方法、成本核算维度”组合，请修改。",
                                    "CostConfigPlanSaveOpValidate_1", "macc-cad-opplugin"),
                            resNumber);
                    this.addErrorMessage(dataEntity, tips);
                }
            }
        }
    }
}
