// Stand-in for the business platform: permissions; the current user's orgs as the scenario sets them.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
	public static HasPermOrgResult getUserHasPermOrgs(long userId) {
		RequestContext ctx = RequestContext.get();
		return new HasPermOrgResult(new ArrayList<>(ctx.getPermOrgIds()), ctx.isAllOrgPerm());
	}
}
