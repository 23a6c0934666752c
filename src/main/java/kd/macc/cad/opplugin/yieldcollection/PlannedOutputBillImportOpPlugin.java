/*
 * Checks one imported planned output bill row before the platform imports it. It tags the row with
 * source "1", then resolves in turn the cost center, the cost account, the cost object rule, the
 * accounting organization, the cost object and, in some cases, the production organization,
 * stopping at the first failure. Nested fields arrive as JSON text and are parsed into maps by
 * JSONUtils.cast, and each lookup is a QueryServiceHelper.queryOne by number or bill number. A
 * failing check sets msg and returns false, and the finally block writes at most one import log
 * entry per row. Only a row that passes every check reaches the interface's default
 * beforeImportData.
 */
package kd.macc.cad.opplugin.yieldcollection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Description: 计划产量单--导入插件
 *
 */
public class PlannedOutputBillImportOpPlugin implements IImportPlugin {
	/**
	 * Instance logger, used for JSON parse failures and for any exception raised during the
	 * checks.
	 */
	private Log logger = LogFactory.getLog(PlannedOutputBillImportOpPlugin.class);

	@Override
	public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option,
			List<ImportLogger.ImportLog> importlogs) {
		// Put into the row before any check runs, so rejected rows carry it too; the save plugin's
		// date check applies only to source 0.
		data.put("source", "1");
		// Stays null while checks pass, so the finally block adds no log entry for a valid row.
		String msg = null;
		try {
			if (data.get("costcenter") == null) {
				msg = ResManager.loadKDString("成本中心编码为空。", "PlannedOutputBillImportOpPlugin_0",
						"macc-cad-opplugin", new Object[0]);
				return false;
			}

			// Null here covers two cases: the JSON could not be parsed, or no enabled cost center
			// with orgduty 4 has that number.
			DynamicObject costCenter = getCostCenter(data);
			if (costCenter == null) {
				msg = ResManager.loadKDString("成本中心不存在或不可用。", "PlannedOutputBillImportOpPlugin_1",
						"macc-cad-opplugin", new Object[0]);
				return false;
			}

			// The accounting organization bound to the cost center; the row's own accountorg must
			// later resolve to this same id.
			Object orgId = costCenter.get("accountorg");
			if (orgId == null) {
				msg = ResManager.loadKDString("成本中心没有对应的核算组织，请先设置。", "PlannedOutputBillImportOpPlugin_2",
						"macc-cad-opplugin", new Object[0]);
				return false;
			}

			if (data.get("costaccount") == null) {
				msg = ResManager.loadKDString("成本账簿编码为空。", "PlannedOutputBillImportOpPlugin_9",
						"macc-cad-opplugin", new Object[0]);
				return false;
			}
			DynamicObject costAccount = getCostAccount(data);
			if (costAccount == null) {
				msg = ResManager.loadKDString("成本账簿不存在或不可用。", "PlannedOutputBillImportOpPlugin_10",
						"macc-cad-opplugin", new Object[0]);
				return false;
			}

			// The rule is looked up by organization, cost account and cost center ids; its biztype
			// later decides whether a production organization is required.
			DynamicObject rule = CostObjectHelper.getRuleBy(orgId, costAccount.get("id"), costCenter.get("id"));
			if (rule == null) {
				msg = ResManager.loadKDString("该成本中心没有可用的成本核算对象规则，请先配置。", "PlannedOutputBillImportOpPlugin_3",
						"macc-cad-opplugin", new Object[0]);
				return false;
			}

			// One filter list is shared by the organization and cost object queries, which is why
			// it is cleared before the second query.
			List<QFilter> filters = new ArrayList<>();
			HashMap<String, Object> accountOrgMap = data.get("accountorg") == null ? null
					: (HashMap<String, Object>) JSONUtils.cast(data.get("accountorg").toString(), HashMap.class);
			if (accountOrgMap == null || CadEmptyUtils.isEmpty(accountOrgMap)) {
				msg = ResManager.loadKDString("核算组织为空。", "PlannedOutputBillImportOpPlugin_4", "macc-cad-opplugin",
						new Object[0]);
				return false;
			}
			filters.add(new QFilter("number", "=", accountOrgMap.get("number")));
			filters.add(new QFilter("status", "=", "C"));
			filters.add(new QFilter("enable", "=", true));
			// Only an organization with status C that is enabled can match the row's accountorg
			// number.
			DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", filters.toArray(new QFilter[] {}));
			// Compared as strings: a cost center whose accountorg is 100 passes only when the
			// queried org id reads "100".
			if (org == null || !orgId.toString().equals(org.getString("id"))) {
				msg = ResManager.loadKDString("核算组织与成本中心对应的核算组织不匹配，请检查。",
						"PlannedOutputBillImportOpPlugin_5", "macc-cad-opplugin", new Object[0]);
				return false;
			}

			HashMap<String, Object> costObjectMap = data.get("costobject") == null ? null
					: (HashMap<String, Object>) JSONUtils.cast(data.get("costobject").toString(), HashMap.class);
			if (costObjectMap == null || CadEmptyUtils.isEmpty(costObjectMap)) {
				msg = ResManager.loadKDString("成本核算对象为空。", "PlannedOutputBillImportOpPlugin_6", "macc-cad-opplugin",
						new Object[0]);
				return false;
			}

			// Without this clear, the billno filter would be combined with the number, status and
			// enable filters meant for bos_org.
			filters.clear();
			filters.add(new QFilter("billno", "=", costObjectMap.get("billno")));
			DynamicObject costObjectDyo = QueryServiceHelper.queryOne("cad_costobject", "id,costcenter",
					filters.toArray(new QFilter[] {}));
			// Both ids are compared as primitive longs, so the cost object must belong to exactly
			// the resolved cost center.
			if (costObjectDyo == null || (costCenter.getLong("id")) != (costObjectDyo.getLong("costcenter"))) {
				msg = ResManager.loadKDString("成本中心与成本核算对象对应的成本中心不匹配，请检查。",
						"PlannedOutputBillImportOpPlugin_7", "macc-cad-opplugin", new Object[0]);
				return false;
			}

			String bizTypeStr = rule.getString("biztype");
			// A non-numeric orgId would throw NumberFormatException here, which is handled by the
			// catch block below.
			boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(String.valueOf(orgId)));

			// The production organization is required only when both conditions hold: the
			// organization uses multiple factories and the rule's biztype equals BIZTYPE_RO.
			if (orgEnableMultiFactory && CostObjectEnum.BIZTYPE_RO.getValue().equals(bizTypeStr)) {
				HashMap<String, Object> manuOrg = data.get("manuorg") == null ? null
						: (HashMap<String, Object>) JSONUtils.cast(data.get("manuorg").toString(), HashMap.class);
				if (manuOrg == null || StringUtils.isBlank(manuOrg.get("number"))) {
					msg = ResManager.loadKDString("请设置生产组织。", "PlannedOutputBillImportOpPlugin_8",
							"macc-cad-opplugin", new Object[0]);
					return false;
				}
			}
		} catch (Exception e) {
			// If the exception has no message, msg stays null, so the row is rejected without an
			// import log entry.
			msg = e.getMessage();
			logger.error("成本核算对象Excel引入-引入前校验错误：", e);
			return false;
		} finally {
			if (StringUtils.isNotEmpty(msg)) {
				ImportLogger.ImportLog log = new ImportLogger.ImportLog(msg);
				importlogs.add(log);
			}
		}

		return IImportPlugin.super.beforeImportData(data, option, importlogs);
	}

	/**
	 * 说明：获取成本中心
	 */
	private DynamicObject getCostCenter(Map<String, Object> data) {
		HashMap<String, Object> ccMap = null;
		try {
			// A parse IOException is only logged; ccMap stays null and the caller reports that the
			// cost center does not exist.
			ccMap = (HashMap<String, Object>) JSONUtils.cast(data.get("costcenter").toString(), HashMap.class);
		} catch (IOException e) {
			logger.error("成本核算对象Excel引入-获取成本中心集合错误：", e);
		}
		if (ccMap == null) {
			return null;
		}
		QFilter numberFilter = new QFilter("number", "=", ccMap.get("number"));
		QFilter enableFilter = new QFilter("enable", "=", true);
		// Restricts the match to cost centers whose orgduty is 4.
		QFilter orgdutyFilter = new QFilter("orgduty", "=", 4l);
		DynamicObject costCenter = QueryServiceHelper.queryOne("bos_costcenter", "id,accountorg",
				new QFilter[] { numberFilter, enableFilter, orgdutyFilter });
		return costCenter;
	}

	/**
	 * 说明：获取成本账簿
	 */
	private DynamicObject getCostAccount(Map<String, Object> data) {
		HashMap<String, Object> costAccountMap = null;
		try {
			// Same handling as for the cost center: a parse failure leaves the map null and the
			// caller reports that the cost account is missing.
			costAccountMap = (HashMap<String, Object>) JSONUtils.cast(data.get("costaccount").toString(), HashMap.class);
		} catch (IOException e) {
			logger.error("成本核算对象Excel引入-获取成本账簿错误：", e);
		}
		if (costAccountMap == null) {
			return null;
		}
		QFilter acctFilter = new QFilter("number", "=", costAccountMap.get("number"));
		QFilter enableFilter = new QFilter("enable", "=", true);
		DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id",
				new QFilter[] { acctFilter, enableFilter });
		return costAccount;
	}

}
