/*
 * Runs four independent checks over a batch of cost center allocation standards. The first looks
 * at entry cost center types, the second at entries with both material and material group, and the
 * third at entry material groups against the header standard. The fourth allows one material group
 * standard per cost account (or per org when the cost account is empty), and also compares against
 * stored bills. Each check returns a map from finished message text to the bills it applies to,
 * and batchAddErrorMessage turns each pair into an error, so a bill can gather messages from
 * several checks at once.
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
import kd.macc.cad.common.helper.CostCenterAllocHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本中心分配标准保存校验器
 */
public class CostCenterAllocStandardSaveValidator extends AbstractValidator {
    /**
     * Org duty ids that getErrorCostCenterTypeDataEntities rejects for entry cost centers, matched
     * with the base production and support production messages respectively.
     */
    private static final long BASE_PRODUCT = 4L;
    private static final long SUPPORT_PRODUCT = 5L;

    @Override
    public void validate() {
        if (CadEmptyUtils.isEmpty(dataEntities)) {
            return;
        }

        // 成本中心类型不能为基本生产或辅助生产
        Map<String, List<ExtendedDataEntity>> errorDataEntities = getErrorCostCenterTypeDataEntities(dataEntities);
        if (!CadEmptyUtils.isEmpty(errorDataEntities)) {
            batchAddErrorMessage(errorDataEntities);
        }

        // 物料和物料分类不能同时有值
        errorDataEntities = getMaterialAndGroupDataEntities(dataEntities);
        if (!CadEmptyUtils.isEmpty(errorDataEntities)) {
            batchAddErrorMessage(errorDataEntities);
        }

        // 分录的物料分类必须和物料分类标准一致
        errorDataEntities = getErrorMaterialGroupDataEntities(dataEntities);
        if (!CadEmptyUtils.isEmpty(errorDataEntities)) {
            batchAddErrorMessage(errorDataEntities);
        }

        // 同一成本账簿（无成本账簿时同一核算组织）下物料分类标准要一致
        errorDataEntities = getErrorMaterialGroupStandardDataEntities(dataEntities);
        if (!CadEmptyUtils.isEmpty(errorDataEntities)) {
            batchAddErrorMessage(errorDataEntities);
        }
    }

    /**
     * 同一成本账簿（无成本账簿时同一核算组织）下物料分类标准要一致（含与存量数据比较）
     * @param dataEntities 被校验单据的对象数组
     * @return 不符合的错误对象
     */
    private Map<String, List<ExtendedDataEntity>> getErrorMaterialGroupStandardDataEntities(ExtendedDataEntity[] dataEntities) {
        Map<String, List<ExtendedDataEntity>> result = new HashMap<>(16);
        String info = ResManager.loadKDString("同一核算组织和成本账簿下只能设置一种物料分类标准。",
                "CostCenterAllocStandardSaveValidator_4", "macc-cad-opplugin");
        // Within the batch, the first bill seen for a cost account, or for an org when the cost
        // account is empty, fixes the standard. Later bills with another standard are flagged, but
        // the first is not. Example: X (account 10, standard 1) then Y (account 10, standard 2)
        // flags only Y.
        Map<Long, Long> costAccountStandardMap = new HashMap<>(dataEntities.length);
        Map<Long, Long> orgStandardMap = new HashMap<>(dataEntities.length);
        // Batch ids are excluded from both stored-data queries so a bill is not compared with its
        // own stored copy.
        Set<Long> idSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Long costAccount = CostCenterAllocHelper.getLongValue(dynamicObject, "costaccount");
            Long standard = CostCenterAllocHelper.getLongValue(dynamicObject, "materialgroupstandard");
            idSet.add(dynamicObject.getLong("id"));

            if (costAccountStandardMap.containsKey(costAccount) && !costAccountStandardMap.get(costAccount).equals(standard)) {
                result.computeIfAbsent(info, key -> new ArrayList<>(10)).add(dataEntity);
            } else if (!CadEmptyUtils.isEmpty(costAccount)) {
                costAccountStandardMap.put(costAccount, standard);
            } else {
                // Only bills with an empty cost account reach the org-level comparison.
                Long org = CostCenterAllocHelper.getLongValue(dynamicObject, "org");
                if (orgStandardMap.containsKey(org) && !orgStandardMap.get(org).equals(standard)) {
                    result.computeIfAbsent(info, key -> new ArrayList<>(10)).add(dataEntity);
                } else {
                    orgStandardMap.put(org, standard);
                }
            }
        }

