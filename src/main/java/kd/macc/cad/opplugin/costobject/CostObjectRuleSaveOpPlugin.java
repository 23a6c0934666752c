/*
 * Operation plugin for cost object rules. It attaches the validator that checks every operation
 * and asks the framework to load the fields that the validator and the audit step read. After the
 * audit transaction, it stamps the auditor and the audit time on each rule and saves the rules
 * again.
 */
package kd.macc.cad.opplugin.costobject;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 成本核算对象规则保存插件
 */
public class CostObjectRuleSaveOpPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new CostObjectRuleSaveOpValidator());
	}
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The validator and the audit step read these keys from the entities they receive, so each
		// key has to be requested here to be loaded.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("auditor");
		fieldKeys.add("auditdate");
		fieldKeys.add("biztype");
		fieldKeys.add("rule");
		fieldKeys.add("sotype");
		fieldKeys.add("pnorule");
		fieldKeys.add("pnorulecase");
		fieldKeys.add("objrule");
		fieldKeys.add("rulecase");
		fieldKeys.add("objrulename");
		fieldKeys.add("rulenamecase");
		fieldKeys.add("costcalcdimension");
		fieldKeys.add("accountorg");
		fieldKeys.add("costcenter");
		fieldKeys.add("costaccount");
		fieldKeys.add("rulenumberext");
		fieldKeys.add("number");
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		
		DynamicObject[] dataEntities = e.getDataEntities();
		// Only the audit operation is stamped, and every other operation passes through untouched.
		// The explicit save writes the auditor and audit date back to storage, because they are
		// set after the audit transaction has run.
		if("audit".equals(e.getOperationKey())) {
			for(DynamicObject data : dataEntities) {
				data.set("auditor", RequestContext.get().getCurrUserId());
				data.set("auditdate",TimeServiceHelper.now());
			}
			SaveServiceHelper.save(dataEntities);
		}	
	}
	

}
