/*
 * Checks and normalizes one resource import row before save, adding an error message for each
 * failed rule instead of stopping at the first. validateSave first rewrites fields: it sets the
 * manual price rule, cuts the effective date to the day start, and zeroes the amount or quantity
 * by calculation basis. It then checks cost type, element pairing, resource unit, auxiliary
 * properties, sequence and operation numbers, and entry sub-elements. When both numbers are well
 * formed, getRouteInfo queries the source route entity and returns an '@'-joined string, which
 * validateSave splits to fill the route fields; checkAuxptyExist serves the auxiliary property
 * check.
 */
package kd.macc.cad.opplugin;

import java.math.BigDecimal;
import java.util.Date;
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
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * @Description: 资源引入保存数据校验
 */
public class ResourceOutSaveOpValidate extends ImportSaveOpValidate {

    /**
     * The row is written to while it is checked, and every check only adds a message and carries
     * on, so one row can collect several errors; the only early exit is the missing-resource
     * return near the end. repeatKeyList is not read here.
     */
    @Override
    protected void validateSave(ExtendedDataEntity dataEntity, List<String> repeatKeyList) {
        DynamicObject entity = dataEntity.getDataEntity();
        // 数据来源为空或为“手工录入”时，价格规则取手工录入
        String dataSrc = entity.getString("datasrc");
        // An empty or manual source forces the manual price rule id; any other source keeps
        // whatever rule the row already carries.
        if (CadEmptyUtils.isEmpty(dataSrc) || "manual".equals(dataSrc)) {
            entity.set("pricerule_id", PriceRuleConstants.OUTRES_MANUALLY_ID);
        }
        // 保存时，对引入生效日期，只精确到天
        Date effectDate = DateUtils.getDayStartTime(entity.getDate("effectdate"));
        entity.set("effectdate", effectDate);

        /** 校验成本类型为核算成本，不允许引入 */
        DynamicObject costType = (DynamicObject)dataEntity.getValue("costtype");
        DynamicObject resource = (DynamicObject)dataEntity.getValue("resource");
        String calcBasis = (String)dataEntity.getValue("calcbasis");
        DynamicObject resourceUnit = (DynamicObject)dataEntity.getValue("resourceunit");
        // A missing unit becomes id 0, which matches none of the unit ids allowed further down, so
        // a row with basis 001, 002 or 003 and no unit fails its unit check.
        long unitId = resourceUnit == null ? 0L:resourceUnit.getLong("id");

        // A row without a cost type gets its own error.
        if(costType == null) {
            this.addErrorMessage(dataEntity,ResManager.loadKDString("\u8bf7\u586b\u5199\u201c\u6210\u672c\u7c7b\u578b\u201d\u3002", "ResourceOutSaveOpValidate_15", "macc-cad-opplugin", new Object[0]));
        } else if(CostTypePtyEnum.CALCULATING.getValue().equals(costType.getString("type"))) {
            this.addErrorMessage(dataEntity,ResManager.loadKDString("\u4e0d\u652f\u6301\u6210\u672c\u7c7b\u578b\u4e3a\u201c\u6838\u7b97\u6210\u672c\u201d\u7684\u5f15\u5165\u3002", "ResourceOutSaveOpValidate_0", "macc-cad-opplugin", new Object[0]));
        }

        // The flag is acted on only at the end, so a row without a resource still goes through
        // every check above the final return.
        boolean noResource = false;
        if(resource == null ){
            noResource = true;
        }

	   // A missing element or sub-element is read as 0 instead of being dereferenced, and those
	   // ids feed the pair check below.
	   long elementId = entity.get("element") == null ? 0L: entity.getLong("element.id");
	   long subElementId = entity.get("subelement")  == null? 0L: entity.getLong("subelement.id");

	   // An error is added when no cad_elementdetail record holds exactly this element and
	   // sub-element pair; a row with an element but no sub-element therefore looks for
	   // sub-element 0.
	   if(!CadEmptyUtils.isEmpty(elementId) && !QueryServiceHelper.exists("cad_elementdetail", new QFilter[]{new QFilter("element","=",elementId ),new QFilter("subelement","=",subElementId )})){
		        this.addErrorMessage(dataEntity,ResManager.loadKDString("\u6210\u672c\u8981\u7d20\u4e0e\u6210\u672c\u5b50\u8981\u7d20\u6ca1\u6709\u5173\u8054\u5173\u7cfb\u3002", "ResourceRateSaveOpValidate_2", "macc-cad-opplugin", new Object[0]));

	   }
	   // 授权资源单价
	   BigDecimal amount = (BigDecimal) dataEntity.getValue("amount");
        // Basis 001 zeroes the header amount here and each entry's attaamt in the entry loop;
        // quantity fields stay as entered.
        if("001".equals(calcBasis)) {
        	   /** 计算依据为资源工时时，资源单位必须为 时/分/秒。
                         *  8-小时
                         *	9-分
                         *	10-秒
        	    * */
        	   	entity.set("amount", BigDecimal.ZERO);
                // Example: unit id 11 under basis 001 fails this test and adds the error, while 8,
                // 9 or 10 pass.
                if(!(unitId == 8L ||  unitId == 9L || unitId ==10 )) {
                       this.addErrorMessage(dataEntity, ResManager.loadKDString("\u8ba1\u7b97\u4f9d\u636e\u4e3a\u8d44\u6e90\u5de5\u65f6\uff0c\u8d44\u6e90\u5355\u4f4d\u5fc5\u987b\u4e3a\u201c\u65f6/\u5206/\u79d2\u201d\uff0c\u8bf7\u4fee\u6539\u3002", "ResourceOutSaveOpValidate_1", "macc-cad-opplugin", new Object[0]));
                  }
        }

        // Bases 002 and 003 work the other way round: the quantity and each entry's attaqty are
        // zeroed, and the unit id must be 11.
        if ("002".equals(calcBasis) || "003".equals(calcBasis)) {
            entity.set("qty",BigDecimal.ZERO);
            if(!(unitId == 11L)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("\u8ba1\u7b97\u4f9d\u636e\u4e3a\u7269\u6599\u6216\u6279\u6b21\uff0c\u8d44\u6e90\u5355\u4f4d\u5fc5\u987b\u4e3a\u201c\u4e2a\u201d\uff0c\u8bf7\u4fee\u6539\u3002", "ResourceOutSaveOpValidate_3", "macc-cad-opplugin", new Object[0]));
            }
        }

