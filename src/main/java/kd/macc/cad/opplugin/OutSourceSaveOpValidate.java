/*
 * Validates outsourcing price bills before save by overriding validateSave from
 * ImportSaveOpValidate. Each bill first has its price rule forced to the manual rule and its
 * effect date cut to the start of the day. It then collects errors for a missing price, a
 * calculating cost type, an element/sub-element pair absent from cad_elementdetail, a missing or
 * mismatched price-affecting auxiliary property, and entry rows with a disallowed sub-element type
 * or a repeated sub-element. A missing material ends the checks early.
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
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * @Description 保存校验插件
 *
 */
public class OutSourceSaveOpValidate extends ImportSaveOpValidate {

	@Override
	protected void validateSave(ExtendedDataEntity dataEntity, List<String> repeatKeyList) {
        DynamicObject item = dataEntity.getDataEntity();
        // These writes change the bill being saved, so the stored price rule and effect date are
        // the normalized ones, whatever the user or an import supplied.
        item.set("pricerule", PriceRuleConstants.OUTPRI_MANUALLY_ID);
        item.set("pricerule_id", PriceRuleConstants.OUTPRI_MANUALLY_ID);
        item.set("effectdate", DateUtils.getDayStartTime(item.getDate("effectdate")));

		BigDecimal price = item.getBigDecimal("price");
        if (price == null) {
            addErrorMessage(dataEntity, ResManager.loadKDString("请填写“标准单价”。", "OutSourceSaveOpValidate_9",
                "macc-cad-opplugin", new Object[0]));
        }

        // 校验成本类型
		DynamicObject costType = item.getDynamicObject("costtype");
        if (CostTypePtyEnum.CALCULATING.getValue().equals(costType.getString("type"))) {
            String tips = ResManager.loadKDString("不支持成本类型为“核算成本”的引入。", "OutSourceSaveOpValidate_0",
                    "macc-cad-opplugin");
            addErrorMessage(dataEntity, tips);
        }
        
        DynamicObject mat = item.getDynamicObject("material");
        // Without a material, the element, auxiliary property and entry checks are skipped; the
        // price and cost type errors above are still kept.
        if (mat == null) return;
        // An absent element or sub-element becomes id 0. An element of 0 skips the relation check,
        // while a real element with sub-element 0 is looked up as that pair.
        long element = item.get("element") == null ? 0L : item.getLong("element.id");
        long subElement = item.get("subelement") == null ? 0L : item.getLong("subelement.id");
        if(!CadEmptyUtils.isEmpty(element) && !QueryServiceHelper.exists("cad_elementdetail", 
				new QFilter("element", "=", element).and("subelement", "=", subElement).toArray())){
        	addErrorMessage(dataEntity, ResManager.loadKDString("成本要素与成本子要素没有关联关系。", "ResourceRateSaveOpValidate_2", "macc-cad-opplugin"));
        }
        
        // 控制辅助属性
        Set<Long> auxptyId = new HashSet<>();
        Boolean isAuxprop = false;
        boolean isUseauxpty = mat.getBoolean("isuseauxpty");
        DynamicObject auxpty = item.getDynamicObject("auxpty");
        if(isUseauxpty) {
        	// Only auxiliary property entries flagged as affecting price are collected; if the
        	// material has none, no auxiliary property is demanded.
        	DynamicObjectCollection auxptyEntries = mat.getDynamicObjectCollection("auxptyentry");
        	for(DynamicObject auxptyEntry : auxptyEntries) {
        		if(auxptyEntry.getBoolean("isaffectprice")) {
        			auxptyId.add(auxptyEntry.getLong("auxpty.id"));
        			isAuxprop = true;
        		}
        	}
        	if(isAuxprop) {
        	    if(auxpty == null) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("辅助属性未填写。", "OutSourceSaveOpValidate_5", "macc-cad-opplugin"));
                } else {
                    // The bill's auxiliary property value is read by property index 1 and passed
                    // on as text to checkAuxptyExist.
                    Boolean notAuxpty = this.checkAuxptyExist(auxptyId, (String) auxpty.get(1));
                    if (notAuxpty){
                        addErrorMessage(dataEntity, ResManager.loadKDString("辅助属性未填写。", "OutSourceSaveOpValidate_5", "macc-cad-opplugin"));
                    }
        		}
        	}
        }
        
        // 校验当前单据是否分录重复填写了成本子要素
        int index = 1;
        DynamicObjectCollection entryEntity = item.getDynamicObjectCollection("entryentity");
        Set<Long> innerSubElement = new HashSet<>(16);
        for (DynamicObject entry : entryEntity) {
            long subElementId = entry.getLong("extsubelement.id");
            if(!CadEmptyUtils.isEmpty(subElementId)) {
                String type = entry.getString("extsubelement.type");
                if(!("002").contains(type) && !("003").contains(type) && !("004").contains(type)) {
                    addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("分录第%s行成本子要素的属性不是物料费用、制造费用和资源。", "OutSourceSaveOpValidate_12", "macc-cad-opplugin", new Object[0]),
                            index));
                }
            }
            // 校验当前单据是否分录重复填写了成本要素
            if (innerSubElement.contains(subElementId)){
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行成本要素与成本子要素重复。",
                    "OutSourceSaveOpValidate_10", "macc-cad-opplugin", new Object[0]), index));
            } else {
                innerSubElement.add(subElementId);
            }
            
            index++;
        }
	}
	
	// 校验辅助属性是否存在
	private Boolean checkAuxptyExist(Set<Long> auxptyId, String flex) {
		// Loads the collected bd_auxproperty records and returns true at the first one whose
		// flexfield is not a substring of flex; it returns false when every field is found.
		Boolean isNotExist = false; 
    	DynamicObject[] auxpty =  BusinessDataServiceHelper.load(auxptyId.toArray(), EntityMetadataCache.getDataEntityType("bd_auxproperty"));
    	for(DynamicObject aux : auxpty) {
    		if(!flex.contains(aux.getString("flexfield"))) {
    			isNotExist = true;
    			break;
    		}
    	}
    	
		return isNotExist;
	}
	

}