        QFilter idFilter = new QFilter("id", "not in", idSet);

        // 与存量数据比较成本账簿下的标准
        DynamicObjectCollection collection = QueryServiceHelper.query("cad_costcenterallocstd",
                "costaccount, materialgroupstandard",
                new QFilter("costaccount", "in", costAccountStandardMap.keySet())
                        .and(idFilter)
                        .toArray());
        // When a stored bill under a cost account has a standard other than the one fixed for that
        // account in the batch, every batch bill with that account is flagged, including the
        // first.
        Set<Long> errorCostAccountSet = new HashSet<>(costAccountStandardMap.size());
        for (DynamicObject dynamicObject : collection) {
            Long costAccount = CostCenterAllocHelper.getLongValue(dynamicObject, "costaccount");
            Long standard = CostCenterAllocHelper.getLongValue(dynamicObject, "materialgroupstandard");
            Long curStandard = costAccountStandardMap.get(costAccount);
            if (curStandard != null && !curStandard.equals(standard)) {
                errorCostAccountSet.add(costAccount);
            }
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Long costAccount = CostCenterAllocHelper.getLongValue(dynamicObject, "costaccount");
            if (errorCostAccountSet.contains(costAccount)) {
                result.computeIfAbsent(info, key -> new ArrayList<>(10)).add(dataEntity);
            }
        }

        // With no bills lacking a cost account in the batch, the org query is skipped.
        if (orgStandardMap.isEmpty()) {
            return result;
        }

