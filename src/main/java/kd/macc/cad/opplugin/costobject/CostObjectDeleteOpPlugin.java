/*
 * Guards and carries out deletion of cost objects, with extra handling for main-product objects:
 * those with producttype "C", the BIZTYPE_RO business type and a product group. In
 * beforeExecuteOperationTransaction, the cost objects that name these as mainproobj are looked up,
 * and any main object that getByCoRelatedNotDelMainCostObjectIds reports as blocked is dropped
 * from the valid list with an error. In beginOperationTransaction, those linked objects are
 * unaudited and deleted, and cad_productintogroup rows for their production bills may be removed.
 * Both methods test the same three fields, so onPreparePropertys must keep them loaded.
 */
package kd.macc.cad.opplugin.costobject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostObjectDeleteOpPlugin extends AbstractOperationServicePlugIn {
	//需要预置一些属性
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    	 // Fields added here are loaded onto each data entity; biztype, producttype, productgroup,
    	 // probill and org are read by the methods below, so dropping one would leave its reads
    	 // empty.
    	 List<String> fieldKeys = e.getFieldKeys();
    	 // 以下为校验元数据属性
         fieldKeys.add("biztype");
         fieldKeys.add("productgroup");
         fieldKeys.add("producttype");
         fieldKeys.add("mainproobj");
         fieldKeys.add("probill");
         fieldKeys.add("org");
         
    }
    
    public void onAddValidators(AddValidatorsEventArgs e)
    {
    	// CostObjectDeleteOpValidator runs during validation, so its results decide which entities
    	// appear in getValidExtDataEntities below.
    	e.addValidator(new CostObjectDeleteOpValidator());
    	
    }
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    	super.beginOperationTransaction(e);
    	
    	  DynamicObject[] dataEntities = e.getDataEntities();
          List<Long> costObjIds = new ArrayList<>(10);
          List<Long> probillIds = new ArrayList<>(10);
          Set<Long> orgIds = new HashSet<>(10);
          for(DynamicObject dyn  : dataEntities)
          {
          	String producttype = dyn.getString("producttype");
          	String biztype = dyn.getString("biztype");
          	// The orgs of all entities are collected for the filter below.
          	orgIds.add(dyn.getLong("org.id"));
          	DynamicObject productgroupDyn = dyn.getDynamicObject("productgroup");
          	// Same test as in beforeExecuteOperationTransaction; keep the two in step, or main
          	// objects could lose their linked objects without first being checked for blockers.
          	if("C".equals(producttype)&&CostObjectEnum.BIZTYPE_RO.getValue().equals(biztype) && productgroupDyn != null)
          	{
          		costObjIds.add(dyn.getLong("id"));
          		// probill is read as a long id; the list may hold repeats when several main
          		// objects share a bill, and the in filters below accept that.
          		probillIds.add(dyn.getLong("probill"));
          	}
          }
          
          if(!costObjIds.isEmpty())
          {
        	  // Finds every cost object that points at one of these main objects; e.g. main ids
        	  // [5, 6] pick up linked objects 11, 12 and 13 if each has mainproobj 5 or 6.
        	  QFilter filter = new QFilter("mainproobj", "in", costObjIds);
        	  DataSet resultDs = QueryServiceHelper.queryDataSet("costobject", "cad_costobject", "id", filter.toArray(), null);
        	  List<Long> fids = new ArrayList<>(10);
        	  for(Row row : resultDs)
        	  {
        		  fids.add(row.getLong("id"));
        	  }
        	  // Closing the DataSet releases the query once the ids have been copied out.
        	  resultDs.close();
        	  
        	  // The linked objects are unaudited first and then deleted, both with the same id
        	  // list, so the delete runs on records that have just been unaudited.
        	  OperationServiceHelper.executeOperate("unaudit", "cad_costobject", fids.toArray(), OperateOption.create());
        	  OperationServiceHelper.executeOperate("delete", "cad_costobject", fids.toArray(), OperateOption.create());
        	  
        	  
        	  // This runs after the related deletes above but before the main objects themselves are
        	  // deleted, so they are left out. The product-into-group rows are removed only when no
        	  // other cost object for these production bills is left in the orgs.
        	  QFilter qf = new QFilter("probill", "in", probillIds);
        	  qf.and("org","in",orgIds);
        	  qf.and("id","not in",costObjIds);
        	  boolean exists = QueryServiceHelper.exists("cad_costobject", new QFilter[] { qf });
        	  
        	  if(!exists)
        	  {
        		  // This delete filter uses only probill and not org, so once the check above
        		  // passes, all product-into-group rows for these bills are removed.
        		  QFilter [] filters ={new QFilter("probill", "in", probillIds)};
        		  DeleteServiceHelper.delete("cad_productintogroup", filters);
        	  }
        	  
          }
          
          
    	
    }
    
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e)
    {
    	super.beforeExecuteOperationTransaction(e);
    	// These are the entities that passed validation; the list is rebuilt at the end so that
    	// only permitted entities go on to the transaction.
    	List<ExtendedDataEntity>  datas = e.getValidExtDataEntities();
    	 List<ExtendedDataEntity> successList=new ArrayList<>(datas.size());
    	List<ExtendedDataEntity>  mainCostObjs= new ArrayList<>(10);
    	List<Long> costObjIds = new ArrayList<>(10);
    	for(ExtendedDataEntity  data : datas)
    	{
    		DynamicObject dyn = data.getDataEntity();
    		String producttype = dyn.getString("producttype");
    		String biztype = dyn.getString("biztype");
    		DynamicObject productgroupDyn = dyn.getDynamicObject("productgroup");
    		if("C".equals(producttype)&&CostObjectEnum.BIZTYPE_RO.getValue().equals(biztype) && productgroupDyn != null)
    		{
    			mainCostObjs.add(data);
    			costObjIds.add(dyn.getLong("id"));
    		} else {

				// Entities that are not main-product objects pass through without the blocker
				// check.
				successList.add(data);
    		}
    	}
    	
    		if(!costObjIds.isEmpty())
            {
          	  QFilter filter = new QFilter("mainproobj", "in", costObjIds);
          	  DataSet resultDs = QueryServiceHelper.queryDataSet("costobject", "cad_costobject", "id", filter.toArray(), null);
          	  List<Long> fids = new ArrayList<>(10);
          	  for(Row row : resultDs)
          	  {
          		  fids.add(row.getLong("id"));
          	  }
          	  resultDs.close();
          	  //找出因联副产品不可删除而不能删除的主产品成本核算对象
          	  Set<Long> byCoRelatedNotDelMainCostObjectIds = getByCoRelatedNotDelMainCostObjectIds(fids);
          	  for(ExtendedDataEntity data : mainCostObjs)
          	  {
          		  DynamicObject dyn = data.getDataEntity() ;
          		  Long id = dyn.getLong("id");
          		  // A main object is blocked when any of its linked objects reports it; e.g. a
          		  // blocked set {5} with main ids 5 and 6 gives an error for 5 and keeps 6.
          		  if(byCoRelatedNotDelMainCostObjectIds.contains(id))
          		  {
          			  OperateErrorInfo errInfo = new OperateErrorInfo(); 
          			  errInfo.setPkValue(id);
          			  errInfo.setLevel(ErrorLevel.Error); 
          			  // billno fills the %s placeholder of the localized message.
          			  errInfo.setMessage(String.format(ResManager.loadKDString("删除失败，成本核算对象“%s”关联的联副产品被其他单据引用，无法删除。", "CostObjectDeleteOpPlugin_1", "macc-cad-opplugin", new Object[0]), dyn.getString("billno"))); 
          			  getOperationResult().addErrorInfo(errInfo); 
          		  } else {
          			successList.add(data);
          		  }
          		  
          	  }
            }
    		// The contents are replaced in place, so later steps see the narrowed list: blocked
    		// main objects are gone, and the rest follow the non-main entities in order.
    		e.getValidExtDataEntities().clear();
        	e.getValidExtDataEntities().addAll(successList);
    	
    	
    	
    }

	/**
	 * Returns the ids that block deletion. Rows with bizstatus "A" are checked through
	 * CostObjectHelper, and for each returned id that is among the queried rows, its mainproobj is
	 * added. Rows with any other bizstatus add their mainproobj too. Empty input returns an empty set.
	 */
	private Set<Long> getByCoRelatedNotDelMainCostObjectIds(List<Long> costObjectIds) {
		Set<Long> notDelMainCostObjectIds = new HashSet<>(10);
		if (CadEmptyUtils.isEmpty(costObjectIds)) {
			return notDelMainCostObjectIds;
		}
		// One query loads id, mainproobj and bizstatus for every linked object in the batch.
		DataSet resultDs = QueryServiceHelper.queryDataSet("costobject", "cad_costobject",
				"id,mainproobj,bizstatus", new QFilter[] { new QFilter("id", "in", costObjectIds) }, null);
		Set<Long> noSettledIds = new HashSet<>(10);
		Map<Long, Long> byCoCostObjectMap = new HashMap<>(16);
		while (resultDs.hasNext()) {
			Row row = resultDs.next();
			Long id = row.getLong("id");
			String bizstatus = row.getString("bizstatus");
			// E.g. linked 11 (status "A", main 5) and 12 (status "B", main 6): 12 adds 6 at once,
			// and 5 is added later only if the helper returns 11.
			if ("A".equals(bizstatus)) {
				noSettledIds.add(id);
			} else {
				notDelMainCostObjectIds.add(row.getLong("mainproobj"));
			}
			// Every row is mapped, whatever its status, so ids returned by the helper can be
			// traced back to their main object.
			byCoCostObjectMap.put(id, row.getLong("mainproobj"));
		}
		resultDs.close();

		Set<Long> relatedCostObjectIds = CostObjectHelper.getRelatedCostObjectIds(noSettledIds);
		for (Long relatedCostObjectId : relatedCostObjectIds) {
			// containsKey skips related ids outside this batch, so no null main id enters the
			// result.
			if (byCoCostObjectMap.containsKey(relatedCostObjectId)) {
				notDelMainCostObjectIds.add(byCoCostObjectMap.get(relatedCostObjectId));
			}
		}
		return notDelMainCostObjectIds;
    }

}
