/*
 * Checks each product group before it is saved, walking its product rows once and adding an error
 * to the group's data entity for every rule a row breaks. The group type decides the per-row
 * rules. Types "1" and "4" check the cost-affecting auxiliary property, product type, allocation
 * type and weight, and count main products ("C"). Type "3" checks only the auxiliary property.
 * Type "2" collects product numbers, group categories or auxiliary values. After the loop, the
 * keys and sets built for the group are compared with its row counts to find repeats and wrong
 * main-product counts, and type "2" rows have their allocation type set to "2".
 */
package kd.macc.cad.opplugin.basedata;

import com.alibaba.fastjson.JSON;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * <p>
 * 保存前校验产品组分录字段唯一性
 */
public class ProductGroupUniqueValidator extends AbstractValidator {

    /**
     * Used only to log the built keys when the repeat check after the row loop fails.
     */
    private static final Log logger = LogFactory.getLog(ProductGroupUniqueValidator.class);

    /**
     * Each data entity is checked on its own, and checking does not stop at the first failure, so
     * one group can collect several messages in a single save.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject productGroup = dataEntity.getDataEntity();
            String groupType = productGroup.getString("grouptype");
            String groupField = productGroup.getString("groupfield");
            DynamicObjectCollection entries = productGroup.getDynamicObjectCollection("entryentity");
            // Raised only by types "1" and "4" and checked after the loop, which needs exactly
            // one; for example, two rows typed "C" give 2 and report the "only one main product"
            // error.
            int mainProductSum = 0;
            // Filled only by group types "1", "3" and "4". Equal keys collapse, so a set smaller
            // than the count of rows with a product means at least one repeated combination.
            Set<String> verifyUniqueSet = new HashSet<>(entries.size());
            // These three sets are filled only by type "2" and are read only in its checks after
            // the loop.
            Set<String> prodNumberSet = new HashSet<>(entries.size());
            Set<String> prodGroupCateSet = new HashSet<>(entries.size());
            Set<String> prodAuxStringSet = new HashSet<>(entries.size());
            // With no rows, the sets stay empty and the product-row count is 0, so the repeat
            // check passes, but types "1" and "4" still report that no main product is set.
            if (!CadEmptyUtils.isEmpty(entries)) {
                Iterator<DynamicObject> entryIt = entries.iterator();
                // Zero-based position in the entry collection; messages show row + 1 so users see
                // the 1-based row number.
                int row = 0;
                while (entryIt.hasNext()) {
                    DynamicObject entry = entryIt.next();
                    DynamicObject prodObj = entry.getDynamicObject("material");
                    // Rows without a product are skipped but still advance row; they still count in
                    // entries.size() at the grade group checks.
                    if (prodObj == null) {
                        row++;
                        continue;
                    }
                    // 影响成本的辅助属性校验
                    switch (groupType) {
                        case "1":
                        	// Only a product for which isEnableAuxprop returns true must carry an
                        	// auxiliary property value; the message names the row and the product.
                        	if (BomRouterHelper.isEnableAuxprop(prodObj)) {
                        		if (entry.getDynamicObject("auxpty") == null) {
                        			addErrorMessage(dataEntity,String.format(ResManager.loadKDString("产品信息第%1$s行“%2$s”已启用影响成本的辅助属性，请填写辅助属性。", "ProductGroupUniqueValidator_17", "macc-cad-opplugin", new Object[0]), row + 1, prodObj.getString("name")));
                        		}
                        	}
                            // 关联产品，手工指定时分配权重必填
                            if ("2".equals(entry.getString("alloctype")) && Objects.isNull(entry.getBigDecimal("weight"))) {
                                this.addErrorMessage(dataEntity,
                                        ResManager.loadKDString("“分配类型”为手工指定时，需录入“分配权重”。",
                                                "ProductGroupUniqueValidator_2", "macc-cad-opplugin", new Object[0]));
                            }
                            String productType = entry.getString("producttype");
                            // Product type uses isBlank, so whitespace counts as missing, while
                            // allocation type below uses isEmpty and accepts whitespace.
                            if (StringUtils.isBlank(productType)) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("产品信息第%s行，产品类型未填写。",
                                                "ProductGroupUniqueValidator_3", "macc-cad-opplugin", new Object[0]),
                                        row + 1));
                            }
                            if (StringUtils.isEmpty(entry.getString("alloctype"))) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("产品信息第%s行，分配类型未填写。",
                                                "ProductGroupUniqueValidator_4", "macc-cad-opplugin", new Object[0]),
                                        row + 1));
                            }
                            // 主产品数量统计
                            if ("C".equals(productType)) {
                                mainProductSum++;
                            }
                            // 产品、产品类型、物料版本、辅助属性唯一组合
                            StringBuilder stringBuilder = new StringBuilder();
                            // The material is known to be non-null here because such rows were
                            // skipped. For example, material 1001, type "C", no version and
                            // auxiliary property 55 give "1001_C_0_55". An empty product type
                            // becomes " ", so rows without a type still get a key and can still
                            // collide.
                            stringBuilder.append(entry.getDynamicObject("material").getPkValue()).append('_')
                                    .append(StringUtils.isEmpty(entry.getString("producttype")) ? " "
                                            : entry.getString("producttype"))
                                    .append('_')
                                    .append(entry.getDynamicObject("matversion") == null ? "0"
                                            : entry.getDynamicObject("matversion").getPkValue())
                                    .append('_')
                                    .append(entry.getDynamicObject("auxpty") == null ? "0"
                                            : entry.getDynamicObject("auxpty").getPkValue());
                            verifyUniqueSet.add(stringBuilder.toString());
                            break;
                        case "2":
                            // For inventory-type grouping, each row needs a group category. A row
                            // without one adds nothing to the set, which keeps the set smaller
                            // than the row count checked after the loop.
                            if (groupField.equals("bd_invtype")) {
                                if (StringUtils.isEmpty(entry.getString("groupcategory"))) {
                                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("产品信息第%s行，分组类型未填写。",
                                                    "ProductGroupUniqueValidator_5", "macc-cad-opplugin", new Object[0]),
                                            row + 1));
                                }
                                if (entry.getDynamicObject("groupcategory") != null) {
                                    prodGroupCateSet.add(entry.getDynamicObject("groupcategory").getString("number"));
                                }
                            }
                            if (groupField.equals("bd_auxproperty")) {
                            	// Read as a string, so an unset property gives null, and null is
                            	// what triggers the error below.
                            	String auxpty = entry.getString("auxpty");
                            	if (BomRouterHelper.isEnableAuxprop(prodObj) && Objects.isNull(auxpty)) {
                                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分组字段=辅助属性，产品信息第%1$s行“%2$s”启用了辅助属性，请填写辅助属性。", "ProductGroupUniqueValidator_19", "macc-cad-opplugin", new Object[0]), row + 1, prodObj.getString("name")));
                            	}
                            	// This check runs whatever isEnableAuxprop returned above, so a
                            	// single row can report both auxiliary errors.
                            	if (!BomRouterHelper.enableAuxNotEffCost(prodObj)) {
                            		addErrorMessage(dataEntity, String.format(ResManager.loadKDString("产品信息第%1$s行“%2$s”未启用辅助属性，请切换分组字段。", "ProductGroupUniqueValidator_16", "macc-cad-opplugin", new Object[0]), row + 1, prodObj.getString("name")));
                            	}
                                // Null values are added too and collapse into one set entry, so
                                // two rows without auxiliary values count as a repeat.
                                prodAuxStringSet.add(auxpty);
                            }
                            // Distinct product numbers; more than one means the grade group mixes
                            // products.
                            prodNumberSet.add(prodObj.getString("number"));
                            // The row's allocation type is overwritten with "2" on the entity
                            // being saved, whatever the user entered.
                            entry.set("alloctype", "2");
                            break;
                        case "3":
                        	// 影响成本的辅助属性校验
                        	if (BomRouterHelper.isEnableAuxprop(prodObj)) {
                        		if (entry.getDynamicObject("auxpty") == null) {
                        			addErrorMessage(dataEntity, String.format(ResManager.loadKDString("产品信息第%1$s行“%2$s”已启用影响成本的辅助属性，请填写辅助属性。", "ProductGroupUniqueValidator_17", "macc-cad-opplugin", new Object[0]), row + 1, prodObj.getString("name")));
                        		}
                        	}
                            // 产品、辅助属性唯一组合
                            StringBuilder otherUnique = new StringBuilder();
                            // The key uses only product and auxiliary property; for example,
                            // material 1001 with no auxiliary property gives "1001_0". Two rows
                            // differing only in product type or version therefore collide.
                            otherUnique.append(entry.getDynamicObject("material").getPkValue()).append('_')
                                    .append(entry.getDynamicObject("auxpty") == null ? "0"
                                            : entry.getDynamicObject("auxpty").getPkValue());
                            verifyUniqueSet.add(otherUnique.toString());
                            break;
                        case "4":
                            // 影响成本的辅助属性校验
                            if (BomRouterHelper.isEnableAuxprop(prodObj)) {
                                if (entry.getDynamicObject("auxpty") == null) {
                                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("产品信息第%1$s行“%2$s”已启用影响成本的辅助属性，请填写辅助属性。", "ProductGroupUniqueValidator_17", "macc-cad-opplugin", new Object[0]), row + 1, prodObj.getString("name")));
                                }
                            }
                            // 关联产品，手工指定时分配权重必填
                            if ("2".equals(entry.getString("alloctype")) && Objects.isNull(entry.getBigDecimal("weight"))) {
                                this.addErrorMessage(dataEntity,
                                        ResManager.loadKDString("“分配类型”为手工指定时，需录入“分配权重”。",
                                                "ProductGroupUniqueValidator_2", "macc-cad-opplugin", new Object[0]));
                            }
                            // Type "4" rows follow the same rules and build the same key format as
                            // type "1"; only the messages after the loop differ.
                            String productTypeEntry = entry.getString("producttype");
                            if (StringUtils.isBlank(productTypeEntry)) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("产品信息第%s行，产品类型未填写。",
                                                "ProductGroupUniqueValidator_3", "macc-cad-opplugin", new Object[0]),
                                        row + 1));
                            }
                            String allocTypeEntry = entry.getString("alloctype");
                            if (StringUtils.isEmpty(allocTypeEntry)) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("产品信息第%s行，分配类型未填写。",
                                                "ProductGroupUniqueValidator_4", "macc-cad-opplugin", new Object[0]),
                                        row + 1));
                            }
                            // 主产品数量统计
                            if ("C".equals(productTypeEntry)) {
                                mainProductSum++;
                            }
                            // 产品、产品类型、物料版本、辅助属性唯一组合
                            StringBuilder stringBuilderEntry = new StringBuilder();
                            stringBuilderEntry.append(entry.getDynamicObject("material").getPkValue()).append('_')
                                    .append(StringUtils.isEmpty(entry.getString("producttype")) ? " "
                                            : entry.getString("producttype"))
                                    .append('_')
                                    .append(entry.getDynamicObject("matversion") == null ? "0"
                                            : entry.getDynamicObject("matversion").getPkValue())
                                    .append('_')
                                    .append(entry.getDynamicObject("auxpty") == null ? "0"
                                            : entry.getDynamicObject("auxpty").getPkValue());
                            verifyUniqueSet.add(stringBuilderEntry.toString());
                            break;
                        default:
                            break;
                    }
                    // Reached for rows that have a product; skipped rows advance row above.
                    row++;
                }
            }
            // Distinct keys are compared with rows that have a product. For example, three product
            // rows where two build "1001_C_0_0" give a set of 2 against a count of 3, so one
            // duplicate error is added for the group. Type "2" is excluded because it builds no
            // keys.
            if (verifyUniqueSet.size() != entries.stream().filter(o -> o.getDynamicObject("material") != null).count()
                    && !"2".equals(groupType)) {
                logger.info("生成产品组key{},{}", JSON.toJSONString(verifyUniqueSet), entries.size());
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("产品、产品类型、物料版本、辅助属性组合存在重复。",
                                "ProductGroupUniqueValidator_8", "macc-cad-opplugin", new Object[0]));
            }
            // Type "1" needs exactly one main product: zero and more than one each have their own
            // message.
            if ("1".equals(groupType)) {
                if (mainProductSum == 0) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("分组依据为“主联副”的产品组，需要设置主产品。",
                                    "ProductGroupUniqueValidator_9", "macc-cad-opplugin", new Object[0]));
                } else if (mainProductSum > 1) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("保存失败。分组依据=主副联时，产品类型只能有一个主产品。",
                                    "ProductGroupUniqueValidator_10", "macc-cad-opplugin", new Object[0]));
                }
            }
            // Type "2" checks run only after all rows are seen, because they compare set sizes
            // with totals.
            if ("2".equals(groupType)) {
                if (prodNumberSet.size() > 1) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("分组依据为“等级”时，表体产品唯一。",
                                    "ProductGroupUniqueValidator_11", "macc-cad-opplugin", new Object[0]));
                }
                // 分组类型唯一
                if (groupField.equals("bd_invtype")
                        && prodGroupCateSet.size() < entries.size()) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("分组字段为库存类型时，表体分组类型不唯一。",
                                    "ProductGroupUniqueValidator_12", "macc-cad-opplugin", new Object[0]));
                }
                // For example, auxiliary values X, X and Y across three rows give a set of 2,
                // which is less than 3, so the error is reported.
                if (groupField.equals("bd_auxproperty") && prodAuxStringSet.size() < entries.size()) {
                	this.addErrorMessage(dataEntity, 
                			ResManager.loadKDString("分组字段为辅助属性时，辅助属性值不唯一。",
                					"ProductGroupUniqueValidator_13", "macc-cad-opplugin", new Object[0]));
                }
            }
            // Same exactly-one main product rule as type "1", with messages for the estimated
            // variant.
            if("4".equals(groupType)) {
                if (mainProductSum == 0) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("分组依据为“主联副（估算）”的产品组，需要设置主产品。",
                                    "ProductGroupUniqueValidator_14", "macc-cad-opplugin", new Object[0]));
                } else if (mainProductSum > 1) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("保存失败，分组依据为“主联副（估算）”时，产品类型只能有一个主产品。",
                                    "ProductGroupUniqueValidator_15", "macc-cad-opplugin", new Object[0]));
                }
            }
        }
    }
}
