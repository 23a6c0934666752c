/*
 * Checks the joint-product weight detail rows under every product row of a product group and adds
 * an error to the group's data entity for each broken rule. For each weight row it requires four
 * things: the owning product row has type "A" when the weight row is not empty; an allocation
 * weight or fixed amount is given once a sub-element is filled; weight and fixed amount are not
 * both nonzero; and a sub-element is given once an element is filled. Messages are added per
 * weight row, so the same text can appear several times.
 */
package kd.macc.cad.opplugin.basedata;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.StringUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ProductGroupWeightValidator extends AbstractValidator {
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject productGroup = dataEntity.getDataEntity();
			DynamicObjectCollection entries = productGroup.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entries) {
				DynamicObjectCollection weightEntries = entry.getDynamicObjectCollection("weightentry");
				// Read once per product row and applied to all of its weight rows.
				String producttype = entry.getString("producttype");
				for (DynamicObject weightRow : weightEntries) {
					// Values are read as strings, so an unset field is null and the checks below
					// compare against null; the mandatory weight check reads the decimals, where zero
					// counts as not entered.
					Object element = weightRow.getString("element");
					Object subElement = weightRow.getString("subelement");
					Object allocweight = weightRow.getString("allocweight");
					Object fixedAmt = weightRow.getString("fixedamt");
					if (!CadEmptyUtils.isEmpty(weightRow)
							&& !("A".equals(producttype))) {
						this.addErrorMessage(dataEntity,
								ResManager.loadKDString("联产品分配权重明细有数据，产品类型要为联产品。",
										"ProductGroupWeightValidator_2", "macc-cad-opplugin", new Object[0]));
					}
					// 填写成本子要素时，分配权重或固定金额必录
					if (!StringUtils.isEmpty(subElement) && CadEmptyUtils.isEmpty(weightRow.getBigDecimal("allocweight"))
							&& CadEmptyUtils.isEmpty(weightRow.getBigDecimal("fixedamt"))) {
						this.addErrorMessage(dataEntity,
								ResManager.loadKDString("联产品分配权重明细有数据，分配权重必录。",
										"ProductGroupWeightValidator_3", "macc-cad-opplugin", new Object[0]));
					}
					// The null checks on the strings guard the decimal reads below. Both values
					// must be nonzero to fail: weight 0.5 with fixed amount 0 passes, while 0.5
					// with 100 fails.
					if (allocweight != null && fixedAmt != null && 
							weightRow.getBigDecimal("allocweight").compareTo(BigDecimal.ZERO) != 0 &&
							weightRow.getBigDecimal("fixedamt").compareTo(BigDecimal.ZERO) != 0) {
						this.addErrorMessage(dataEntity,
								ResManager.loadKDString(
										"联产品分配权重明细不符合规范，“分配权重”和“固定金额”不支持同时录入。",
										"ProductGroupWeightValidator_9", "macc-cad-opplugin", new Object[0]));
					}
					// 填写成本要素时成本子要素必录
					if (element != null && subElement == null) {
						this.addErrorMessage(dataEntity, 
								ResManager.loadKDString("请填写成本子要素。",
										"ProductGroupWeightValidator_4", "macc-cad-opplugin", new Object[0]));
					}
				}
			}
		}
	}
}