        /**
         * 判断物料是否启用辅助属性，辅助属性无值时，给出提示
         */
        DynamicObject mat = entity.getDynamicObject("material");
        //辅助属性
        DynamicObject auxpty = null;
        // The auxiliary property check runs only for rows with a material. isAuxprop turns true
        // only when the material has auxiliary properties enabled and at least one entry is marked
        // as affecting price. Only those entries' ids go into auxptyId.
        if(mat != null){
            //是否启用辅助属性
            Set<Long> auxptyId = new HashSet<>();
            Set<Long> allAuxptyId = new HashSet<>();
            Boolean isUseAuxpty = mat.getBoolean("isuseauxpty");
            Boolean isAuxprop = false;
            if(isUseAuxpty){
                DynamicObjectCollection auxptyEntries = mat.getDynamicObjectCollection("auxptyentry");
                for (DynamicObject auxptyEntry : auxptyEntries) {
                    //是否影响价格
                    if(auxptyEntry.getBoolean("isaffectprice")){
                        auxptyId.add(auxptyEntry.getLong("auxpty.id"));
                        isAuxprop = true;
                    }
                    allAuxptyId.add(auxptyEntry.getLong("auxpty.id"));
                }
            }
            //辅助属性
            auxpty = entity.getDynamicObject("auxpty");
            // With a price-affecting property, the row must carry an auxpty value that contains
            // every such property's flex field; a missing value and a missing field add the same
            // message.
            if(isAuxprop){
                if(auxpty == null){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("\u8f85\u52a9\u5c5e\u6027\u672a\u586b\u5199\u3002", "ResourceOutSaveOpValidate_10", "macc-cad-opplugin", new Object[0]));
                }else{
                    // The value at property index 1 of the auxpty object is cast to String and
                    // used as the text searched for flex fields.
                    Boolean notAuxpty = checkAuxptyExist(auxptyId,(String) auxpty.get(1));
                    if(notAuxpty){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("\u8f85\u52a9\u5c5e\u6027\u672a\u586b\u5199\u3002", "ResourceOutSaveOpValidate_10", "macc-cad-opplugin", new Object[0]));
                    }
                }
            }
        }

        // 工艺路线、序列号、工序号的校验
        String processSeqStr = entity.getString("processseq");
        // The pattern accepts 1 to 4 digits that are not all zeros: "10" and "0010" pass, while
        // "0", "0000" and "12345" fail; the operation number uses the same rule.
        if (!processSeqStr.matches("^(?!0+$)\\d{1,4}$")) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("\u5e8f\u5217\u53f7\u201c%s\u201d\u4e0d\u5408\u6cd5\uff0c\u8bf7\u8f93\u51654\u4f4d\u62164\u4f4d\u4ee5\u5185\u7684\u6b63\u6574\u6570\u3002",
                            "ResourceOutSaveOpValidate_11", "macc-cad-opplugin", new Object[0]), processSeqStr));
        }
        String operationNoStr = entity.getString("operationno");
        if (!operationNoStr.matches("^(?!0+$)\\d{1,4}$")) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("\u5de5\u5e8f\u53f7\u201c%s\u201d\u4e0d\u5408\u6cd5\uff0c\u8bf7\u8f93\u51654\u4f4d\u62164\u4f4d\u4ee5\u5185\u7684\u6b63\u6574\u6570\u3002",
                            "ResourceOutSaveOpValidate_14", "macc-cad-opplugin", new Object[0]), operationNoStr));
        }

        // The route lookup runs only when both numbers pass, so a malformed number adds its own
        // error but never the route-not-found error.
        if (processSeqStr.matches("^(?!0+$)\\d{1,4}$") && operationNoStr.matches("^(?!0+$)\\d{1,4}$")) {
            // 按工艺路线、序列号、工序号获取工序、工序说明、工位及来源工艺路线
            String routeInfo = getRouteInfo(entity.getString("srcroute"),
                    entity.getLong("route.id"),
                    entity.getString("processseq"),
                    entity.getString("operationno"));

            // null covers several cases: no route id or sequence, no matching route entry, or a
            // matched entry with no operation, description or workstation.
            if (routeInfo == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("\u672a\u80fd\u6309\u7167\u5de5\u827a\u8def\u7ebf\u7f16\u7801\u3001\u5e8f\u5217\u53f7\u3001\u5de5\u5e8f\u53f7\u7ef4\u5ea6\u83b7\u53d6\u5230\u5de5\u5e8f\u7f16\u7801\u3001\u5de5\u5e8f\u8bf4\u660e\u3001"
                                        + "\u5de5\u4f4d\u76f8\u5173\u4fe1\u606f\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\u662f\u5426\u6b63\u786e\u3002",
                                "ResourceOutSaveOpValidate_13", "macc-cad-opplugin", new Object[0]));
            } else {
                // The parts are operation, workstation, source id and description, the last kept
                // whole; "1001@0@77@Cut" sets the operation and pdmrouteid but leaves the
                // workstation unchanged.
                String[] split = routeInfo.split("@", 4);
                // Operation and workstation are replaced only for non-empty ids and are loaded as
                // full mpdm_workprocedure and mpdm_workstation objects; the description and
                // pdmrouteid are set unconditionally.
                if (!CadEmptyUtils.isEmpty(Long.parseLong(split[0]))) {
                    entity.set("operation",
                            BusinessDataServiceHelper.loadSingle(Long.parseLong(split[0]),
                                    MetadataServiceHelper.getDataEntityType("mpdm_workprocedure")));
                }
                entity.set("operationdesc", split[3]);
                if (!CadEmptyUtils.isEmpty(Long.parseLong(split[1]))) {
                    entity.set("workstation",
                            BusinessDataServiceHelper.loadSingle(Long.parseLong(split[1]),
                                    MetadataServiceHelper.getDataEntityType("mpdm_workstation")));
                }
                // pdmrouteid 取来源工艺路线的 sourceid
                entity.set("pdmrouteid", Long.parseLong(split[2]));
            }
        }

        // 校验分录成本子要素的属性是否为制造费用
        DynamicObjectCollection entryEntity = entity.getDynamicObjectCollection("entryentity");
        // Each entry is checked and normalized in one pass. A set sub-element whose type is not
        // "003" adds an error naming the entry's seq, and the entry's amount or quantity is zeroed
        // to match the header's basis.
        for(DynamicObject entry:entryEntity){
            if(entry.get("attasubelement") != null) {
                String type = entry.getString("attasubelement.type");
                if (!"003".equals(type)) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("\u5206\u5f55\u7b2c%s\u884c\u6210\u672c\u5b50\u8981\u7d20\u7684\u5c5e\u6027\u4e0d\u662f\u5236\u9020\u8d39\u7528\u3002",
                            "ResourceOutSaveOpValidate_2", "macc-cad-opplugin", new Object[0]), entry.getInt("seq")));
                }
            }
            BigDecimal attaAmt = entry.getBigDecimal("attaamt");
            if("001".equals(calcBasis)){
                entry.set("attaamt",BigDecimal.ZERO);
            }
            if ("002".equals(calcBasis) ||
                    "003".equals(calcBasis)){
                entry.set("attaqty",BigDecimal.ZERO);
            }
        }

        // Rows without a resource stop here, so the required-unit check below applies only to rows
        // that have one.
        if(noResource) { return ;}
         DynamicObject resourceunit = (DynamicObject)dataEntity.getValue("resourceunit");
         String resourceUnitNumber = "";
         if(resourceunit != null){
             resourceUnitNumber = resourceunit.getString("number");
         }
         // A null unit leaves the number as "". Under basis 001 that row has already failed the
         // unit-id check (id 0), so it gets both messages.
         if("001".equals(calcBasis) && "".equals(resourceUnitNumber)){
             this.addErrorMessage(dataEntity,ResManager.loadKDString("\u5f53\u8ba1\u7b97\u4f9d\u636e\u9009\u62e9\u8d44\u6e90\u5de5\u65f6\u60c5\u51b5\u4e0b\uff0c\u8d44\u6e90\u5355\u4f4d\u4e3a\u5fc5\u5f55\u9879\u3002", "ResourceOutSaveOpValidate_9", "macc-cad-opplugin", new Object[0]));
         }
    }

    /***
     * 校验辅助属性值是否包含所给的各辅助属性，有缺失时返回true
     * @param auxptyId 辅助属性id
     * @param flex 辅助属性值
     * @return 是否有缺失
     */
    private Boolean checkAuxptyExist(Set<Long> auxptyId, String flex){
        // Loads the bd_auxproperty records for the given ids and returns true at the first one
        // whose flexfield text is not a substring of flex; the match is a plain substring test,
        // not a parse of flex.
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

    /**
     * @param srcRoute 工艺路线数据来源
     * @param routeId 工艺路线id
     * @param processSeq 序列号
     * @param operationNo 工序号
     * @return 以“@”拼接的工序、工位、来源工艺路线id及工序说明（无说明时为空），未取到时为null
     */
    private String getRouteInfo(String srcRoute, Long routeId, String processSeq, String operationNo) {
        // The query runs only with a route id and a sequence, and otherwise null is returned at
        // the end; operationNo is not checked here because the caller has already validated it.
        if (!CadEmptyUtils.isEmpty(routeId) && !CadEmptyUtils.isEmpty(processSeq)) {
            QFilter filter = new QFilter("id", "=", routeId);
            filter.and(new QFilter("processentry.parent", "=", processSeq));
            filter.and(new QFilter("processentry.operationno", "=", operationNo));
            // Every query result exposes a sourceid column: cad_router rows supply their own
            // sourceid field, while any other source entity has its id aliased as sourceid.
            String selectFields = ",id as sourceid";
            // 来源为cad_router时直接取sourceid
            if("cad_router".equals(srcRoute)) {
                selectFields = ",sourceid";
            }
            // srcRoute is used directly as the entity name, so it must name an entity with a
            // processentry holding parent, operationno, operation, operationdesc and workstation.
            DynamicObject routeObject = QueryServiceHelper.queryOne(srcRoute,
                    "id,processentry.parent parent,processentry.operationno operationno," +
                            "processentry.operation operation,processentry.operationdesc operationdesc," +
                            "processentry.workstation workstation" + selectFields,
                    new QFilter[]{filter});
            if (routeObject == null) {
                return null;
            }
            long operation = routeObject.getLong("operation");
            String operationDesc = routeObject.getString("operationdesc");
            long workStation = routeObject.getLong("workstation");
            long srcrouteId = routeObject.getLong("sourceid");
            // A matched entry with none of operation, description and workstation counts as not
            // found.
            if (CadEmptyUtils.isEmpty(operation) &&
                    CadEmptyUtils.isEmpty(operationDesc) &&
                    CadEmptyUtils.isEmpty(workStation)) {
                return null;
            }
            // The description goes last so that a split with limit 4 keeps any '@' inside it. A
            // null description becomes "": operation 1001, workstation 0, source 77 and no
            // description give "1001@0@77@".
            return operation + "@" + workStation + "@" + srcrouteId + "@" + (operationDesc == null ? "" : operationDesc);
        }
        return null;
    }
}
