/*
 * Save operation for route rule settings, which allows one route source (srcroute) per cost type.
 * onPreparePropertys makes costtype and srcroute load so the validator can read them. The
 * validator registered in onAddValidators works in three steps. It groups the sources chosen in
 * this batch by cost type, then queries enabled rules with those cost types that are not in the
 * batch, then checks each record against both groups. A conflict adds an error that names the cost
 * type, or a separate message when the cost type is empty.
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

public class RouteRuleSettingOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The validator reads these fields, so they are added to the load list here.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("costtype");
        fieldKeys.add("srcroute");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // Keys are cost type ids and values are the sources chosen in this batch; for
                // example, two records of cost type 5, one cad_router and one pdm_route, give 5 →
                // {cad_router, pdm_route}.
                Map<Long,Set<String>> curCostTypeSrcRouteMap = new HashMap<>(16);
                Set<Long> ids = new HashSet<>(10);
                Set<Long> costTypeIds = new HashSet<>(10);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject ruleObj = dataEntity.getDataEntity();
                    Long costType = ruleObj.getLong("costtype.id");
                    costTypeIds.add(costType);
                    ids.add(ruleObj.getLong("id"));
                    curCostTypeSrcRouteMap.computeIfAbsent(costType, p-> new HashSet<>()).add(ruleObj.getString("srcroute"));
                }
                Map<Long,Set<String>> existCostTypeSrcRouteMap = new HashMap<>(16);
                // Only enabled rules with a batch cost type are loaded. Batch ids are left out so
                // that a record being saved again is not compared with its own stored copy.
                QFilter filter = new QFilter("costtype", "in", costTypeIds);
                filter.and(new QFilter("id", "not in", ids));
                filter.and(new QFilter("enable", "=", true));
                // The query returns plain rows, so costtype comes back as the id column and is
                // read directly with getLong.
                DynamicObjectCollection rules = QueryServiceHelper.query("cad_routerulesetting", "costtype,srcroute", new QFilter[]{filter});
                for (DynamicObject rule : rules) {
                    existCostTypeSrcRouteMap.computeIfAbsent(rule.getLong("costtype"), p-> new HashSet<>()).add(rule.getString("srcroute"));
                }
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject ruleObj = dataEntity.getDataEntity();
                    Long costType = ruleObj.getLong("costtype.id");
                    String srcRoute = ruleObj.getString("srcroute");
                    String existSrcRoute = "";
                    if(existCostTypeSrcRouteMap.containsKey(costType)){
                        Set<String> srcRoutes = existCostTypeSrcRouteMap.get(costType);
                        // Stored rules that already hold more than one source for this cost type
                        // are a conflict on their own, so the error is added without comparing
                        // this record's source.
                        if(srcRoutes.size() > 1){
                            //成本类型为空的规则已设置了多种工艺路线来源，请重新调整后再设置。
                            if(CadEmptyUtils.isEmpty(costType)) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("成本类型为空的规则已设置了多种工艺路线来源，请重新调整后再设置。","RouteRuleSettingOp_1", "macc-cad-opplugin", new Object[0]));
                            } else{
                                //成本类型“%1$s”已设置了多种工艺路线来源，请重新调整后再设置。
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("成本类型“%1$s”已设置了多种工艺路线来源，请重新调整后再设置。", "RouteRuleSettingOp_7", "macc-cad-opplugin", new Object[0]),
                                        ruleObj.getString("costtype.name")));
                            }
                        } else{
                            // A single stored source becomes the value that each batch record of
                            // this cost type must match.
                            existSrcRoute = srcRoutes.toArray(new String[0])[0];
                        }
                    }
                    Set<String> curSrcRoutes = curCostTypeSrcRouteMap.get(costType);
                    // When there is no single stored source (none, or several already reported
                    // above), a batch that picks two or more sources for one cost type fails on
                    // every record of that cost type.
                    if(CadEmptyUtils.isEmpty(existSrcRoute) && curSrcRoutes.size() > 1){
                        if(CadEmptyUtils.isEmpty(costType)) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("成本类型为空的规则已设置了多种工艺路线来源，请重新调整后再设置。","RouteRuleSettingOp_1", "macc-cad-opplugin", new Object[0]));
                        } else{
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("成本类型“%1$s”已设置了多种工艺路线来源，请重新调整后再设置。", "RouteRuleSettingOp_7", "macc-cad-opplugin", new Object[0]),
                                        ruleObj.getString("costtype.name")));
                            }
                    } else{
                        // This record's source is turned into a localized label for the messages;
                        // any value other than cad_router or pdm_route is labeled as formula.
                        String currSrcRouteType = "";
                        if("cad_router".equals(srcRoute)){
                            currSrcRouteType = ResManager.loadKDString("成本工艺路线","RouteRuleSettingOp_10", "macc-cad-opplugin", new Object[0]);
                        } else if("pdm_route".equals(srcRoute)){
                            currSrcRouteType = ResManager.loadKDString("制造工艺路线","RouteRuleSettingOp_11", "macc-cad-opplugin", new Object[0]);
                        } else{
                            currSrcRouteType = ResManager.loadKDString("配方","RouteRuleSettingOp_12", "macc-cad-opplugin", new Object[0]);
                        }
                        // A record passes when there is no stored source to match, or when its
                        // source equals the stored one.
                        if(CadEmptyUtils.isEmpty(existSrcRoute) || existSrcRoute.equals(srcRoute)) {
                            continue;
                        }
                        // The message follows the stored source. Each branch uses the
                        // empty-cost-type wording when CadEmptyUtils.isEmpty holds for the id, and
                        // otherwise names the cost type.
                        if("cad_router".equals(existSrcRoute)){
                            //成本类型为空的规则已设置了工艺路线来源为成本工艺路线，不能再设置为%1$s，请重新设置。
                            if(CadEmptyUtils.isEmpty(costType)) {
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("成本类型为空的规则已设置了工艺路线来源为成本工艺路线，不能再设置为%1$s，请重新设置。","RouteRuleSettingOp_3", "macc-cad-opplugin", new Object[0]),
                                        currSrcRouteType));
                            } else{
                                //成本类型“%1$s”已设置了工艺路线来源为成本工艺路线，不能再设置为%2$s，请重新设置。
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("成本类型“%1$s”已设置了工艺路线来源为成本工艺路线，不能再设置为%2$s，请重新设置。", "RouteRuleSettingOp_4", "macc-cad-opplugin", new Object[0]),
                                        ruleObj.getString("costtype.name"), currSrcRouteType));
                            }
                        } else if("pdm_route".equals(existSrcRoute)){
                            //成本类型为空的规则已设置了工艺路线来源为制造工艺路线，不能再设置为%1$s，请重新设置。
                            if(CadEmptyUtils.isEmpty(costType)) {
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("成本类型为空的规则已设置了工艺路线来源为制造工艺路线，不能再设置为%1$s，请重新设置。","RouteRuleSettingOp_5", "macc-cad-opplugin", new Object[0]),
                                        currSrcRouteType));
                            } else{
                                //成本类型“%1$s”已设置了工艺路线来源为制造工艺路线，不能再设置为%2$s，请重新设置。
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("成本类型“%1$s”已设置了工艺路线来源为制造工艺路线，不能再设置为%2$s，请重新设置。", "RouteRuleSettingOp_6", "macc-cad-opplugin", new Object[0]),
                                        ruleObj.getString("costtype.name"), currSrcRouteType));
                            }
                        } else{
                            //成本类型为空的规则已设置了工艺路线来源为配方，不能再设置为%1$s，请重新设置。
                            if(CadEmptyUtils.isEmpty(costType)) {
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("成本类型为空的规则已设置了工艺路线来源为配方，不能再设置为%1$s，请重新设置。","RouteRuleSettingOp_8", "macc-cad-opplugin", new Object[0]),
                                        currSrcRouteType));
                            } else{
                                //成本类型“%1$s”已设置了工艺路线来源为配方，不能再设置为%2$s，请重新设置。
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("成本类型“%1$s”已设置了工艺路线来源为配方，不能再设置为%2$s，请重新设置。", "RouteRuleSettingOp_9", "macc-cad-opplugin", new Object[0]),
                                        ruleObj.getString("costtype.name"), currSrcRouteType));
                            }
                        }
                    }
                }
            }
        });
    }
}
