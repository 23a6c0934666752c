/*
 * Flags allocation standard entries whose combination of org, cost account, cost center, material,
 * auxiliary property and material group is already used. The other user can be an entry in the
 * same batch or a stored bill outside the batch whose status is not A. A first pass builds one
 * text key per entry and maps each key to the bill numbers using it, collecting a query filter
 * only for a key's first occurrence. One query then appends the numbers of matching stored rows to
 * the same map. A second pass reports each entry whose key maps to more than one number.
 */
package kd.macc.cad.opplugin.feealloc.costcenterstandard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本中心分配标准：分录重复设置校验器
 */
public class CostCenterAllocStandardExistsValidator extends AbstractValidator {
    @Override
    public void validate() {
        // With no bills there is nothing to compare and no query is run.
        if (CadEmptyUtils.isEmpty(dataEntities)) {
            return;
        }

        Map<String, List<String>> map = new HashMap<>(dataEntities.length);
        List<QFilter> filters = new ArrayList<>(dataEntities.length);
        Set<Object> batchBillIds = new HashSet<>(dataEntities.length);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Ids of the batch bills, used to keep their stored copies out of the query so a bill
            // submitted again does not match itself.
            batchBillIds.add(dataEntity.getBillPkId());
            DynamicObject allocStandard = dataEntity.getDataEntity();

            // 单据头信息
            Long org = getLong(allocStandard, "org");
            Long costAccount = getLong(allocStandard, "costaccount");
            // Unset header values become 0 through getLong, so org 100 with no cost account gives
            // "100@0".
            String key = org + "@" + costAccount;
            DynamicObjectCollection collection = allocStandard.getDynamicObjectCollection("entryentity");
            if (CadEmptyUtils.isEmpty(collection)) {
                continue;
            }
            String billNo = allocStandard.getString("billno");
            for (DynamicObject entry : collection) {
                // 分录数据
                Long costCenter = getLong(entry, "costcenter");
                Long material = getLong(entry, "material");
                Long auxpty = getLong(entry, "auxpty");
                Long materialGroup = getLong(entry, "materialgroup");
                // Example: "100@0@7@0@0@0" for cost center 7 with no material, auxiliary property
                // or material group; the second pass rebuilds the same string to look the entry
                // up.
                String curKey = key + "@" + costCenter + "@" + material + "@" + auxpty + "@" + materialGroup;

                // 缓存作为校验，防止添加过多的 QFilter。记录重复次数，当有重复时，就没有必要再次执行以下代码
                List<String> list = map.computeIfAbsent(curKey, k -> new ArrayList<>(10));
                list.add(billNo);
                if (list.size() > 1) {
                    continue;
                }

                // 筛选 QFilter
                QFilter curFilter = new QFilter("org", "=", org)
                        .and("costaccount", "=", costAccount)
                        .and("billstatus", "!=", "A")
                        .and("entryentity.costcenter", "=", costCenter);
                // A material that counts as set narrows the match by material and auxiliary
                // property; otherwise a set material group narrows it by group; with neither, only
                // the cost center is matched.
                if (!CadEmptyUtils.isEmpty(material)) {
                    curFilter.and("entryentity.material", "=", material)
                            .and("entryentity.auxpty", "=", auxpty);
                } else if (!CadEmptyUtils.isEmpty(materialGroup)) {
                    curFilter.and("entryentity.materialgroup", "=", materialGroup);
                }
                filters.add(curFilter);
            }
        }

