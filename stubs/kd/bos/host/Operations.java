// Stand-in for the business platform: the operation life cycle. For the plug-ins and validators bound to the
// entity's operation: onPreparePropertys, onAddValidators, every validator (a record with an error goes no
// further), beforeExecuteOperationTransaction, beginOperationTransaction, the operation's own effect on the store,
// endOperationTransaction (rolled back on an exception), afterExecuteOperationTransaction. Audit sets a bill's
// auditor and audit date, unaudit clears them (base data set their own). An exception ends the operation as a
// failure with its message.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.TimeServiceHelper;

public final class Operations {
	/**
	 * Operation names here come from a fixed table for these seven keys, and any other key is
	 * passed as its own name; the platform instead uses the name set for the operation in the
	 * form's metadata.
	 */
	private static final Map<String, String> NAMES = Map.of("save", "保存", "submit", "提交", "audit", "审核",
			"unaudit", "反审核", "delete", "删除", "enable", "启用", "disable", "禁用");
	private static final Map<String, String> STATUS = Map.of("submit", "B", "audit", "C", "unaudit", "A");

	private Operations() {
	}

	/** Runs the life cycle; an exception before its end is the operation's failure, with its message, and is rolled back. */
	public static OperationResult execute(String op, String entity, DynamicObject[] records, OperateOption option) {
		OperationResult result = new OperationResult();
		Map<String, Map<Object, DynamicObject>> snapshot = Store.snapshot();
		try {
			return execute(op, entity, records, option, result);
		} catch (RuntimeException e) {
			Store.restore(snapshot);
			Host.log("operation " + op + " on " + entity + " rolled back: " + e);
			result.setMessage(Host.message(e));
			return result;
		}
	}

	private static OperationResult execute(String op, String entity, DynamicObject[] records, OperateOption option,
			OperationResult result) {
		OperateOption opt = option == null ? OperateOption.create() : option;
		List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
		List<AbstractValidator> validators = new ArrayList<>();
		for (Object o : Registry.instances(entity, op)) {
			if (o instanceof AbstractOperationServicePlugIn) {
				plugins.add((AbstractOperationServicePlugIn) o);
			} else if (o instanceof AbstractValidator) {
				validators.add((AbstractValidator) o);
			}
		}
		for (AbstractOperationServicePlugIn p : plugins) {
			p.initialize(MainEntityType.of(entity), opt, result);
		}
		PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
		plugins.forEach(p -> p.onPreparePropertys(prepare));
		AddValidatorsEventArgs add = new AddValidatorsEventArgs(validators);
		plugins.forEach(p -> p.onAddValidators(add));

		List<ExtendedDataEntity> valid = new ArrayList<>();
		for (int i = 0; i < records.length; i++) {
			valid.add(new ExtendedDataEntity(records[i], i));
		}
		for (AbstractValidator v : validators) {
			if (valid.isEmpty()) {
				break;
			}
			v.initialize(entity, op, NAMES.getOrDefault(op, op), opt, valid.toArray(new ExtendedDataEntity[0]));
			v.validate();
			Set<ExtendedDataEntity> failed = Collections.newSetFromMap(new IdentityHashMap<>());
			for (OperateErrorInfo info : v.getValidateResult().getAllErrorInfo()) {
				result.addErrorInfo(info);
				if (info.getLevel() != ErrorLevel.Warning) {
					failed.add(info.getDataEntity());
				}
			}
			valid.removeIf(failed::contains);
		}
		BeforeOperationArgs before = new BeforeOperationArgs(op, valid);
		plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
		DynamicObject[] data = before.getValidExtDataEntities().stream().map(ExtendedDataEntity::getDataEntity)
				.toArray(DynamicObject[]::new);
		if (data.length == 0) {
			return result;
		}
		plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(op, data)));
		effect(op, data);
		plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(op, data)));
		for (DynamicObject rec : data) {
			result.getSuccessPkIds().add(rec.getPkValue());
		}
		try {
			plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(op, data)));
		} catch (RuntimeException e) {
			result.setMessage(Host.message(e));
		}
		return result;
	}

	/** The operation's own effect: save stores, delete removes, and the status operations set the status field. */
	private static void effect(String op, DynamicObject[] data) {
		for (DynamicObject rec : data) {
			String entity = rec.getDataEntityType().getName();
			if ("delete".equals(op)) {
				Store.delete(entity, rec.getPkValue());
				continue;
			}
			if (STATUS.containsKey(op)) {
				boolean bill = rec.containsProperty("billstatus");
				rec.set(bill ? "billstatus" : "status", STATUS.get(op));
				if (bill && op.endsWith("audit")) {
					boolean audit = "audit".equals(op);
					rec.set("auditor", audit ? (Object) RequestContext.get().getCurrUserId() : null);
					rec.set("auditdate", audit ? TimeServiceHelper.now() : null);
				}
			} else if ("enable".equals(op) || "disable".equals(op)) {
				boolean on = "enable".equals(op);
				rec.set("enable", rec.get("enable") instanceof String ? (on ? "1" : "0") : (Object) on);
			} else if (!"save".equals(op)) {
				continue;
			}
			Store.save(rec);
		}
	}
}
