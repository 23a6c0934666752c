/*
 * Validates BOM rule settings so that each cost type ends up with a single BOM source across the
 * rules being saved and the enabled rules already stored. onPreparePropertys loads the cost type
 * and source fields. The validator then makes a first pass that groups the submitted rules by cost
 * type. It queries the other enabled stored rules of the same cost types and makes a second pass
 * that checks each submitted rule against both groups. Every conflict becomes an error message on
 * the rule's entity.
 */
package kd.macc.cad.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class BomRuleSettingOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> fieldKeys = e.getFieldKeys();
        // Both fields must be loaded here because the validator reads costtype.id, costtype.name
        // and srcbom from each data entity.
        fieldKeys.add("costtype");
        fieldKeys.add("srcbom");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                // 当前数据中的成本类型-bom来源映射
                Map<Long, Set<String>> curCostTypeSrcBomMap = new HashMap<>(16);
                // 当前数据的id
                Set<Long> ids = new HashSet<>(10);
                // 当前数据的成本类型
                Set<Long> costTypeIds = new HashSet<>(10);
                // The first pass covers the whole batch, so two submitted rules with the same cost
                // type are compared with each other. For example, rules with cost type 5 and
                // sources cad_costbom and another value give {5: [cad_costbom, other]}.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject ruleObj = dataEntity.getDataEntity();
                    Long costType = ruleObj.getLong("costtype.id");
                    costTypeIds.add(costType);
                    ids.add(ruleObj.getLong("id"));
                    curCostTypeSrcBomMap.computeIfAbsent(costType, key -> new HashSet<>()).add(ruleObj.getString("srcbom"));
                }
                Map<Long, Set<String>> existCostTypeSrcBomMap = new HashMap<>(16);
                QFilter filter = new QFilter("costtype", "in", costTypeIds);
                // Excluding the submitted ids stops a rule that is already stored from being
                // compared with its own earlier row when it is saved again.
                filter.and(new QFilter("id", "not in", ids));
                // Only enabled stored rules count, so a disabled rule with a different source does
                // not block the save.
                filter.and(new QFilter("enable", "=", true));
                // The query returns plain rows, so the cost type is read as a long under
                // "costtype" rather than through "costtype.id".
                DynamicObjectCollection rules = QueryServiceHelper.query("cad_bomrulesetting",
                        "costtype,srcbom", new QFilter[]{filter});
                for (DynamicObject rule : rules) {
                    existCostTypeSrcBomMap.computeIfAbsent(rule.getLong("costtype"), key -> new HashSet<>())
                            .add(rule.getString("srcbom"));
                }

                // The second pass checks each submitted rule on its own, so every conflicting rule
                // gets its own error message.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject ruleObj = dataEntity.getDataEntity();
                    Long costType = ruleObj.getLong("costtype.id");
                    String srcBom = ruleObj.getString("srcbom");
                    // existSrcBom stays empty when no stored rule has this cost type or when the
                    // stored rules already disagree; in both cases only the batch check below can
                    // fail the rule.
                    String existSrcBom = "";
                    if (existCostTypeSrcBomMap.containsKey(costType)) {
                        Set<String> srcBoms = existCostTypeSrcBomMap.get(costType);
                        // 判断原有的数据是否存在多种bom来源
                        if (srcBoms.size() > 1) {
                            // An empty cost type gets a message without a name; otherwise the
                            // message embeds the cost type's name.
                            if (CadEmptyUtils.isEmpty(costType)) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("成本类型为空的规则已设置了多种BOM来源，请重新调整后再设置。", "BomRuleSettingOp_1", "macc-cad-opplugin", new Object[0]));
                            } else {
                                addErrorMessage(dataEntity, String.format(
                                        ResManager.loadKDString("成本类型“%1$s”已设置了多种BOM来源，请重新调整后再设置。", "BomRuleSettingOp_2", "macc-cad-opplugin", new Object[0]),
                                        ruleObj.getString("costtype.name")));
                            }
                        } else {
                            // There is exactly one stored source here, and it becomes the
                            // reference value the submitted rule must equal.
                            existSrcBom = srcBoms.toArray(new String[0])[0];
                        }
                    }

                    // The first pass added every submitted rule's cost type, so this lookup always
                    // finds a set.
                    Set<String> curSrcBoms = curCostTypeSrcBomMap.get(costType);
                    // 当前保存的数据中存在多种bom来源
                    if (CadEmptyUtils.isEmpty(existSrcBom) && curSrcBoms.size() > 1) {
                        if (CadEmptyUtils.isEmpty(costType)) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("成本类型为空的规则已设置了多种BOM来源，请重新调整后再设置。", "BomRuleSettingOp_1", "macc-cad-opplugin", new Object[0]));
                        } else {
                            addErrorMessage(dataEntity, String.format(
                                    ResManager.loadKDString("成本类型“%1$s”已设置了多种BOM来源，请重新调整后再设置。", "BomRuleSettingOp_2", "macc-cad-opplugin", new Object[0]),
                                    ruleObj.getString("costtype.name")));
                        }
                    } else if (!CadEmptyUtils.isEmpty(existSrcBom) && !existSrcBom.equals(srcBom)) { // 当前数据中的bom来源和已经存在的不匹配
                        // The message names the stored source. A stored cad_costbom gets the
                        // cost-BOM wording, and any other stored value gets the manufacturing-BOM
                        // wording.
                        if ("cad_costbom".equals(existSrcBom)) {
                            if (CadEmptyUtils.isEmpty(costType)) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("成本类型为空的规则已设置了BOM来源为成本BOM，不能再设置为制造BOM，请重新设置。", "BomRuleSettingOp_3", "macc-cad-opplugin", new Object[0]));
                            } else {
                                addErrorMessage(dataEntity, String.format(
                                        ResManager.loadKDString("成本类型“%1$s”已设置了BOM来源为成本BOM，不能再设置为制造BOM，请重新设置。", "BomRuleSettingOp_7", "macc-cad-opplugin", new Object[0]),
                                        ruleObj.getString("costtype.name")));
                            }
                        } else {
                            if (CadEmptyUtils.isEmpty(costType)) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("成本类型为空的规则已设置了BOM来源为制造BOM，不能再设置为成本BOM，请重新设置。", "BomRuleSettingOp_5", "macc-cad-opplugin", new Object[0]));
                            } else {
                                addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString("成本类型“%1$s”已设置了BOM来源为制造BOM，不能再设置为成本BOM，请重新设置。", "BomRuleSettingOp_6",
                                                        "macc-cad-opplugin", new Object[0]),
                                                ruleObj.getString("costtype.name")));
                            }
                        }
                    }
                }
            }
        });
    }
}
