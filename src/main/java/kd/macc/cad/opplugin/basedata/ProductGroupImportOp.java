/*
 * Screens product-group bills during batch import before they are saved. Each bill that fails a
 * check is logged as failed at its start index and removed through the iterator, so only passing
 * bills reach the save. The checks run in order: group type present, required entry fields for
 * group type "1", accounting-organization permission, then creation-organization permission or
 * default. Finally, for override imports, each entry's import mode is set to "p". The user's
 * permitted organizations are fetched once and reused for every bill.
 */
package kd.macc.cad.opplugin.basedata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ProductGroupImportOp extends BatchImportPlugin {

	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		super.beforeSave(billdatas, logger);
		Map<String, Object> option = ctx.getOption();
		// With no import options, no checks run and every bill passes unchanged.
		if (option == null) {
			return;
		}
		Object importtype = option.get("importtype");
		// 用户组织权限
		List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()))
				.getHasPermOrgs();
		Iterator<ImportBillData> iterator = billdatas.iterator();
		while (iterator.hasNext()) {
			ImportBillData billdata = iterator.next();
			JSONObject data = billdata.getData();
			// Lets the break inside the entry loop skip on to the next bill.
			Boolean flagContinue = false;
			/**
			 * 若分组依据为主联副，则导入数据，产品类型、分配类型及分配权重必填 提示：分组依据为主联副时，产品类型、分配类型及分配权重是必填项
			 * 
			 */
			String grouptype = data.getString("grouptype");
			if (StringUtils.isEmpty(grouptype)) {
				logger.log(billdata.getStartIndex(),
						String.format(ResManager.loadKDString("导入失败，请填写分组依据。", "ProductGroupImportOp_0", "macc-cad-opplugin")))
								.fail();
				iterator.remove();
				continue;
			}
			if ("1".equals(grouptype)) {
				JSONArray entryentity = data.getJSONArray("entryentity");
				// A null entry array counts as zero entries, so such a bill passes this check.
				for (int i = 0; entryentity != null && i < entryentity.size(); i++) {
					JSONObject jsonObject = entryentity.getJSONObject(i);
					Object producttype = jsonObject.get("producttype");
					Object alloctype = jsonObject.get("alloctype");
					Object weight = jsonObject.get("weight");
					// Only absent or null values fail; an empty string passes.
					if (weight == null || producttype == null || alloctype == null) {
						logger.log(billdata.getStartIndex(),
								String.format(
										ResManager.loadKDString("分组依据为主联副时，产品类型、分配类型及分配权重是必填项。", "ProductGroupImportOp_1", "macc-cad-opplugin")))
										.fail();
						iterator.remove();
						flagContinue = true;
						break;
					}
				}
				if (flagContinue) {
					continue;
				}
			}
			/**
			 * 核算组织 若核算组织存在数据的权限，导入数据 若核算组织无权限，提示无权限 若核算组织空，提示：请填写核算组织
			 */
			JSONObject calorg = data.getJSONObject("calorg");
			if (calorg != null) {
				String orgNumber = calorg.getString("number");
				// hasNoOrgPermission returns true when the bill must be rejected.
				if (hasNoOrgPermission(permOrgIds, orgNumber)) {
					logger.log(billdata.getStartIndex(), String.format(
							ResManager.loadKDString("用户没有组织“%s”的权限，请检查。", "ProductGroupImportOp_2", "macc-cad-opplugin"), orgNumber))
							.fail();
					iterator.remove();
					continue;
				}
			} else {
				logger.log(billdata.getStartIndex(), String.format(ResManager.loadKDString("请填写核算组织。", "ProductGroupImportOp_3", "macc-cad-opplugin"))).fail();
				iterator.remove();
				continue;
			}

			/**
			 * 若创建组织为空且为新增导入，创建组织默认为当前登录组织 若创建组织有数据权限，导入数据 若创建组织无数据权限，提示：无权限
			 * 
			 */
			JSONObject createorg = data.getJSONObject("createorg");
			if (createorg != null) {
				String orgNumber = createorg.getString("number");
				// 按职能“10”过滤有权限的组织，均为空时取该职能的所有组织
				List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
				if (CadEmptyUtils.isEmpty(permOrgIds) && CadEmptyUtils.isEmpty(orgIds))
					orgIds = OrgUnitServiceHelper.getAllOrg("10");

				// A user whose permitted orgs have no duty "10" may create in none of them.
				if ((!CadEmptyUtils.isEmpty(permOrgIds) && CadEmptyUtils.isEmpty(orgIds)) || hasNoOrgPermission(orgIds, orgNumber)) {
					logger.log(billdata.getStartIndex(), String.format(
							ResManager.loadKDString("用户没有组织“%s”的权限，请检查。", "ProductGroupImportOp_2", "macc-cad-opplugin"), orgNumber))
							.fail();
					iterator.remove();
					continue;
				}
			} else if ("new".equals(importtype)) {
				// Only "new" imports get the default, which sets createorg by id ("importprop" =
				// "id") to the current request's organization; other import types leave it empty.
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("importprop", "id");
				jsonObject.put("id", RequestContext.get().getOrgId());
				data.put("createorg", jsonObject);
			}
			/**
			 * 覆盖导入时，分录的导入方式置为“p”
			 */
			if ("override".equals(importtype) || "overridenew".equals(importtype)) {
				JSONArray entryentity = data.getJSONArray("entryentity");
				for (int i = 0; entryentity != null && i < entryentity.size(); i++) {
					JSONObject jsonObject = entryentity.getJSONObject(i);
					jsonObject.put("importtype", "p");
				}
			}
		}
	}

	/**
	 * Looks up at most one bos_org id by number. It returns true, meaning reject, when no
	 * organization has that number. An empty permission list accepts any existing organization;
	 * otherwise the id must be in the list. For example, a number resolving to 5 with list [3, 5]
	 * returns false.
	 */
	private boolean hasNoOrgPermission(List<Long> permOrgIds, String number) {
		List<Object> orgIds = QueryServiceHelper.queryPrimaryKeys("bos_org",
				new QFilter[] { new QFilter("number", "=", number) }, null, 1);
		if (!CadEmptyUtils.isEmpty(orgIds)
				&& (CadEmptyUtils.isEmpty(permOrgIds) || permOrgIds.contains((Long) orgIds.get(0)))) {
			return false;
		}
		return true;
	}
}
