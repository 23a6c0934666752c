/*
 * Validates product-group bills on save so that a material is not both a main product (type C) and
 * a by-product (type B), and, for manually sourced groups, that a product is not already held by
 * another enabled group of the same group type. validate walks each bill's entries and first
 * checks them against materials already seen in this batch, held in typeMatMap and matGroupMap,
 * which are shared across every bill in the call. Only when the batch has no clash does it query
 * stored groups through verifyProductTypeUnique. After the entries, verifyCurrProductUnique checks
 * the bill's remembered main-product entry, or the first entry of a grade group, against stored
 * groups under the same accounting and production organizations. Each failed check adds an error
 * message to that bill rather than throwing.
 */
package kd.macc.cad.opplugin.basedata;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 保存时校验产品组是否存在。
 */
public class ProductGroupExistValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Maps a material id to the number of the bill in this batch that last registered it, so a
        // clash found inside the batch can name the other group without a query.
        Map<Long,String> matGroupMap = Maps.newHashMapWithExpectedSize(32);
        // Maps a product type code to the material ids registered so far across all bills in the
        // batch; looking up the opposite code finds a material that is used both ways.
        Map<String, Set<Long>> typeMatMap = Maps.newHashMapWithExpectedSize(2);
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Built once, this prefix of operation name plus a full-width comma fills %1$s in every
        // message below.
        String errorOpName = String.format(ResManager.loadKDString("%1$s失败%2$s","ProductGroupExistValidator_9","macc-cad-opplugin",new Object[0]),getOperationName(), "，");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject productGroup = dataEntity.getDataEntity();
            String groupType = productGroup.getString("grouptype");
            // Only bills whose source is "MANUAL" receive error messages; for other bills the
            // checks still run, but the result is ignored and the material is registered.
            boolean isManual = "MANUAL".equals(productGroup.getString("source"));
            DynamicObjectCollection entries = productGroup.getDynamicObjectCollection("entryentity");
            // Holds the last C entry whose material was not already a B in the batch; if it stays
            // null, the type-1 main-product check at the end is skipped.
            DynamicObject mainProductEntry = null;
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                if ("1".equals(groupType)) {
                    String productType = entry.getString("producttype");
                    String existDiffProductTypeGroup = "";
                    DynamicObject material = entry.getDynamicObject("material");
                    if (isManual) {
                        //验证同一产品是否存在多个产品组
                        String existCoProductToMulGroup = verifyProductTypeUnique(entry, productGroup, null);
                        if (!StringUtils.isEmpty(existCoProductToMulGroup)) {
                            DynamicObject productDy = entry.getDynamicObject("material");
                            String productNumber = productDy.getString("number");
                            String productName = productDy.getString("name");
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s手工新增产品组的分组依据为“主联副”时，不允许同一产品关联多个产品组，请检查产品“%2$s/%3$s”在产品组“%4$s”的设置", "ProductGroupExistValidator_5", "macc-cad-opplugin", new Object[0]),
                                    errorOpName, productNumber, productName, existCoProductToMulGroup));
                        }
                    }
                    if ("C".equals(productType)) { // 1.校验主联副。2.联副 单个组支持设置不同产品大类下的产品，但是1个产品只能存在1个组里。
                        // The batch is checked first. If bill X registered material 100 as B and
                        // bill Y now lists 100 as C, typeMatMap.get("B") contains 100 and X's
                        // number is reported without querying. Otherwise stored groups with B
                        // entries are queried.
                        Set<Long> byProductMatSet = typeMatMap.get("B");
                        long mainMat = material.getLong("id");
                        if (byProductMatSet != null && byProductMatSet.contains(mainMat)) {
                            existDiffProductTypeGroup = matGroupMap.get(mainMat);
                        } else {
                            // The entry is remembered only on the query path, so a main product
                            // already clashing inside the batch is not re-checked at the end.
                            mainProductEntry = entry;
                            existDiffProductTypeGroup = verifyProductTypeUnique(entry, productGroup, "B");
                        }
                    } else if ("B".equals(productType)) {
                        Set<Long> mainMatSet = typeMatMap.get("C");
                        long byProductMat = material.getLong("id");
                        // Mirror of the C case: a by-product already registered as a main product
                        // in the batch is reported with that bill's number.
                        if (mainMatSet != null && mainMatSet.contains(byProductMat)) {
                            existDiffProductTypeGroup = matGroupMap.get(byProductMat);
                        } else {
                            existDiffProductTypeGroup = verifyProductTypeUnique(entry, productGroup, "C");
                        }
                    }
                    // An empty string means no conflict; verifyProductTypeUnique returns "" rather
                    // than null when nothing matches.
                    if (!StringUtils.isEmpty(existDiffProductTypeGroup) && isManual) {
                        DynamicObject productDy = entry.getDynamicObject("material");
                        String productNumber = productDy.getString("number");
                        String productName = productDy.getString("name");
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s不支持同一物料即是主产品又是副产品，请检查产品“%2$s/%3$s”在产品组“%4$s”的设置", "ProductGroupExistValidator_6", "macc-cad-opplugin", new Object[0]),
                                errorOpName, productNumber, productName, existDiffProductTypeGroup));
                    } else {
                        // A later bill with the same material overwrites the number, so batch
                        // messages name the latest registrant. Entries of other types are
                        // registered under their own code, but only "C" and "B" are ever looked
                        // up.
                        matGroupMap.put(material.getLong("id"),productGroup.getString("number"));
                        typeMatMap.computeIfAbsent(productType,mat ->new HashSet<>()).add(entry.getDynamicObject("material").getLong("id"));
                    }

                } else if ("4".equals(groupType)) {
                    String productType = entry.getString("producttype");
                    String existDiffProductTypeGroup = "";
                    DynamicObject material = entry.getDynamicObject("material");
                    if ("C".equals(productType)) {
                        Set<Long> byProductMatSet = typeMatMap.get("B");
                        long mainMat = material.getLong("id");
                        if (byProductMatSet != null && byProductMatSet.contains(mainMat)) {
                            existDiffProductTypeGroup = matGroupMap.get(mainMat);
                        } else {
                            mainProductEntry = entry;
                            existDiffProductTypeGroup = verifyProductTypeUnique(entry, productGroup, "B");
                        }
                    } else if ("B".equals(productType)) {
                        Set<Long> mainMatSet = typeMatMap.get("C");
                        long byProductMat = material.getLong("id");
                        if (mainMatSet != null && mainMatSet.contains(byProductMat)) {
                            existDiffProductTypeGroup = matGroupMap.get(byProductMat);
                        } else {
                            existDiffProductTypeGroup = verifyProductTypeUnique(entry, productGroup, "C");
                        }
                    }
                    if (!StringUtils.isEmpty(existDiffProductTypeGroup) && isManual) {
                        DynamicObject productDy = entry.getDynamicObject("material");
                        String productNumber = productDy.getString("number");
                        String productName = productDy.getString("name");
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s不支持同一物料即是主产品又是副产品，请检查产品“%2$s/%3$s”在产品组“%4$s”的设置", "ProductGroupExistValidator_6", "macc-cad-opplugin", new Object[0]),
                                errorOpName, productNumber, productName, existDiffProductTypeGroup));
                    } else {
                        matGroupMap.put(material.getLong("id"),productGroup.getString("number"));
                        typeMatMap.computeIfAbsent(productType,mat ->new HashSet<>()).add(entry.getDynamicObject("material").getLong("id"));
                    }
                }
            }
            // Grade groups ("2") are checked only here, because the entry loop handles only types
            // "1" and "4".
            if (isManual && ("1".equals(groupType) || "2".equals(groupType) || "4".equals(groupType))) {
                // For type "1" with no remembered main entry this returns null at once, so no
                // message is added.
                String existProductGroupName = verifyCurrProductUnique(mainProductEntry, productGroup);
                if (existProductGroupName != null) {
                    if ("1".equals(groupType) || "4".equals(groupType)) { //按主联副分组和按主产品单分组。一张产品组单据只允许有一个主产品
                        if (mainProductEntry == null) {
                            return;
                        }
                        DynamicObject productDy = mainProductEntry.getDynamicObject("material");
                        String productNumber = productDy.getString("number");
                        String productName = productDy.getString("name");
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s产品“%2$s/%3$s”在产品组“%4$s”中已设置为主产品，不允许重复设置。", "ProductGroupExistValidator_7", "macc-cad-opplugin", new Object[0]),
                                errorOpName, productNumber, productName, existProductGroupName));
                    } else if ("2".equals(groupType)) { // 等级。产品在当前组织和生产组织下存在唯一产品组。
                        // Reads the first entry, which is the same one that
                        // verifyCurrProductUnique's grade branch queried.
                        DynamicObject productDy = productGroup.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("material");
                        String productNumber = productDy.getString("number");
                        String productName = productDy.getString("name");
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s产品“%2$s/%3$s”在产品组“%4$s”中已存在，不能设置多个“等级”类型的产品组。", "ProductGroupExistValidator_8", "macc-cad-opplugin", new Object[0]),
                                errorOpName, productNumber, productName, existProductGroupName));
                    }
                }
            }
        }
    }

    /**
     * Queries cad_productintogroup for stored groups of the same calorg, production bill and group
     * type that are enabled and effective now, excluding this bill, and that have an entry with
     * the same material, version and auxiliary property, optionally limited to the given product
     * type. Matching names are joined with full-width semicolons, so matches A and B give "A；B";
     * no match gives "".
     */
    private String verifyProductTypeUnique(DynamicObject entry, DynamicObject productGroup, String productType) {
        String groupType = productGroup.getString("grouptype");
        DynamicObject org = productGroup.getDynamicObject("calorg");
        // A missing reference is compared as 0 here and for material, version and auxiliary
        // property below.
        Object orgId = org == null ? Long.valueOf(0L) : org.getPkValue();
        QFilter orgFilter = new QFilter("calorg", "=", orgId);
        orgFilter.and(new QFilter("enable", "=", '1'));
        orgFilter.and(new QFilter("probill", "=", productGroup.getLong("probill")));
        Object pkValue = productGroup.getPkValue();
        // Excluding the bill's own id stops an already saved group from matching itself when it is
        // saved again.
        if (pkValue != null) {
            orgFilter.and(new QFilter("id", "!=", pkValue));
        }
        orgFilter.and(new QFilter("grouptype", "=", groupType));
        if (!StringUtils.isEmpty(productType)) {
            orgFilter.and(new QFilter("entryentity.producttype", "=", productType));
        }

        DynamicObject material = entry.getDynamicObject("material");
        Object materialId = material == null ? Long.valueOf(0L) : material.getPkValue();
        orgFilter.and(new QFilter("entryentity.material", "=", materialId));

        DynamicObject matVersion = entry.getDynamicObject("matversion");
        orgFilter.and(new QFilter("entryentity.matversion", "=", matVersion == null ? Long.valueOf(0L) : matVersion.getPkValue()));

        DynamicObject auxpty = entry.getDynamicObject("auxpty");
        orgFilter.and(new QFilter("entryentity.auxpty", "=", auxpty == null ? Long.valueOf(0L) : auxpty.getPkValue()));

        // 校验单个生效记录
        Date now = new Date();
        // Effective now means effectdate <= now < expdate, a half-open range.
        orgFilter.and(new QFilter("effectdate", "<=", now));
        orgFilter.and(new QFilter("expdate", ">", now));


        DynamicObjectCollection productGroupNames = QueryServiceHelper.query("cad_productintogroup",
                "name", new QFilter[]{orgFilter});
        String existDiffProductTypeGroup = "";
        StringBuilder stringBuilder = new StringBuilder();
        if (!CollectionUtils.isEmpty(productGroupNames)) {
            productGroupNames.forEach(s -> {
                stringBuilder.append(s.get("name")).append("；");
            });
            // Drops the trailing separator; this is reached only when at least one name was
            // appended, so the length is at least 1.
            existDiffProductTypeGroup = stringBuilder.substring(0,stringBuilder.length()-1);
        }
        return existDiffProductTypeGroup;
    }


    /**
     * Returns the name of the first stored group that conflicts with this bill's main product, or
     * with its grade product, or null. All branches share a filter on the same calorg and manuorg
     * (0 when absent), enabled status, other id and same group type. Unlike
     * verifyProductTypeUnique, calorg is dereferenced without a null check.
     */
    private String verifyCurrProductUnique(DynamicObject entry, DynamicObject productGroup) {
        String groupType = productGroup.getString("grouptype");
        if (entry == null && "1".equals(groupType)) {
            return null;
        }
        DynamicObject org = productGroup.getDynamicObject("calorg");
        DynamicObject manuOrg = productGroup.getDynamicObject("manuorg");
        QFilter orgFilter = new QFilter("calorg", "=", org.getPkValue());
        orgFilter.and(new QFilter("manuorg", "=", manuOrg == null ? Long.valueOf(0L) : manuOrg.getPkValue()));
        orgFilter.and(new QFilter("enable", "=", '1'));

        if (productGroup.getPkValue() != null) {
            orgFilter.and(new QFilter("id", "!=", productGroup.getPkValue()));
        }
        orgFilter.and(new QFilter("grouptype", "=", groupType));
        //验证同一核算组织和生产组织下是否已经存在产品组的等级类型的产品
        if ("2".equals(groupType)) {
            DynamicObjectCollection entries = productGroup.getDynamicObjectCollection("entryentity");
            if (entries.isEmpty()) {
                return null;
            }
            DynamicObject targetEntry = entries.get(0);
            DynamicObject material = targetEntry.getDynamicObject("material");
            if (material == null) {
                return null;
            }
            Object materialId = material.getPkValue();
            orgFilter.and(new QFilter("entryentity.material", "=", materialId));
            DynamicObjectCollection query = QueryServiceHelper.query("cad_productintogroup",
                    "name", new QFilter[]{orgFilter});
            if (!CollectionUtils.isEmpty(query)) {
                return query.get(0).getString("name");
            }
        } else if (entry != null && "1".equals(groupType)) {
            // Type "1" also requires the same production bill and a stored entry typed C with the
            // same material, version and auxiliary property.
            orgFilter.and(new QFilter("probill", "=", productGroup.getLong("probill")));
            orgFilter.and(new QFilter("entryentity.producttype", "=", "C"));

            Object materialId = entry.getDynamicObject("material").getPkValue();
            orgFilter.and(new QFilter("entryentity.material", "=", materialId));

            DynamicObject matVersion = entry.getDynamicObject("matversion");
            orgFilter.and(new QFilter("entryentity.matversion", "=", matVersion == null ? Long.valueOf(0L) : matVersion.getPkValue()));

            DynamicObject auxpty = entry.getDynamicObject("auxpty");
            orgFilter.and(new QFilter("entryentity.auxpty", "=", auxpty == null ? Long.valueOf(0L) : auxpty.getPkValue()));

            // 已有生效区间包含当前生效区间
            Date effectiveDate = productGroup.getDate("effectdate");
            Date invalidDate = productGroup.getDate("expdate");
            if (effectiveDate != null && invalidDate != null) {
                // Matches stored ranges that strictly enclose this bill's range: stored 10–100
                // against bill 20–50 matches, but bill 10–50 does not because of the strict <. If
                // either date is missing, no date filter is added.
                orgFilter.and(new QFilter("effectdate", "<", effectiveDate)).and(new QFilter("expdate", ">", invalidDate));
            }

            DynamicObjectCollection query = QueryServiceHelper.query("cad_productintogroup",
                    "name", new QFilter[]{orgFilter});
            if (!CollectionUtils.isEmpty(query)) {
                return query.get(0).getString("name");
            }
        } else if (entry != null && "4".equals(groupType)) {
            // Type "4" has no production-bill filter and tests only where this bill starts: it
            // matches when stored effectdate <= start < stored expdate, so stored 10–100 with a
            // start of 100 does not match.
            orgFilter.and(new QFilter("entryentity.producttype", "=", "C"));

            Object materialId = entry.getDynamicObject("material").getPkValue();
            orgFilter.and(new QFilter("entryentity.material", "=", materialId));

            DynamicObject matVersion = entry.getDynamicObject("matversion");
            orgFilter.and(new QFilter("entryentity.matversion", "=", matVersion == null ? Long.valueOf(0L) : matVersion.getPkValue()));

            DynamicObject auxpty = entry.getDynamicObject("auxpty");
            orgFilter.and(new QFilter("entryentity.auxpty", "=", auxpty == null ? Long.valueOf(0L) : auxpty.getPkValue()));

            // 当前生效日期落在已有生效区间内
            Date effectiveDate = productGroup.getDate("effectdate");
            Date invalidDate = productGroup.getDate("expdate");
            if (effectiveDate != null && invalidDate != null) {
                orgFilter.and(new QFilter("effectdate", "<=", effectiveDate)).and(new QFilter("expdate", ">", effectiveDate));
            }

            DynamicObjectCollection query = QueryServiceHelper.query("cad_productintogroup",
                    "name", new QFilter[]{orgFilter});
            if (!CollectionUtils.isEmpty(query)) {
                return query.get(0).getString("name");
            }
        }
        return null;
    }
}
