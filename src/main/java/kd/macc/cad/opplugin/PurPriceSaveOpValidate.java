/*
 * Checks a purchase price bill on save and keeps checking after a rule fails, adding a message for
 * each failure. Before the checks it normalises the bill: bills that were not imported get the
 * manual price rule, and the effect date is moved to the start of its day. It then checks the bill
 * number, the cost type and the auxiliary property against the material's price-affecting
 * properties. After that it checks the standard amount and, for each entry row, the element link,
 * duplicate pairs and the rate-derived price. A bill with no material skips every check after the
 * cost type.
 */
package kd.macc.cad.opplugin;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

public class PurPriceSaveOpValidate extends ImportSaveOpValidate {

    /**
     * Sub-element type whose prices are summed as the material base.
     */
    private static final String MATTYPE = "001";

    /**
     * Sub-element type whose price can be derived from that base times the row's rate.
     */
    private static final String MATCOST = "002";

    /**
     * 保存时对数据做校验
     */
    @Override
    protected void validateSave(ExtendedDataEntity dataEntity, List<String> repeatKeyList){
        DynamicObject item = dataEntity.getDataEntity();

        String dataSrc = item.getString("datasrc");
        // An empty or manual data source marks a hand-entered bill, so both the reference and its
        // _id column get the manual price rule; imported bills keep their own rule.
        if(CadEmptyUtils.isEmpty(dataSrc) || "manual".equals(dataSrc)){
            //不是引入的单据，都置为手动录入生效价格策略
            item.set("pricerule",PriceRuleConstants.PUR_MANUALLY_ID);
            item.set("pricerule_id",PriceRuleConstants.PUR_MANUALLY_ID);
        }
        item.set("effectdate",DateUtils.getDayStartTime(item.getDate("effectdate")));
        // Excludes the bill itself, so re-saving an existing bill does not flag its own number as
        // a duplicate.
        QFilter qfId = new QFilter("id", "!=", item.getPkValue());
        String billNo = item.getString("billno");
        if(StringUtils.isEmpty(billNo)){
            addMessage(dataEntity,
                    ResManager.loadKDString("请填写“单据编号”。", "PurPriceSaveOpValidate_0",
                            "macc-cad-opplugin", new Object[0]));
        }
        QFilter qfBillNo = new QFilter("billno", "=", billNo);
        if (QueryServiceHelper.exists("cad_purprices", new QFilter[]{qfId, qfBillNo})) {
            addMessage(dataEntity,
                    String.format(ResManager.loadKDString("已存在单据编号%s。",
                            "PurPriceSaveOpValidate_26",
                            "macc-cad-opplugin",
                            new Object[0]), item.getString("billno")));
        }
        //校验成本类型
        DynamicObject costType = item.getDynamicObject("costtype");
        // The cost type is read without a null check and must be filled; a cost type of the
        // calculating kind is rejected.
        if (CostTypePtyEnum.CALCULATING.getValue().equals(costType.getString("type"))) {
            //错误提示语：不支持成本类型为“核算成本”的引入。
            String tips = ResManager.loadKDString("不支持成本类型为“核算成本”的引入。", "PurPriceSaveOpValidate_2", "macc-cad-opplugin", new Object[0]);
            addErrorMessage(dataEntity, tips);
        }

        //校验辅助属性类型
        DynamicObject mat = item.getDynamicObject("material");
        // Without a material there is nothing to compare the auxiliary property against. This
        // return also skips the amount and entry checks below.
        if(mat == null){
            return;
        }
        Set<Long> auxptyId = new HashSet<>();
        // Collects the ids of the material's auxiliary properties marked as affecting price.
        // isAuxprop is true only when at least one such property exists, and only then is auxpty
        // checked.
        Boolean isUseAuxpty = mat.getBoolean("isuseauxpty");
        Boolean isAuxprop = false;
        if(isUseAuxpty){
            DynamicObjectCollection auxptyEntries = mat.getDynamicObjectCollection("auxptyentry");
            for(DynamicObject auxptyEntry:auxptyEntries){
                if(auxptyEntry.getBoolean("isaffectprice")){
                    auxptyId.add(auxptyEntry.getLong("auxpty.id"));
                    isAuxprop = true;//辅助属性是否影响价格
                }
            }
        }
        DynamicObject auxpty = item.getDynamicObject("auxpty");
        if(isAuxprop){
            if(auxpty == null){
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("辅助属性未填写。", "PurPriceSaveOpValidate_7",
                                "macc-cad-opplugin", new Object[0]));
            }else{
                //判断辅助属性值是否存在
                Boolean notAuxpty = checkAuxptyExist(auxptyId, (String)auxpty.get(1));
                // The value at index 1 of auxpty is passed as the flex text. The same message as
                // an empty auxpty is used when any price-affecting property is missing from it.
                if(notAuxpty){
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("辅助属性未填写。", "PurPriceSaveOpValidate_7",
                                    "macc-cad-opplugin", new Object[0]));
                }
            }
        }
        //整数部分最多13位
        String amountStr = item.getString("amount");
        // The integer part is the text before the first dot, and more than 13 characters fails.
        // For example, 12345678901234.50 has 14 and is rejected, while 1234567890123.50 passes.
        String[] amountInfos = amountStr.split("\\.");
        if(amountInfos.length > 0 && amountInfos[0].length() > 13){
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("“标准金额”已超过可存储的数据范围，请调整费率。", "PurPriceSaveOpValidate_10",
                            "macc-cad-opplugin", new Object[0]));
        }

        BigDecimal amount = item.getBigDecimal("amount");
        //不能小于0
        if(amount != null && amount.compareTo(BigDecimal.ZERO) < 0){
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("“标准金额”不能小于0，请调整成本子要素的标准单价。", "PurPriceSaveOpValidate_25",
                            "macc-cad-opplugin", new Object[0]));
        }
        //校验成本要素子分录至少录入1行数据；
        DynamicObjectCollection entry = item.getDynamicObjectCollection("entryentity");
        // An empty entry list is reported here, and the row loops below then add nothing.
        if(entry.size() == 0){
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("物料对应成本子要素信息的分录为空，请完善该分录的数据后再试。", "PurPriceSaveOpValidate_11",
                            "macc-cad-opplugin", new Object[0]));
        }
        //计算物料类型的标准单价总和
        BigDecimal sum = BigDecimal.ZERO;
        // sum is the base for the rate check below: the total price of type 001 rows, skipping
        // null prices, e.g. prices 120 and 80 give 200.
        for (DynamicObject en : entry) {
            //只有物料类型的值会计入汇总
            if(MATTYPE.equals(en.getString("subelement.type")) && en.getBigDecimal("price") != null) {
                sum = sum.add(en.getBigDecimal("price"));
            }
        }
        //校验分录相关数据是否合法
        int index = 1;
        //分录中相同的成本要素、成本子要素校验
        Set<String> innerSubElement = new HashSet<>(10);
        // index numbers rows from 1 for messages. It is incremented before the type 002 check, so
        // that check reports index - 1 for the current row.
        for (DynamicObject en : entry) {
            //校验成本要素与成本子要素是否有对应关系
            long element = en.get("element") == null ? 0L :  en.getLong("element.id");
            long subElement = en.get("subelement") == null ? 0L :  en.getLong("subelement.id");

            // Fails only when an element is set and cad_elementdetail has no row linking it to
            // this sub-element.
            if(!(CadEmptyUtils.isEmpty(element) ||
                    QueryServiceHelper.exists("cad_elementdetail",
                            new QFilter[]{new QFilter("element", "=", element), new QFilter("subelement", "=", subElement)}))){
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("分录第%s行成本要素与成本子要素没有关联关系。", "PurPriceSaveOpValidate_17",
                                "macc-cad-opplugin", new Object[0]), index));
            }
            //校验相同分录间是否有相同的成本子要素与成本要素
            if(innerSubElement.contains(element + "@" + subElement)){
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("分录第%s行成本要素与成本子要素重复。", "PurPriceSaveOpValidate_15",
                                "macc-cad-opplugin", new Object[0]), index));
            } else {
                innerSubElement.add(element + "@" + subElement);
            }
            //子要素类型为002且勾选了supmaterielcount时，校验标准单价是否等于物料子要素汇总*比率
            index++;
            // Only type 002 rows go on to the rate check.
            if(!MATCOST.equals(en.getString("subelement.type"))) {
                continue;
            }
            BigDecimal price = en.getBigDecimal("price") == null ? BigDecimal.ZERO : en.getBigDecimal("price");
            //将成本类型的币别的价格精度添加到标准单价(含税)字段精度中
            int priceprecision = costType.getInt("currency.priceprecision");
            //物料总和 * 费率
            BigDecimal priceCalc = sum.multiply(en.getBigDecimal("rate").divide(new BigDecimal(100), 10,
                    BigDecimal.ROUND_HALF_UP)).setScale(priceprecision, BigDecimal.ROUND_HALF_UP);
            //校验精度
            priceCalc = priceCalc.setScale(price.scale(),BigDecimal.ROUND_HALF_UP);
            // The expected price is sum times rate/100. rate/100 is kept to 10 decimals, and the
            // result is rounded to the currency price precision and then to the entered price's
            // scale. For example, sum 200, rate 15 and price 30.00 give 30.00 and pass. A mismatch
            // is reported only when the sub-element has supmaterielcount set.
            if(en.getBoolean("subelement.supmaterielcount") && price.compareTo(priceCalc) != 0){
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("分录第%s行不等于物料子要素*比率。", "PurPriceSaveOpValidate_16",
                                "macc-cad-opplugin", new Object[0]), index - 1));
            }
        }

    }



    /**
     * 校验辅助属性是否存在
     */
    private Boolean checkAuxptyExist(Set<Long> auxptyId, String flex){
        // Loads the given auxiliary properties and returns true as soon as one flexfield text is
        // not contained in flex; otherwise it returns false.
        Boolean isNotExist = false;
        DynamicObject[] auxpty = BusinessDataServiceHelper.load(auxptyId.toArray(), EntityMetadataCache.getDataEntityType("bd_auxproperty"));
        for (DynamicObject aux : auxpty) {
            if(!flex.contains(aux.getString("flexfield"))){
                isNotExist = true;
                break;
            }
        }
        return isNotExist;
    }
}
