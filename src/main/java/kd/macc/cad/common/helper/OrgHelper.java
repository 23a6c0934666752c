/*
 * Org lookups that share no state, each a single query or service call. They read the
 * multi-factory flag from the cost parameters, list the accounting orgs the current user may
 * access, and map production orgs under an accounting org to cost center ids.
 */
package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织工具：多工厂参数（成本参数 cad_sysparam）、有权限的核算组织、生产组织对应的成本中心。
 */
public class OrgHelper {

	/**
	 * 核算组织是否开启多工厂。
	 */
	public static boolean isOrgEnableMultiFactory(long orgId) {
		QFilter filter = new QFilter("org", "=", orgId);
		// Only a parameter row with multifactory set to true counts; a missing row reads as false.
		filter.and("multifactory", "=", true);
		return QueryServiceHelper.exists("cad_sysparam", filter.toArray());
	}

	/**
	 * 当前用户有权限的核算组织（核算职能 10）id。
	 */
	public static List<Long> getHasPermAccountOrgIds(String entityKey, String appNum) {
		HasPermOrgResult permResult = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId());
		// A user with permission on all orgs gets every org holding duty "10", without filtering a
		// permission list.
		if (permResult.hasAllOrgPerm()) {
			return OrgUnitServiceHelper.getAllOrg("10");
		}
		// Otherwise only the user's permitted orgs that also hold duty "10" are kept.
		return OrgUnitServiceHelper.filterOrgDuty(permResult.getHasPermOrgs(), "10");
	}

	/**
	 * 核算组织下属于这些生产组织的成本中心id。
	 */
	public static Set<Long> getCenterIdsByManuOrgIds(long orgId, List<Long> manuOrgIds, String appNum) {
		QFilter filter = new QFilter("accountorg", "=", orgId);
		// A cost center must belong to the accounting org and to one of the listed production
		// orgs; the result is a set of ids.
		filter.and("manuorg", "in", manuOrgIds);
		Set<Long> centerIds = new HashSet<>(16);
		for (DynamicObject costCenter : QueryServiceHelper.query("bos_costcenter", "id", filter.toArray())) {
			centerIds.add(costCenter.getLong("id"));
		}
		return centerIds;
	}
}