        // 查询所有存在的单据
        QFilter filter = QFilter.of("1!=1");
        // The base condition never holds, so OR-ing the collected filters leaves exactly their
        // union, and with no filters the query returns no rows.
        for (QFilter curFilter : filters) {
            filter.or(curFilter);
        }
        // Entry-level columns are aliased to the names the key-building code reads, so keys built
        // from stored rows use the same layout as the first pass.
        DynamicObjectCollection existsCollection = QueryServiceHelper.query("cad_costcenterallocstd",
                "billno, org, costaccount, " +
                        "entryentity.costcenter as costcenter, " +
                        "entryentity.material material, entryentity.auxpty auxpty, entryentity.materialgroup materialgroup",
                new QFilter[] { filter, new QFilter("id", "not in", batchBillIds) });
        if (!CadEmptyUtils.isEmpty(existsCollection)) {
            for (DynamicObject dynamicObject : existsCollection) {
                long org = getLong(dynamicObject, "org");
                long costAccount = getLong(dynamicObject, "costaccount");
                long costCenter = getLong(dynamicObject, "costcenter");
                long material = getLong(dynamicObject, "material");
                long auxpty = getLong(dynamicObject, "auxpty");
                long materialGroup = getLong(dynamicObject, "materialgroup");
                // Rows whose key matches no batch entry only add map entries that the second pass
                // never reads.
                String key = org + "@" + costAccount + "@" + costCenter + "@" + material + "@" + auxpty + "@" + materialGroup;
                map.computeIfAbsent(key, k -> new ArrayList<>(10)).add(dynamicObject.getString("billno"));
            }
        }

        // 添加错误信息
        String errorInfo = ResManager.loadKDString("分配标准设置第%1$s行已在%2$s设置了分配标准。", "CostCenterAllocStandardExistsValidator_0", "macc-cad-opplugin");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject allocStandard = dataEntity.getDataEntity();

            // 单据头信息
            long org = getLong(allocStandard, "org");
            long costAccount = getLong(allocStandard, "costaccount");
            String key = org + "@" + costAccount;
            DynamicObjectCollection collection = allocStandard.getDynamicObjectCollection("entryentity");
            if (CadEmptyUtils.isEmpty(collection)) {
                continue;
            }

            List<String> errorInfoList = new ArrayList<>(collection.size());
            String billNo = allocStandard.getString("billno");
            for (DynamicObject entry : collection) {
                // 分录数据
                long costCenter = getLong(entry, "costcenter");
                long material = getLong(entry, "material");
                long auxpty = getLong(entry, "auxpty");
                long materialGroup = getLong(entry, "materialgroup");
                String curKey = key + "@" + costCenter + "@" + material + "@" + auxpty + "@" + materialGroup;

                List<String> list = map.get(curKey);
                // A list longer than one means another entry, from this batch or a stored bill,
                // shares the key. Example: bills B1 and B2 with the same key give [B1, B2], so B1
                // reports B2 and B2 reports B1; one bill with two equal entries gives [B1, B1] and
                // reports its own number.
                if (list != null && list.size() > 1) {
                    // 将不是本单据的记录取出（单据可能没有保存，所以使用 list 返回重复单据的编号，将本单据编号作为没有保存的结果）
                    String existsBillNo = null;
                    // A bill without a number falls back to the first recorded number. Any number
                    // differing from this bill's takes precedence after that; the null number of
                    // another bill not yet numbered is passed over.
                    if (CadEmptyUtils.isEmpty(billNo)) {
                        existsBillNo = list.get(0);
                    }
                    for (String s : list) {
                        if (s != null && !s.equals(billNo)) {
                            existsBillNo = s;
                            break;
                        }
                    }
                    // 没有不是本单据的记录
                    if (existsBillNo == null) {
                        existsBillNo = billNo;
                    }

                    // 记录重复分录使用序号拼接信息
                    errorInfoList.add(String.format(errorInfo, entry.getInt("seq"), existsBillNo));
                }
            }

            // Each duplicate row becomes its own error on the bill.
            if (!CadEmptyUtils.isEmpty(errorInfoList)) {
                for (String info : errorInfoList) {
                    this.addErrorMessage(dataEntity, info);
                }
            }
        }
    }

    /**
     * 从动态对象中获取 long 值（处理被单据体包裹的情况）
     * @param row 被检测的动态对象
     * @param key 被检测的key值
     * @return 提取的long值，用于分组缓存，未设置值统一返回 0
     */
    private long getLong(DynamicObject row, String key) {
        long result = 0L;
        // Reference fields yield the referenced object's id and Long fields their value; null or
        // any other type gives 0, so every unset field contributes the same key part.
        Object value = row.get(key);
        if (value instanceof DynamicObject) {
            result = ((DynamicObject) value).getLong("id");
        } else if (value instanceof Long) {
            result = (Long) value;
        }
        return result;
    }
}
