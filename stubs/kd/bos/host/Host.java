// Stand-in for the business platform: the host's part of a run, and the start command. It seeds the store from a
// scenario file, sets the current user, org, orgs and date, runs each operation through the operation engine and
// each import through the import life cycle, and prints for each step the success ids, every message and the
// records that changed.
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public final class Host {
	private Host() {
	}

	/** What a step did: the ids that went through, every message, and the records it saved or deleted. */
	public static final class StepResult {
		public final String step;
		public final List<Object> successIds = new ArrayList<>();
		public final List<String> messages = new ArrayList<>();
		public final Map<String, List<JSONObject>> changed = new LinkedHashMap<>();
		public final Map<String, List<Object>> deleted = new LinkedHashMap<>();

		StepResult(String step) {
			this.step = step;
		}

		public JSONObject toJson() {
			JSONObject json = new JSONObject(new LinkedHashMap<>());
			json.put("step", step);
			json.put("success", successIds);
			json.put("messages", messages);
			json.put("changed", changed);
			json.put("deleted", deleted);
			return json;
		}
	}

	public static void main(String[] args) throws IOException {
		for (String file : args) {
			String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
			for (StepResult r : run(text)) {
				System.out.println(JSON.toJSONString(r.toJson(), SerializerFeature.PrettyFormat));
			}
		}
	}

	public static void log(String text) {
		System.err.println("host: " + text);
	}

	/** What a failure reports: the exception's message, or the exception itself where it has none. */
	public static String message(Throwable e) {
		return e.getMessage() == null ? e.toString() : e.getMessage();
	}

	/** Runs a scenario on a new store and gives the result of each step. */
	public static List<StepResult> run(String scenario) {
		JSONObject s = JSON.parseObject(scenario);
		Store.reset();
		JSONObject c = s.getJSONObject("context") == null ? new JSONObject() : s.getJSONObject("context");
		RequestContext ctx = new RequestContext();
		ctx.setUserId(c.getLongValue("user"));
		ctx.setOrgId(c.getLongValue("org"));
		ctx.setAllOrgPerm(c.getBooleanValue("allOrgPerm"));
		if (c.getJSONArray("permOrgs") != null) {
			ctx.setPermOrgIds(c.getJSONArray("permOrgs").toJavaList(Long.class));
		}
		RequestContext.set(ctx);
		TimeServiceHelper.setNow(c.getString("now") == null ? null : Values.toDate(c.getString("now")));
		SystemParamServiceHelper.setShowStackTrace(c.getBooleanValue("showStackTrace"));
		JSONObject data = s.getJSONObject("data") == null ? new JSONObject() : s.getJSONObject("data");
		for (String entity : data.keySet()) {
			for (Object rec : data.getJSONArray(entity)) {
				Store.save(Records.fromJson(entity, (JSONObject) rec));
			}
		}
		List<StepResult> results = new ArrayList<>();
		JSONArray steps = s.getJSONArray("steps") == null ? new JSONArray() : s.getJSONArray("steps");
		for (Object o : steps) {
			results.add(step((JSONObject) o));
		}
		return results;
	}

	private static StepResult step(JSONObject step) {
		Map<String, Map<Object, DynamicObject>> before = Store.snapshot();
		String entity = step.containsKey("import") ? step.getString("import") : step.getString("entity");
		StepResult r = new StepResult((step.containsKey("import") ? "import" : step.getString("op")) + " " + entity);
		JSONObject opt = step.getJSONObject("option") == null ? new JSONObject() : step.getJSONObject("option");
		if (step.containsKey("import")) {
			runImport(entity, step.getString("plugin"), step.getJSONArray("rows"), opt, r);
		} else {
			OperateOption option = OperateOption.create();
			opt.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
			OperationResult res;
			if (step.containsKey("ids")) {
				res = OperationServiceHelper.executeOperate(step.getString("op"), entity, step.getJSONArray("ids").toArray(), option);
			} else {
				List<DynamicObject> recs = new ArrayList<>();
				for (Object rec : step.getJSONArray("records")) {
					recs.add(Store.assignEntryIds(Records.fromJson(entity, (JSONObject) rec), false));
				}
				res = OperationServiceHelper.executeOperate(step.getString("op"), entity, recs.toArray(new DynamicObject[0]), option);
			}
			r.successIds.addAll(res.getSuccessPkIds());
			for (IOperateInfo info : res.getAllErrorOrValidateInfo()) {
				r.messages.add((info.getPkValue() == null ? "" : "[" + info.getPkValue() + "] ") + info.getMessage());
			}
			if (res.getMessage() != null) {
				r.messages.add(res.getMessage());
			}
		}
		Map<String, Map<Object, DynamicObject>> after = Store.snapshot();
		for (Map.Entry<String, Map<Object, DynamicObject>> t : after.entrySet()) {
			Map<Object, DynamicObject> old = before.getOrDefault(t.getKey(), new LinkedHashMap<>());
			t.getValue().forEach((id, rec) -> {
				if (old.get(id) != rec) {
					r.changed.computeIfAbsent(t.getKey(), k -> new ArrayList<>()).add(Records.toJson(rec));
				}
			});
			old.keySet().stream().filter(id -> !t.getValue().containsKey(id))
					.forEach(id -> r.deleted.computeIfAbsent(t.getKey(), k -> new ArrayList<>()).add(id));
		}
		return r;
	}

	/** A multi-language text cell ({"zh_CN": ...}) or a flex cell (a map of maps) comes as a plain map, not as JSON. */
	@SuppressWarnings("unchecked")
	private static boolean plainMapCell(Object v) {
		return v instanceof Map && !((Map<String, Object>) v).isEmpty()
				&& ((Map<String, Object>) v).entrySet().stream().allMatch(e -> e.getValue() instanceof Map || e.getKey().matches("[a-z]{2}_[A-Z]{2}"));
	}

	@SuppressWarnings("unchecked")
	private static HashMap<String, Object> plainMap(Map<String, Object> v) {
		HashMap<String, Object> map = new HashMap<>();
		v.forEach((k, x) -> map.put(k, x instanceof Map ? plainMap((Map<String, Object>) x) : x));
		return map;
	}

	/**
	 * The import life cycle: a batch import plug-in gets all bills; a per-row import plug-in each row, then the ids.
	 * Where an entity has several import plug-ins (import templates), the step names the one it uses. An exception
	 * ends the import as a failure, with its message.
	 */
	@SuppressWarnings("unchecked")
	private static void runImport(String entity, String plugin, JSONArray rows, JSONObject option, StepResult r) {
		List<ImportBillData> bills = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) {
			JSONObject row = rows.getJSONObject(i);
			int start = row.containsKey("@start") ? row.getIntValue("@start") : i + 1;
			int end = row.containsKey("@end") ? row.getIntValue("@end") : start;
			row.remove("@start");
			row.remove("@end");
			row.replaceAll((k, v) -> plainMapCell(v) ? plainMap((Map<String, Object>) v) : v);
			bills.add(new ImportBillData(row, start, end));
		}
		List<Object> plugins = Registry.instances(entity, "import");
		plugins.removeIf(p -> plugin != null && !plugin.equals(p.getClass().getName()) && !plugin.equals(p.getClass().getSimpleName()));
		ImportLogger logger = new ImportLogger();
		try {
			IImportPlugin rowPlugin = plugins.stream().filter(p -> p instanceof IImportPlugin).map(p -> (IImportPlugin) p)
					.findFirst().orElse(null);
			if (rowPlugin == null) {
				BatchImportPlugin batch = plugins.stream().filter(p -> p instanceof BatchImportPlugin)
						.map(p -> (BatchImportPlugin) p).findFirst().orElse(new BatchImportPlugin() {
						});
				batch.initialize(new ImportContext(entity, option));
				Object ids = batch.runImport(bills, logger).getData();
				if (ids instanceof List) {
					r.successIds.addAll((List<Object>) ids);
				}
			} else {
				List<ImportLogger.ImportLog> logs = new ArrayList<>();
				for (ImportBillData bill : bills) {
					int n = logs.size();
					List<Object> ids = null;
					if (rowPlugin.beforeImportData(bill.getData(), option, logs)) {
						ids = rowPlugin.importData(bill.getData(), option, logs);
						if (ids == null) {
							DynamicObject rec = Records.fromImport(entity, bill.getData(),
									option.getString("importtype") == null ? "new" : option.getString("importtype"), "number");
							OperationResult res = OperationServiceHelper.executeOperate("save", entity,
									new DynamicObject[] {rec}, OperateOption.create());
							ids = res.getSuccessPkIds();
							res.getAllErrorOrValidateInfo().forEach(i -> logs.add(new ImportLogger.ImportLog(i.getMessage())));
						}
						r.successIds.addAll(ids);
					}
					for (ImportLogger.ImportLog log : logs.subList(n, logs.size())) {
						logger.log(bill.getStartIndex(), log.getMessage());
					}
					if (ids == null || ids.isEmpty()) {
						logger.fail();
					}
				}
				int n = logs.size();
				rowPlugin.afterImportData(new ArrayList<>(r.successIds), logs);
				logs.subList(n, logs.size()).forEach(log -> logger.log(0, log.getMessage()));
			}
		} catch (RuntimeException e) {
			log("import of " + entity + " failed: " + e);
			logger.log(0, message(e)).fail();
		}
		r.messages.addAll(logger.getMessages());
		r.messages.add("failed: " + logger.getFailed());
	}
}
