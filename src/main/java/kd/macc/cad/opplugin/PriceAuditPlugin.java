/*
 * Audit logic shared by four price bill types, told apart by the bill entity name. cad_purprices
 * and cad_outsourceprice key on material and tracking dimensions, cad_resourcerate on work center
 * and resource, and cad_resourceout on resource, route, process sequence and operation number. The
 * validator rejects a bill whose dimensions repeat within the same audit batch, or that match an
 * already audited bill with the same effect and expiry dates. After the transaction, audited bills
 * with the same dimensions that still hold the default expiry date are closed off at the new
 * bill's effect date and saved together.
 */
package kd.macc.cad.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.DateUtils;

/**  
 * <p>Title: PriceAuditPlugin</p>  
 * <p>Description: 外购入库，委外成本，资源费率表，资源外协价的审核插件</p>  
 */
public class PriceAuditPlugin extends AbstractOperationServicePlugIn{
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("costtype");
		fieldKeys.add("pricerule");
		fieldKeys.add("effectdate");
		fieldKeys.add("expdate");
		fieldKeys.add("billstatus");
		// The fields loaded per type must cover those that the validator and
		// endOperationTransaction read for that type.
		String entityName = this.billEntityType.getName();
		if("cad_purprices".equals(entityName)|| "cad_outsourceprice".equals(entityName)) {
			// 外购入库
			fieldKeys.add("auxpty");
			fieldKeys.add("configuredcode");
			fieldKeys.add("tracknumber");
			fieldKeys.add("project");
			fieldKeys.add("lot");
			fieldKeys.add("material");
			fieldKeys.add("wbs");
		}
		if("cad_resourcerate".equals(entityName))
		{
			fieldKeys.add("workcenter");
			fieldKeys.add("resource");
		}
		if("cad_resourceout".equals(entityName))
		{	
			fieldKeys.add("material");
			fieldKeys.add("resource"); 
			fieldKeys.add("auxpty");
			fieldKeys.add("route");
			fieldKeys.add("processseq");
			fieldKeys.add("operationno");
			fieldKeys.add("manuorg");
		}
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		AbstractValidator abstractValidator = new AbstractValidator() {
			// Captured when the validator is created, so the checks below branch on the same bill
			// type as the rest of the plugin.
			String entityName = billEntityType.getName();
			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntities = this.dataEntities;
				if(dataEntities == null)
					return;
				// Only the audit operation is checked; any other operation key this plugin runs
				// under passes without messages.
				if("audit".equals(getOperateKey())) {
					String key;
					List<String> keys = new ArrayList<>(dataEntities.length);
					for(ExtendedDataEntity dataEntity : dataEntities) {
						DynamicObject dynamicObject = dataEntity.getDataEntity();
						List<QFilter> filters = new ArrayList<>(10);
						filters.add(new QFilter("costtype","=",dynamicObject.getLong("costtype.id")));
						filters.add(new QFilter("pricerule","=",dynamicObject.getLong("pricerule.id")));
						filters.add(new QFilter("billstatus","=","C"));
						QFilter effFilter = new QFilter("effectdate","=",dynamicObject.getDate("effectdate"));
						QFilter expFilter = new QFilter("expdate","=",dynamicObject.getDate("expdate"));
						filters.add(effFilter);
						filters.add(expFilter);
						// The batch key joins the cost type and price rule ids with '@' and then
						// adds the type's dimensions, e.g. 10@20@…. It leaves out the dates, so
						// two bills in one batch with the same dimensions but different date
						// ranges still conflict here, unlike in the database query.
						key = dynamicObject.getString("costtype.id") + "@" + dynamicObject.getString("pricerule.id");
						// 校验不同维度的组合不允许同时审核
						if("cad_purprices".equals(entityName) || "cad_outsourceprice".equals(entityName)) {
							// 外购入库,委外成本
							filters.add(new QFilter("material","=",dynamicObject.getLong("material.id")));
							filters.add(new QFilter("auxpty","=",dynamicObject.getLong("auxpty.id")));
							filters.add(new QFilter("configuredcode","=",dynamicObject.getLong("configuredcode.id")));
							filters.add(new QFilter("tracknumber","=",dynamicObject.getLong("tracknumber.id")));
							filters.add(new QFilter("project","=",dynamicObject.getLong("project.id")));
							filters.add(new QFilter("lot","=",dynamicObject.getString("lot")));
							filters.add(new QFilter("wbs","=",dynamicObject.getLong("wbs.id")));
							key += ("@" + dynamicObject.getString("material.id")
									   + "@" + dynamicObject.getString("auxpty.id")
									   + "@" + dynamicObject.getString("configuredcode.id")
									   + "@" + dynamicObject.getLong("tracknumber.id")
									   + "@" + dynamicObject.getString("project.id")
									   + "@" + dynamicObject.getString("lot")
									   + "@" + dynamicObject.getString("wbs.id")
									   );
						}
						if("cad_resourcerate".equals(entityName))
						{
							filters.add(new QFilter("workcenter","=",dynamicObject.getLong("workcenter.id")));
							filters.add(new QFilter("resource","=",dynamicObject.getLong("resource.id")));
							key += ("@" + dynamicObject.getString("workcenter.id")
									   + "@" + dynamicObject.getString("resource.id"));
						}
						if("cad_resourceout".equals(entityName))
						{
							filters.add(new QFilter("resource","=",dynamicObject.getLong("resource.id")));
							filters.add(new QFilter("route","=",dynamicObject.getLong("route.id")));
							filters.add(new QFilter("processseq","=",dynamicObject.getString("processseq")));
							filters.add(new QFilter("operationno","=",dynamicObject.getString("operationno")));
							key += ("@" + dynamicObject.getString("resource.id")
									   + "@" + dynamicObject.getLong("route.id")
									   + "@" + dynamicObject.getString("processseq")
									   + "@" + dynamicObject.getString("operationno"));
						}
						// The first bill with a given key is checked against the database; each
						// later bill with that key gets the batch error instead, with no query.
						if(keys.contains(key)) {
							this.addErrorMessage(dataEntity, ResManager.loadKDString("相同维度的组合不允许同时审核。","PriceAuditPlugin_0", "macc-cad-opplugin", new Object[0]));
						}else {
							// Only an audited row with the same dimensions and the same effect and
							// expiry dates blocks the audit; a later price supersedes the old one.
							boolean exists = QueryServiceHelper.exists(entityName, filters.toArray(new QFilter[0]));
							if(exists) {
								this.addErrorMessage(dataEntity, ResManager.loadKDString("当前维度组合已经存在已审核的价目表，不允许重复审核。","PriceAuditPlugin_1", "macc-cad-opplugin", new Object[0]));
							}
						}
						// Added after either branch, so every later bill in the batch sees the
						// key.
						keys.add(key);
					}
				}
			}
		};
		e.getValidators().add(abstractValidator);
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		String entityName = this.billEntityType.getName();
		DynamicObject[]  dynamicObjects = e.getDataEntities();
		List<DynamicObject> saveList = new ArrayList<>();
		// For each bill, finds other audited bills (billstatus C) with the same cost type, price
		// rule and type dimensions whose expiry is still the default open date from DateUtils, and
		// sets their expiry to this bill's effect date. Example: an old price with the default
		// expiry, followed by an audited price effective from a later day, leaves the old price
		// expiring on that later day.
		for(DynamicObject data : dynamicObjects) {
			List<QFilter> filters = new ArrayList<>(10);
			// Excluding the bill's own id keeps it from closing itself, since it can already be in
			// status C with the default expiry when this runs.
			filters.add(new QFilter("id","!=",data.getLong("id")));
			filters.add(new QFilter("billstatus","=","C"));
			filters.add(new QFilter("costtype","=",data.getLong("costtype.id")));
			filters.add(new QFilter("pricerule","=",data.getLong("pricerule.id")));
			filters.add(new QFilter("expdate","=", DateUtils.getDeFaultExpDate()));
			if("cad_purprices".equals(entityName) || "cad_outsourceprice".equals(entityName)) { // 外购入库,委外成本
				filters.add(new QFilter("material","=",data.getLong("material.id")));
				filters.add(new QFilter("auxpty","=",data.getLong("auxpty.id")));
				filters.add(new QFilter("configuredcode","=",data.getLong("configuredcode.id")));
				filters.add(new QFilter("tracknumber","=",data.getLong("tracknumber.id")));
				filters.add(new QFilter("project","=",data.getLong("project.id")));
				filters.add(new QFilter("lot","=",data.getString("lot")));
				filters.add(new QFilter("wbs","=",data.getLong("wbs.id")));
			}
			if("cad_resourcerate".equals(entityName))
			{
				filters.add(new QFilter("workcenter","=",data.getLong("workcenter.id")));
				filters.add(new QFilter("resource","=",data.getLong("resource.id")));
			}
			if("cad_resourceout".equals(entityName))
			{
				filters.add(new QFilter("resource","=",data.getLong("resource.id")));
				filters.add(new QFilter("route","=",data.getLong("route.id")));
				filters.add(new QFilter("processseq","=",data.getString("processseq")));
				filters.add(new QFilter("operationno","=",data.getString("operationno")));
			}
		    // Only expdate is loaded, because it is the only field changed before the save.
		    DynamicObject[] objs = BusinessDataServiceHelper.load(entityName,"expdate",filters.toArray(new QFilter[0]));
			for(DynamicObject obj : objs) {
				obj.set("expdate", data.getDate("effectdate"));
				saveList.add(obj);
			}
		}
		// All bills found across the batch are saved in one call after the loop; if none were
		// found, the array passed is empty.
		SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
	}
}
