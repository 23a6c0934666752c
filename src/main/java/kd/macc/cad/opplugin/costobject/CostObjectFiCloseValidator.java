/*
 * Checks the financial-close preconditions for cost objects whose ispct is false. validate rejects
 * entities that are already closed or whose billstatus is not "C", then indexes the rest by cost
 * account, business type, source bill type number and production bill. Using each account's
 * current period from PeriodHelper, it flags BIZTYPE_RO objects whose source bills fail
 * CostObjectFiCloseHelper's close-date check, then runs the end-of-period WIP check on the
 * account's objects not yet flagged. costObjectIdSet is shared by both checks and shrinks as
 * objects are flagged.
 */
package kd.macc.cad.opplugin.costobject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectFiCloseHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本核算对象执行财务关闭时，关闭条件校验器（ispct 为假的单据）：<br/>
 * <ul>1. 单据状态为已审核；</ul>
 * <ul>2. 未财务关闭；</ul>
 * <ul>3. 源单已关闭且源单关闭日期不大于当前期间；</ul>
 * <ul>4. 当前期间不存在期末在产品数据。</ul>
 */
public class CostObjectFiCloseValidator extends AbstractValidator {

    /**
     * Only the branch for this business type goes through the source-bill check.
     */
    private static final String MFT_TYPE = CostObjectEnum.BIZTYPE_RO.getValue();

    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // 参数校验
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        Set<Long> costAccountSet = new HashSet<>(dataEntities.length);
        Set<Long> costObjectIdSet = new HashSet<>(dataEntities.length);
        // Map<成本核算对象id, 对应列表实体>
        Map<Long, ExtendedDataEntity> co2Entity = new HashMap<>(dataEntities.length);
        // Map<成本核算账户, 成本核算对象id集合>
        Map<Long, Set<Long>> account2co = new HashMap<>(16);
        // Map<成本核算账户, Map<业务类型, Map<源单类型, Map<生产单据id, 成本核算对象id集合>>>>
        Map<Long, Map<String, Map<String, Map<Long, Set<Long>>>>> account2calMethod2co = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            // ispct 单据由 CostObjectFiClosePctValidator 校验，此处跳过
            boolean isPct = entity.getBoolean("ispct");
            if (isPct) {
                continue;
            }
            // 单据状态：未关闭
            boolean fiClose = entity.getBoolean("ficlose");
            if (fiClose) {
                addErrorMessage(dataEntity, ResManager.loadKDString("单据状态必须为未关闭才能关闭。", "CostObjectFiCloseValidator_2", "macc-cad-opplugin", new Object[0]));
                continue;
            }
            // 单据状态：已审核
            String status = entity.getString("billstatus");
            if (CadEmptyUtils.isEmpty(status) || !"C".equals(status)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("关闭失败，失败原因：单据未审核。", "CostObjectFiCloseValidator_3", "macc-cad-opplugin", new Object[0]));
                continue;
            }
            long costObjectId = entity.getLong("id");
            DynamicObject costAccount = entity.getDynamicObject("costaccount");
            // probill is read as a long id and keys the innermost map.
            long proBill = entity.getLong("probill");
            String bizType = entity.getString("biztype");
            DynamicObject srcBillType = entity.getDynamicObject("srcbilltype");
            String srcBillTypeNumber = null;
            // A missing cost account is recorded as id 0, so all such objects are grouped together
            // under that key.
            long costAccountId = 0;
            if (costAccount != null) {
                costAccountId = costAccount.getLong("id");
            }
            // A missing source bill type leaves the number null, which then serves as a null key
            // in the nested map.
            if (srcBillType != null) {
                srcBillTypeNumber = srcBillType.getString("number");
            }

            // costAccountSet feeds a single batched period lookup for all accounts.
            costAccountSet.add(costAccountId);
            costObjectIdSet.add(costObjectId);
            account2co.computeIfAbsent(costAccountId, k -> new HashSet<>(8)).add(costObjectId);
            co2Entity.put(costObjectId, dataEntity);

            Map<String, Map<String, Map<Long, Set<Long>>>> calMethod2co = account2calMethod2co.computeIfAbsent(costAccountId, k -> new HashMap<>(8));
            Map<String, Map<Long, Set<Long>>> srcType2co =  calMethod2co.computeIfAbsent(bizType, k -> new HashMap<>(8));
            // Keyed by production bill. Cost objects that share account, business type, source
            // type and bill are all kept here, so the source-bill check flags each of them.
            srcType2co.computeIfAbsent(srcBillTypeNumber, k -> new HashMap<>(dataEntities.length)).computeIfAbsent(proBill, k -> new HashSet<>(4)).add(costObjectId);
        }
        // Map<成本核算账户id, 当前期间id>
        Map<Long, Long> costAccount2Period = PeriodHelper.getAccountCurrentPeriod(costAccountSet);
        // 因校验条件与成本核算账户关联，查不到当前期间则不执行校验
        if (CadEmptyUtils.isEmpty(costAccount2Period)) {
            return;
        }
        for (Map.Entry<Long, Map<String, Map<String, Map<Long, Set<Long>>>>> entry : account2calMethod2co.entrySet()) {
            // An account missing from the period map gives a null periodId, which is passed to the
            // helpers as it is.
            Long periodId = costAccount2Period.get(entry.getKey());
            Map<String, Map<String, Map<Long, Set<Long>>>> calMethod2co = entry.getValue();
            // 校验生产类型业务的源单是否已关闭
            Map<String, List<Long>> srcBill = CostObjectFiCloseHelper.getSrcMftBill(calMethod2co.get(MFT_TYPE));
            Map<String, List<Long>> illegalBill = CostObjectFiCloseHelper.validateSrcMftBillCloseDate(periodId, srcBill);
            // Bills found illegal are mapped back to the cost object ids filed under them.
            Set<Long> illegalCostObject = CostObjectFiCloseHelper.getCostObjectByTypeAndProBillId(calMethod2co.get(MFT_TYPE), illegalBill);
            if (!CadEmptyUtils.isEmpty(illegalCostObject)) {
                // Flagged ids are removed from the shared set, so the WIP check below skips them
                // and each object gets at most one of these two errors.
                costObjectIdSet.removeAll(illegalCostObject);
                addErrorMessage(illegalCostObject, co2Entity, ResManager.loadKDString("源单未关闭或源单关闭日期大于当前期间，不允许关闭。", "CostObjectFiCloseValidator_0", "macc-cad-opplugin", new Object[0]));
            }
            // 校验期末在产品表是否有数据：只校验本账户的成本核算对象
            Set<Long> accountCostObjectIds = account2co.get(entry.getKey());
            // Trims this account's set in place to the ids not yet flagged; e.g. account 1 with
            // {101, 102}, where 101 failed the source-bill check, leaves {102} for the WIP check.
            accountCostObjectIds.retainAll(costObjectIdSet);
            illegalCostObject = CostObjectFiCloseHelper.validateWipProduct(periodId, accountCostObjectIds);
            if (!CadEmptyUtils.isEmpty(illegalCostObject)) {
                costObjectIdSet.removeAll(illegalCostObject);
                addErrorMessage(illegalCostObject, co2Entity, ResManager.loadKDString("当前期间存在期末在产品数据。", "CostObjectFiCloseValidator_1", "macc-cad-opplugin", new Object[0]));
            }
        }
    }

    /**
     * Maps each flagged id back to its list entity through co2Entity to attach the message, and
     * does nothing when any argument is empty.
     */
    private void addErrorMessage(Set<Long> illegalCostObject, Map<Long, ExtendedDataEntity> co2Entity, String message) {
        if (CadEmptyUtils.isEmpty(illegalCostObject) || CadEmptyUtils.isEmpty(co2Entity) || CadEmptyUtils.isEmpty(message)) {
            return;
        }

        for (Long costObject : illegalCostObject) {
            addErrorMessage(co2Entity.get(costObject), message);
        }
    }
}