        // 与存量数据比较核算组织下的标准
        collection = QueryServiceHelper.query("cad_costcenterallocstd",
                "org, materialgroupstandard",
                new QFilter("org", "in", orgStandardMap.keySet())
                        .and("costaccount", "=", 0L)
                        .and(idFilter)
                        .toArray());
        // Stored bills count here only when their cost account is 0, mirroring the batch bills
        // that reached the org map.
        Set<Long> errorOrgSet = new HashSet<>(orgStandardMap.size());
        for (DynamicObject dynamicObject : collection) {
            Long org = CostCenterAllocHelper.getLongValue(dynamicObject, "org");
            Long standard = CostCenterAllocHelper.getLongValue(dynamicObject, "materialgroupstandard");
            Long curStandard = orgStandardMap.get(org);
            if (curStandard != null && !curStandard.equals(standard)) {
                errorOrgSet.add(org);
            }
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Long org = CostCenterAllocHelper.getLongValue(dynamicObject, "org");
            Long costAccount = CostCenterAllocHelper.getLongValue(dynamicObject, "costaccount");
            // The cost account test keeps bills that have an account out of the org-level result
            // even when they share the org.
            if (CadEmptyUtils.isEmpty(costAccount) && errorOrgSet.contains(org)) {
                result.computeIfAbsent(info, key -> new ArrayList<>(10)).add(dataEntity);
            }
        }
        return result;
    }

    /**
     * 分录的物料分类必须和物料分类标准一致
     * @param dataEntities 被校验单据的对象数组
     * @return 不符合的错误对象
     */
    private Map<String, List<ExtendedDataEntity>> getErrorMaterialGroupDataEntities(ExtendedDataEntity[] dataEntities) {
        Map<String, List<ExtendedDataEntity>> result = new HashMap<>(16);
        String info = ResManager.loadKDString("第%s行物料分类与物料分类标准不匹配。",
                "CostCenterAllocStandardSaveValidator_2", "macc-cad-opplugin");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("entryentity");
            // Compared with each entry's material group standard id; only an entry id of 0 skips
            // the comparison.
            long materialGroupStandardId = dynamicObject.getLong("materialgroupstandard.id");
            for (DynamicObject entry : collection) {
                long standardId = entry.getLong("materialgroup.standard.id");
                // 分录物料分类标准ID为0时不校验
                if (standardId == 0 || materialGroupStandardId == standardId) {
                    continue;
                }
                // Messages are keyed by their text, so bills failing on the same row number share
                // one key: row 3 failing in bills A and B gives one message listing A and B.
                result.computeIfAbsent(String.format(info, entry.getString("seq")), key -> new ArrayList<>(10)).add(dataEntity);
            }
        }
        return result;
    }

    /**
     * 批量向数据添加错误信息
     * @param errorDataEntities 有错误的数据表
     */
    private void batchAddErrorMessage(Map<String, List<ExtendedDataEntity>> errorDataEntities) {
        for (Map.Entry<String, List<ExtendedDataEntity>> entry : errorDataEntities.entrySet()) {
            String message = entry.getKey();
            List<ExtendedDataEntity> errorDataList = entry.getValue();
            // A message with an empty list adds no error.
            if (CadEmptyUtils.isEmpty(errorDataList)) {
                continue;
            }
            for (ExtendedDataEntity extendedDataEntity : errorDataList) {
                this.addErrorMessage(extendedDataEntity, message);
            }
        }
    }

    /**
     * 成本中心类型不能为基本生产或辅助生产
     * @param dataEntities 被校验单据的对象数组
     * @return 不符合的错误对象
     */
    protected Map<String, List<ExtendedDataEntity>> getErrorCostCenterTypeDataEntities(ExtendedDataEntity[] dataEntities) {
        String baseProductMessage = ResManager.loadKDString("成本中心“%s”类型为基本生产。", "CostCenterAllocStandardSaveValidator_0", "macc-cad-opplugin");
        String supportProductMessage = ResManager.loadKDString("成本中心“%s”类型为辅助生产。", "CostCenterAllocStandardSaveValidator_1", "macc-cad-opplugin");
        Map<String, List<ExtendedDataEntity>> result = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : collection) {
                DynamicObject costCenter = entry.getDynamicObject("costcenter");
                // 成本中心为空时跳过
                if (costCenter == null) {
                    continue;
                }
                // 判断类型
                long orgDutyId = costCenter.getLong("orgduty.id");
                if (BASE_PRODUCT == orgDutyId) {
                    result.computeIfAbsent(String.format(baseProductMessage, costCenter.getString("number")), key -> new ArrayList<>(10)).add(dataEntity);
                } else if (SUPPORT_PRODUCT == orgDutyId) {
                    result.computeIfAbsent(String.format(supportProductMessage, costCenter.getString("number")), key -> new ArrayList<>(10)).add(dataEntity);
                }
            }
        }
        return result;
    }

    /**
     * 检查并返回物料和物料分类同时有值的错误数据
     * @param dataEntities 待检测数据
     * @return 检查结果
     */
    protected Map<String, List<ExtendedDataEntity>> getMaterialAndGroupDataEntities(ExtendedDataEntity[] dataEntities) {
        String notEmptyMessage = ResManager.loadKDString("第%s行物料和物料分类同时有值。", "CostCenterAllocStandardSaveValidator_3", "macc-cad-opplugin");
        Map<String, List<ExtendedDataEntity>> result = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : collection) {
                DynamicObject material = entry.getDynamicObject("material");
                DynamicObject materialGroup = entry.getDynamicObject("materialgroup");
                // Only an entry with both fields set is flagged; either one alone, or neither,
                // passes this check.
                if (!CadEmptyUtils.isEmpty(material) && !CadEmptyUtils.isEmpty(materialGroup)) {
                    result.computeIfAbsent(String.format(notEmptyMessage, entry.get("seq")), key -> new ArrayList<>(10)).add(dataEntity);
                }
            }
        }
        return result;
    }
}
