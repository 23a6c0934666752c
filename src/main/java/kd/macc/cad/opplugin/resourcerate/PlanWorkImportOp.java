/*
 * Validates each row of a plan work quantity import before the batch is saved, and prepares the
 * rows that pass. beforeSave sends every row through validateData, which runs the checks in a
 * fixed order: that the referenced records exist, org permission, period, org and cost account,
 * org and cost center, cost center and manufacturing org, cost account and plan scheme, then work
 * activity and cost driver. A row that fails is removed from the batch and counted as failed. A
 * row that passes gets its period switched to id lookup, a business date set from the period, a
 * header qty summed from its entries, and a cost driver id written in by checkWorkCostDriver.
 */
package kd.macc.cad.opplugin.resourcerate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @description 计划工作量导入插件
 */
public class PlanWorkImportOp extends BatchImportPlugin {

	/**
	 * Used only by validateData, to record the stack trace when a check throws.
	 */
	private Log log = LogFactory.getLog(PlanWorkImportOp.class);

	/**
	 * Filters the batch in place after the base class has run. Only rows still in billdatas when
	 * this returns go on to be saved, and each removed row adds exactly one to the logger's failed
	 * count.
	 */
	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		super.beforeSave(billdatas, logger);
		// 数据校验
		Iterator<ImportBillData> iterator = billdatas.iterator();
		while (iterator.hasNext()) {
			ImportBillData billData = iterator.next();
			if (!validateData(billData, logger)) {
				// Removing through the iterator is what lets the list shrink while it is being
				// walked; calling billdatas.remove here would break the iteration.
				iterator.remove();
				logger.setFailed(logger.getFailed() + 1);
				continue;
			}
			JSONObject data = billData.getData();
			JSONObject org = (JSONObject) data.get("org");
			JSONObject costaccount = (JSONObject) data.get("costaccount");
			JSONObject period = (JSONObject) data.get("period");
			// 期间改为按id引入
			period.replace("importprop", "number", "id");
			// 期间换成id
			Long periodId = getPeriodId(org, costaccount, period);
			// getPeriodId runs the same cost account, calendar policy and period-type query that
			// checkPeriod already passed for this row, so the row's own period is found here. Its
			// id is written into the period object that is now resolved by id.
			period.put("id", periodId);
			// 业务日期取期间结束日期
			Date[] date = PeriodHelper.getPeriodStartAndEndTime(periodId);
			// The second element of the start/end pair becomes bizdate, which replaces any bizdate
			// given in the file.
			data.put("bizdate", date[1]);
			// 汇总分录数量
			JSONArray entryEntity = data.getJSONArray("entryentity");
			// The header quantity is the sum of the entry quantities. For example, entries of 2.5
			// and 3 give qty 5.5. An empty or missing entry list gives 0, a blank quantity counts as 0.
			BigDecimal total = BigDecimal.ZERO;
			// The null test in the loop condition lets a row with no entryentity array skip the
			// loop and keep a total of zero.
			for (int i = 0; entryEntity != null && i < entryEntity.size(); i++) {
				JSONObject jsonObject = entryEntity.getJSONObject(i);
				BigDecimal entryQty = jsonObject.getBigDecimal("entryqty");
				total = entryQty == null ? total : total.add(entryQty);
			}
			// Overwrites any header qty from the file, so the saved header always matches its
			// entries.
			data.put("qty", total);

		}

	}

	/**
	 * 校验数据
	 * @param billData
	 * @param logger
	 * @return
	 */
	private boolean validateData(ImportBillData billData, ImportLogger logger) {
		// Checks 4, 5, 7 and 8 only clear this flag and carry on, so one row can log several
		// relation errors at once. Checks 1, 2, 3 and 6 return at once instead.
		boolean checkFlag = true;
		// Row index passed to every logger call, so each message points at the source row.
		int index = billData.getStartIndex();
		JSONObject rowData = billData.getData();
		// Every check reads the row through casts and get("number").toString(). For example, a row
		// with no costcenter map makes toString throw on a null, and that lands in the catch below
		// as a generic parse-error message.
		try {
			// 1、校验编码信息在库中是否存在
			if (!checkUnExistInDB(index, rowData, logger)) {
				return false;
			}
			// 2、检查操作权限
			if (!checkOrg(index, rowData, logger)) {
				return false;
			}
			// 3、检查期间
			if (!checkPeriod(index, rowData, logger)) {
				return false;
			}
			// 4、检查核算组织成本账簿关联关系
			if (!checkOrgCostAccount(index, rowData, logger)) {
				checkFlag = false;
			}
			// 5、检查核算组织成本中心关联关系
			if (!checkOrgCostCenter(index, rowData, logger)) {
				checkFlag = false;
			}
			// 6、检查成本中心生产组织关联关系
			if (!checkManuOrgCostCenter(index, rowData, logger)) {
				return false;
			}
			// 7、检查成本账簿计划方案关联关系
			if (!checkCostAccountScheme(index, rowData, logger)) {
				checkFlag = false;
			}
			// 8、检查作业活动、成本动因
			if (!checkWorkCostDriver(index, rowData, logger)) {
				checkFlag = false;
			}
		} catch (Exception e) {
			logger.log(index, ResManager.loadKDString("引入失败，数据解析异常。", "PlanWorkImportOp_22", "macc-cad-opplugin"));
			log.error("引入失败。数据解析异常", e);
			checkFlag = false;
		}
		return checkFlag;
	}

	/**
	 * 校验数据是否在库
	 * @param index
	 * @param rowData
	 * @param logger
	 * @return
	 */
	private boolean checkUnExistInDB(int index, JSONObject rowData, ImportLogger logger) {
		// 核算组织
		Map<String, Object> orgMap = (Map<String, Object>) rowData.get("org");
		String orgNumber = orgMap.get("number").toString();
		// Org records are matched by number and read from the cache. The same lookup is repeated
		// in several checks below.
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name,fisaccounting",
				new QFilter[] {new QFilter("number", "=", orgNumber)});
		if (org == null) {
			logger.log(index,
					String.format(ResManager.loadKDString("核算组织“%s”未找到对应数据。", "PlanWorkImportOp_13", "macc-cad-opplugin"),
							orgNumber));
			return false;
		}
		// 成本账簿
		Map<String, Object> costAccountMap = (Map<String, Object>) rowData.get("costaccount");
		String costAccountNumber = costAccountMap.get("number").toString();
		DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount",
				"id,calpolicy.currency", new QFilter[] {new QFilter("number", "=", costAccountNumber)});
		if (costAccount == null) {
			logger.log(index,
					String.format(ResManager.loadKDString("成本账簿“%s”未找到对应数据。", "PlanWorkImportOp_14", "macc-cad-opplugin"),
							costAccountNumber));
			return false;
		}

		// 生产组织：核算组织开启多工厂时必填，未开启时不允许填写
		Boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
		// Decides whether the manufacturing org column is required or forbidden. A multi-factory
		// org needs it to be filled and to exist; any other org rejects the row if it is filled.
		if (orgEnableMultiFactory) {
			if (rowData.get("manuorg") == null) {
				logger.log(index, ResManager.loadKDString("生产组织编码未填入", "PlanWorkImportOp_4", "macc-cad-opplugin"));
				return false;
			}
			Map<String, Object> manuOrgMap = (Map<String, Object>) rowData.get("manuorg");
			String manuOrgNumber = manuOrgMap.get("number").toString();
			DynamicObject manuOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name",
					new QFilter[] {new QFilter("number", "=", manuOrgNumber)});
			if (manuOrg == null) {
				logger.log(index,
						String.format(ResManager.loadKDString("生产组织“%s”未找到对应数据。", "PlanWorkImportOp_15", "macc-cad-opplugin"),
								manuOrgNumber));
				return false;
			}
		} else if (rowData.get("manuorg") != null) {
			// 核算组织未启用多工厂,生产组织信息不允许填写
			String tip = String.format(ResManager.loadKDString("核算组织“%s”未开启多工厂，请不要填写生产组织。", "PlanWorkImportOp_5",
					"macc-cad-opplugin"), org.getString("name"));
			logger.log(index, tip);
			return false;
		}
		// 成本中心
		Map<String, Object> costCenterMap = (Map<String, Object>) rowData.get("costcenter");
		String costCenterNumber = costCenterMap.get("number").toString();
		DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter", "id,number,name",
				new QFilter[] {new QFilter("number", "=", costCenterNumber)});
		if (costCenter == null) {
			logger.log(index,
					String.format(ResManager.loadKDString("成本中心“%s”未找到对应数据。", "PlanWorkImportOp_16", "macc-cad-opplugin"),
							costCenterNumber));
			return false;
		}
		// 计划方案
		Map<String, Object> planSchemeMap = (Map<String, Object>) rowData.get("planscheme");
		String planSchemeNumber = planSchemeMap.get("number").toString();
		DynamicObject planScheme = BusinessDataServiceHelper.loadSingleFromCache("cad_planscheme", "id,number,name",
				new QFilter[] {new QFilter("number", "=", planSchemeNumber)});
		if (planScheme == null) {
			logger.log(index,
					String.format(ResManager.loadKDString("计划方案“%s”未找到对应数据。", "PlanWorkImportOp_17", "macc-cad-opplugin"),
							planSchemeNumber));
			return false;
		}
		// 作业活动，校验是否存在
		Map<String, Object> workActivityMap = (Map<String, Object>) rowData.get("workactivity");
		// Only existence is checked here. checkWorkCostDriver looks the activity up again to find
		// its cost driver.
		String workActivityNumber = workActivityMap.get("number").toString();
		DynamicObject workActivity = BusinessDataServiceHelper.loadSingleFromCache("cad_new_workactivity",
				"id,number,name", new QFilter[] {new QFilter("number", "=", workActivityNumber)});
		if (workActivity == null) {
			logger.log(index,
					String.format(ResManager.loadKDString("作业活动“%s”未找到对应数据。", "PlanWorkImportOp_18", "macc-cad-opplugin"),
							workActivityNumber));
			return false;
		}
		return true;
	}

	/**
	 * 校验核算组织操作权限
	 * @param index
	 * @param rowData
	 * @param logger
	 * @return
	 */
	private boolean checkOrg(int index, JSONObject rowData, ImportLogger logger) {
		// 核算组织
		Map<String, Object> orgMap = (Map<String, Object>) rowData.get("org");
		String orgNumber = orgMap.get("number").toString();
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name,fisaccounting",
				new QFilter[] {new QFilter("number", "=", orgNumber)});
		// Safe to read without a null test only because checkUnExistInDB ran first and found this
		// org.
		Long orgId = org.getLong("id");

		// 校验核算组织权限
		List<Long> acctOrgs = OrgHelper.getHasPermAccountOrgIds("cad_planwork", "sca");
		// An empty permission list and a list without this org give the same message, so the user
		// cannot tell the two apart.
		if (CadEmptyUtils.isEmpty(acctOrgs)) {
			logger.log(index, String
					.format(ResManager.loadKDString("当前账户没有核算组织“%s”权限。", "PlanWorkImportOp_7", "macc-cad-opplugin"),
							org.getString("name")));
			return false;
		}
		if (!acctOrgs.contains(orgId)) {
			logger.log(index, String
					.format(ResManager.loadKDString("当前账户没有核算组织“%s”权限。", "PlanWorkImportOp_7", "macc-cad-opplugin"),
							org.getString("name")));
			return false;
		}
		return true;
	}

	/**
	 * 6、检查成本中心生产组织关联关系
	 * @param index
	 * @param rowData
	 * @param logger
	 * @return
	 */
	private boolean checkManuOrgCostCenter(int index, JSONObject rowData, ImportLogger logger) {
		// 核算组织
		Map<String, Object> orgMap = (Map<String, Object>) rowData.get("org");
		String orgNumber = orgMap.get("number").toString();
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name",
				new QFilter[] {new QFilter("number", "=", orgNumber)});
		Boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
		// Because step 1 already rejects a filled manuorg when the org has no multi-factory, this
		// block in effect runs only for multi-factory orgs; for any other row the check passes.
		if (rowData.get("manuorg") != null && orgEnableMultiFactory) {
			// 生产组织
			Map<String, Object> manuOrgMap = (Map<String, Object>) rowData.get("manuorg");
			String manuOrgNumber = manuOrgMap.get("number").toString();
			DynamicObject manuOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name",
					new QFilter[] {new QFilter("number", "=", manuOrgNumber)});
			// 成本中心
			Map<String, Object> costCenterMap = (Map<String, Object>) rowData.get("costcenter");
			String costCenterNumber = costCenterMap.get("number").toString();
			DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter", "id,number,name",
					new QFilter[] {new QFilter("number", "=", costCenterNumber)});
			if (manuOrg != null) {
				List<Long> manuOrgList = new ArrayList<>(10);
				manuOrgList.add(manuOrg.getLong("id"));
				// Looks up the cost center ids tied to this single manufacturing org under the
				// accounting org in app sca. For example, if the manufacturing org maps to centers
				// {10, 11} and the row's cost center has id 12, the contains test below fails and
				// the row is rejected.
				Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(org.getLong("id"), manuOrgList,
						"sca");
				// An empty mapping logs the same message as a cost center that is not in the
				// mapping.
				if (CadEmptyUtils.isEmpty(centerIds)) {
					String tip = String
							.format(ResManager.loadKDString("成本中心“%1$s”和生产组织“%2$s”不存在对应关系。", "PlanWorkImportOp_6",
									"macc-cad-opplugin"), costCenter.getString("name"), manuOrg.getString("name"));
					logger.log(index, tip);
					return false;
				}
				if (!centerIds.contains(costCenter.getLong("id"))) {
					String tip = String
							.format(ResManager.loadKDString("成本中心“%1$s”和生产组织“%2$s”不存在对应关系。", "PlanWorkImportOp_6",
									"macc-cad-opplugin"), costCenter.getString("name"), manuOrg.getString("name"));
					logger.log(index, tip);
					return false;
				}
			}

		}
		return true;
	}

	/**
	 * 检查生产组织填写是否与核算组织多工厂设置一致
	 * @param index
	 * @param rowData
	 * @param logger
	 * @return
	 */
	private boolean checkManuOrg(int index, JSONObject rowData, ImportLogger logger) {
		// 核算组织
		Map<String, Object> orgMap = (Map<String, Object>) rowData.get("org");
		String orgNumber = orgMap.get("number").toString();
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name",
				new QFilter[] {new QFilter("number", "=", orgNumber)});
		Boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
		if (orgEnableMultiFactory) {
			// 核算组织已启用多工厂，生产组织必填
			if (rowData.get("manuorg") == null) {
				logger.log(index, ResManager.loadKDString("生产组织编码未填入", "PlanWorkImportOp_4", "macc-cad-opplugin"));
				return false;
			}
		} else if (rowData.get("manuorg") != null) {
			// 核算组织未启用多工厂,生产组织信息不允许填写
			String tip = String.format(
					ResManager.loadKDString("核算组织“%s”未开启多工厂，请不要填写生产组织。", "PlanWorkImportOp_5", "macc-cad-opplugin"),
					org.getString("name"));
			logger.log(index, tip);
			return false;
		}
		return true;
	}

	/**
	 * 4、检查核算组织成本账簿关联关系
	 * @param index
	 * @param rowData
	 * @param logger
	 * @return
	 */
	private boolean checkOrgCostAccount(int index, JSONObject rowData, ImportLogger logger) {
		// 核算组织
		Map<String, Object> orgMap = (Map<String, Object>) rowData.get("org");
		String orgNumber = orgMap.get("number").toString();
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name",
				new QFilter[] {new QFilter("number", "=", orgNumber)});
		// 成本账簿
		Map<String, Object> costAccountMap = (Map<String, Object>) rowData.get("costaccount");
		String costAccountNumber = costAccountMap.get("number").toString();
		DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount",
				"id,calpolicy.currency", new QFilter[] {new QFilter("number", "=", costAccountNumber)});
		// The cost account was found in step 1, so getLong is read without a null test.
		Long costAccountId = costAccount.getLong("id");
		// 检查核算组织和成本账簿的关联关系
		List<Long> costAccountIds = CostAccountHelper.getOrgUseStdCostAccount(org.getLong("id"),
				"sca");
		if (CadEmptyUtils.isEmpty(costAccountIds)) {
			// This message and the next name the org by its number, while the permission check
			// uses the org's name.
			logger.log(index, String
					.format(ResManager.loadKDString("核算组织“%s”未找到成本账簿。", "PlanWorkImportOp_8", "macc-cad-opplugin"),
							org.getString("number")));
			return false;
		}
		if (!costAccountIds.contains(costAccountId)) {
			logger.log(index,
					String.format(ResManager.loadKDString("核算组织“%1$s”与成本账簿“%2$s”不存在关联关系。",
							"PlanWorkImportOp_9", "macc-cad-opplugin"), org.getString("number"), costAccountNumber));
			return false;
		}
		return true;
	}

	/**
	 * 5、检查核算组织成本中心关联关系
	 * @param index
	 * @param rowData
	 * @param logger
	 * @return
	 */
	private boolean checkOrgCostCenter(int index, JSONObject rowData, ImportLogger logger) {
		// 核算组织
		Map<String, Object> orgMap = (Map<String, Object>) rowData.get("org");
		String orgNumber = orgMap.get("number").toString();
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name",
				new QFilter[] {new QFilter("number", "=", orgNumber)});
		// 成本中心
		Map<String, Object> costCenterMap = (Map<String, Object>) rowData.get("costcenter");
		String costCenterNumber = costCenterMap.get("number").toString();
		// This load gives no field list, so the record comes back with its fields, including the
		// accountorg reference read below.
		DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter",
				new QFilter[] {new QFilter("number", "=", costCenterNumber)});
		// 检查核算组织和成本中心的关联关系
		DynamicObject accountOrg = costCenter.getDynamicObject("accountorg");
		// A cost center with no accounting org fails with the same message as one tied to a
		// different org.
		if (accountOrg == null) {
			logger.log(index,
					String.format(ResManager.loadKDString("成本中心“%1$s”与核算组织“%2$s”不存在关联关系。",
							"PlanWorkImportOp_10", "macc-cad-opplugin"), costCenterNumber, org.getString("number")));
			return false;
		}
		// The cost center must belong to exactly the row's accounting org; an id that differs
		// rejects the row.
		if (org != null && accountOrg.getLong("id") != org.getLong("id")) {
			logger.log(index,
					String.format(ResManager.loadKDString("成本中心“%1$s”与核算组织“%2$s”不存在关联关系。",
							"PlanWorkImportOp_10", "macc-cad-opplugin"), costCenterNumber, org.getString("number")));
			return false;
		}
		return true;
	}

	/**
	 * 7、检查成本账簿计划方案关联关系及计划方案是否启用
	 * @param index
	 * @param rowData
	 * @param logger
	 * @return
	 */
	private boolean checkCostAccountScheme(int index, JSONObject rowData, ImportLogger logger) {
		// 成本账簿
		Map<String, Object> costAccountMap = (Map<String, Object>) rowData.get("costaccount");
		String costAccountNumber = costAccountMap.get("number").toString();
		// 计划方案
		Map<String, Object> schemeMap = (Map<String, Object>) rowData.get("planscheme");
		String schemeNumber = schemeMap.get("number").toString();
		DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache("cad_planscheme",
				"id,number,name,costaccount,enable", new QFilter[] {new QFilter("number", "=", schemeNumber)});
		// The scheme was found in step 1. The match is by cost account number, so the scheme must
		// belong to the account named in the row.
		if (!costAccountNumber.equals(scheme.getString("costaccount.number"))) {
			logger.log(index,
					String.format(ResManager.loadKDString("计划方案“%1$s”与成本账簿“%2$s”不匹配。",
							"PlanWorkImportOp_12", "macc-cad-opplugin"), schemeNumber, costAccountNumber));
			return false;
		}
		// Checked only after the cost account match, so a scheme that is both mismatched and
		// disabled reports only the mismatch.
		if (!scheme.getBoolean("enable")) {
			logger.log(index,
					String.format(ResManager.loadKDString("计划方案“%1$s”已禁用。", "PlanWorkImportOp_21", "macc-cad-opplugin"),
							schemeNumber));
			return false;
		}
		return true;
	}

	/**
	 * 校验作业活动和成本动因
	 * @param index
	 * @param rowData
	 * @param logger
	 * @return
	 */
	private boolean checkWorkCostDriver(int index, JSONObject rowData, ImportLogger logger) {
		// 核算组织
		Map<String, Object> orgMap = (Map<String, Object>) rowData.get("org");
		String orgNumber = orgMap.get("number").toString();
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name,fisaccounting",
				new QFilter[] {new QFilter("number", "=", orgNumber)});

		// 作业活动，校验是否存在
		Map<String, Object> workActivityMap = (Map<String, Object>) rowData.get("workactivity");
		String workActivityNumber = workActivityMap.get("number").toString();
		DynamicObject workActivity = BusinessDataServiceHelper.loadSingleFromCache("cad_new_workactivity",
				"id,number,name", new QFilter[] {new QFilter("number", "=", workActivityNumber)});
		if (workActivity == null) {
			logger.log(index,
					String.format(ResManager.loadKDString("作业活动“%s”未找到对应数据。", "PlanWorkImportOp_18", "macc-cad-opplugin"),
							workActivityNumber));
			return false;
		}

		// 校验成本动因是否存在
		QFilter orgQf = BaseDataServiceHelper.getBaseDataFilter("cad_costdriver", org.getLong("id"));
		// The cost driver must meet all five filters together: visible to the org, cost-center
		// allocation class, marked as related to work, app sca, and linked to this work activity.
		QFilter allocClassQf = new QFilter("allocclass", "=", "COSTCENTER");
		QFilter isRelatedWorkQf = new QFilter("isrelatedwork", "=", Boolean.TRUE);
		QFilter appQf = new QFilter("appnum", "=", "sca");
		QFilter workQf = new QFilter("workactivity", "=", workActivity.getLong("id"));
		DynamicObject costDriver = BusinessDataServiceHelper.loadSingleFromCache("cad_costdriver", "id,number,name",
				new QFilter[] {orgQf, allocClassQf, isRelatedWorkQf, appQf, workQf});
		if (costDriver == null) {
			logger.log(index,
					String.format(ResManager.loadKDString("作业活动“%s”未找到对应成本动因。", "PlanWorkImportOp_19", "macc-cad-opplugin"),
							workActivityNumber));
			return false;
		}
		// Only the id is set, so on save the cost driver is resolved from the work activity rather
		// than from any costdriver column in the file.
		JSONObject costDriverJson = new JSONObject();
		costDriverJson.put("id", costDriver.getLong("id"));
		// This changes the shared row data during validation; put replaces any costdriver value
		// that was there before.
		rowData.put("costdriver", costDriverJson);
		return true;
	}

	/**
	 * 校验期间
	 * @param index
	 * @param rowData
	 * @param logger
	 * @return
	 */
	private boolean checkPeriod(int index, JSONObject rowData, ImportLogger logger) {
		// 核算期间
		if (rowData.get("period") == null) {
			logger.log(index, ResManager.loadKDString("核算期间编码未填入", "PlanWorkImportOp_1", "macc-cad-opplugin"));
			return false;
		}
		// 检查导入期间是否存在于成本账簿核算政策的期间类型中
		Map<String, Object> periodMap = (Map<String, Object>) rowData.get("period");
		String periodNumber = periodMap.get("number").toString();

		Map<String, Object> costAccountMap = (Map<String, Object>) rowData.get("costaccount");
		String costAccountNumber = costAccountMap.get("number").toString();
		// The period type comes from the cost account's calendar policy. If no policy is found,
		// the getLong call below throws and validateData logs the generic error.
		DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount", "id,calpolicy",
				new QFilter[] {new QFilter("number", "=", costAccountNumber)});
		DynamicObject calpolicy = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_calpolicy", "id,periodtype",
				new QFilter[] {new QFilter("id", "=", costAccount.getLong("calpolicy.id"))});

		// Period numbers are matched only within that period type, so a number that exists only
		// under another period type is reported as not found.
		QFilter qFilter = new QFilter("periodtype", "=", calpolicy.getLong("periodtype.id"));
		qFilter.and(new QFilter("number", "=", periodMap.get("number")));
		DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "id", qFilter.toArray());
		if (period == null) {
			logger.log(index,
					String.format(ResManager.loadKDString("核算期间“%s”未找到对应数据。", "PlanWorkImportOp_2", "macc-cad-opplugin"),
							periodNumber));
			return false;
		}
		return true;
	}

	/**
	 * Returns null rather than throwing when any argument is null or any lookup finds nothing. The
	 * org argument is only null-checked and plays no part in the query.
	 */
	protected Long getPeriodId(JSONObject org, JSONObject costaccount, JSONObject period) {
		if (org == null) {
			return null;
		}
		if (costaccount == null) {
			return null;
		}
		if (period == null) {
			return null;
		}

		DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount", "id,calpolicy",
				new QFilter[] {new QFilter("number", "=", costaccount.get("number"))});

		if (costAccount == null) {
			return null;
		}

		DynamicObject calpolicy = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_calpolicy", "id,periodtype",
				new QFilter[] {new QFilter("id", "=", costAccount.getLong("calpolicy.id"))});
		if (calpolicy == null) {
			return null;
		}

		// Same period-type and number filter as checkPeriod, which is why rows that pass
		// validation resolve to the period that was checked.
		QFilter qFilter = new QFilter("periodtype", "=", calpolicy.getLong("periodtype.id"));
		qFilter.and(new QFilter("number", "=", period.get("number")));
		DynamicObject result = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "id", qFilter.toArray());

		if (result == null) {
			return null;
		} else {
			return result.getLong("id");
		}
	}
}
