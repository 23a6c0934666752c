/*
 * Finishes purchase price bills at the end of the save transaction in two passes. The first pass
 * works on the entities being saved. It flags each bill, rounds entry prices, zeroes rates, trims
 * the auxiliary property, stamps the key-column result and writes the bills back. Bills that have
 * no currency, or that have entry rows with no cost element, are collected for the second pass.
 * That pass reloads them, fills the gaps from the cost type and the sub-element to element
 * relation, re-sums the amount and writes them again. Checks before saving are delegated to
 * PurPriceSaveOpValidate.
 */
package kd.macc.cad.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcDimenHelper;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class PurPriceSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The keys added here name the fields the operation loads onto the bills, including the
        // entryentity sub-fields; updateData and PurPriceSaveOpValidate read these fields.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("currency");
        fieldKeys.add("id");
        fieldKeys.add("matversion");//成本物料版本
        fieldKeys.add("auxpty");
        fieldKeys.add("element");//成本要素
        fieldKeys.add("rate");//比率
        fieldKeys.add("istoupdate");
        //成本子要素分录字段
        fieldKeys.add("subelement");
        fieldKeys.add("rate");
        fieldKeys.add("amount");//标准金额
        fieldKeys.add("price");//标准单价
        fieldKeys.add("costtype");//成本类型
        fieldKeys.add("material");//物料
        fieldKeys.add("auxpty");//辅助属性
        fieldKeys.add("configuredcode");//配置编码
        fieldKeys.add("tracknumber");//跟踪号
        fieldKeys.add("project");//项目
        fieldKeys.add("lot");//批号
        fieldKeys.add("wbs");//WBS
        fieldKeys.add("keycol");//关键影响字段
        fieldKeys.add("keycolid");//关键影响字段ID
        fieldKeys.add("pricerule");//价管策略
        fieldKeys.add("effectdate");//生效日期
        fieldKeys.add("expdate");//失效日期
        fieldKeys.add("datasrc");//引入数据源
        fieldKeys.add("entryentity");//成本子要素
        fieldKeys.add("entryentity.element");//成本要素
        fieldKeys.add("entryentity.subelement");//成本子要素
        fieldKeys.add("entryentity.price");//标准单价
        fieldKeys.add("entryentity.rate");//比例
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new PurPriceSaveOpValidate());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e){
        updateData(e);
    }

    private void updateData(EndOperationTransactionArgs e){
        // ids gathers the bills that need the second pass. subElementId gathers, across all bills,
        // the sub-elements of rows whose element is empty, so the relation lookup below runs once
        // for all of them.
        DynamicObject[] datas = e.getDataEntities();
        //待补充数据的单据id
        Set<Object> ids = new HashSet<>();
        //分录的成本要素为空的成本子要素id
        Set<Long> subElementId = new HashSet<>();
        for (DynamicObject data : datas) {
            data.set("istoupdate", Boolean.TRUE);
            //存在没有字段的物料成本价格，更新补充一些数据
            if(data.get("currency") == null){
                ids.add(data.getPkValue());
            }
            //将成本类型的币别的价格精度添加到标准单价(含税)字段精度中
            int priceprecision = data.getInt("costtype.currency.priceprecision");
            DynamicObjectCollection entity = data.getDynamicObjectCollection("entryentity");
                for (DynamicObject en : entity) {
                    if(en.get("element") == null){
                        ids.add(data.getPkValue());
                        subElementId.add(en.getLong("subelement.id"));
                    }
                    // Prices are rounded half-up to the cost type currency's price precision, e.g.
                    // 12.3456 with precision 2 becomes 12.35. Rounding is skipped when
                    // CadEmptyUtils treats the precision as empty, and null prices are left as
                    // they are.
                    if (!CadEmptyUtils.isEmpty(priceprecision) && en.getBigDecimal("price") != null) {
                        en.set("price", en.getBigDecimal("price").setScale(priceprecision, BigDecimal.ROUND_HALF_UP));
                    }
                    //子要素分录的比率在子要素类型不为002时，都置为0
                    if(!"002".equals(en.getString("subelement.type"))){
                        // Only type 002 sub-elements keep a rate; every other row's rate is forced
                        // to zero. The validator also reads the rate only for type 002 rows.
                        en.set("rate", BigDecimal.ZERO);
                    }
                }
            //只保存影响字段
            data.set("auxpty", CalcDimenHelper.getAffectAuxpty(data.get("material"),data.get("auxpty")));
            // The key columns describe the bill's cost dimension. material uses its master id, and
            // auxproperty reads the auxpty already trimmed on the line above, so that trim must
            // come first.
            Map<String,Object> keycolMap = new HashMap<>(16);
            keycolMap.put("material",data.get("material.masterid"));
            keycolMap.put("auxproperty",data.get("auxpty"));
            keycolMap.put("configuredcode",data.get("configuredcode.id"));
            keycolMap.put("tracknumber",data.get("tracknumber.id"));
            keycolMap.put("project",data.get("project.id"));
            keycolMap.put("lot",data.get("lot"));
            keycolMap.put("wbs",data.get("wbs.id"));
            //计算关键字信息
            Keycol calcKey = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true);
            // CalcKeyHelper returns both the key text and its id; the same id goes into keycolid
            // and keycolid_id below.
            data.set("keycol", calcKey.getKeycol());
            //数据库字段，id需要保留
            data.set("keycolid", calcKey.getId());
            //对象关联字段，id为主键字段
            data.set("keycolid_id", calcKey.getId());
        }
        // Persists the first-pass changes before the reload below, so the reloaded copies start
        // from the saved state. When no bill needs completing, the method ends after this write.
        SaveServiceHelper.update(datas);
        if(ids.size() == 0){
            return;
        }
        //成本子要素和成本要素的关系 key成本子要素 value 成本要素id
        Map<Long, Long> mapElement = CommonOp.getElementRelation(subElementId.toArray(new Long[0]));
        // Loads only the fields completed in this pass, and only for the collected bills; rows
        // that already have an element keep it.
        DynamicObject[] updateData = BusinessDataServiceHelper.load("cad_purprices",
                "costtype,matversion,currency,amount," +
                        "entryentity.element,entryentity.subelement,entryentity.price",
                new QFilter[]{new QFilter("id","in",ids.toArray())});
        for (DynamicObject data : updateData) {
            //成本物料版本，当不启用成本物料版本会计政策时，要将成本物料版本设置为0
            if (!CostTypeHelper.isUseMatVersion(data.getLong("costtype.id"))) {
                // The material version is forced to 0 when the bill's cost type does not use
                // material versions; this is done only for bills in the second pass.
                data.set("matversion", Long.valueOf(0));
            }
            //将成本类型的币别的价格精度添加到标准单价(含税)字段精度中
            int priceprecision = data.getInt("costtype.currency.priceprecision");
            //币别和价格
            if(data.get("currency") == null){
                // A missing currency is taken from the cost type's currency id.
                DynamicObject costType = (DynamicObject)data.get("costtype");
                data.set("currency",costType.getLong("currency.id"));
            }
            //更新标准单价的值
            BigDecimal subAmount = BigDecimal.ZERO;
            // The standard amount is rebuilt as the sum of all entry prices, with a null price
            // counting as zero, e.g. prices 10.50, 4.25 and null give 14.75.
            DynamicObjectCollection entity = data.getDynamicObjectCollection("entryentity");
            for (DynamicObject en : entity) {
                if(en.get("element") == null){
                    //按成本子要素对应的成本要素补全
                    en.set("element",mapElement.get(en.get("subelement.id")));
                }
                BigDecimal price = en.getBigDecimal("price") == null ? BigDecimal.ZERO : en.getBigDecimal("price");
                if (!CadEmptyUtils.isEmpty(priceprecision)) {
                    en.set("price", price.setScale(priceprecision, BigDecimal.ROUND_HALF_UP));
                }
                subAmount = subAmount.add(price);
            }
            //标准金额
            data.set("amount",subAmount);
        }

        // A second update, separate from the first, writes the completed bills.
        SaveServiceHelper.update(updateData);
    }

}
