// Stand-in for the business platform: the current user and org, set by the host from the scenario.
package kd.bos.context;

import java.util.ArrayList;
import java.util.List;

public class RequestContext {
	private static RequestContext current = new RequestContext();
	private long userId;
	private long orgId;
	private List<Long> permOrgIds = new ArrayList<>();
	private boolean allOrgPerm;

	public static RequestContext get() {
		return current;
	}

	public static void set(RequestContext ctx) {
		current = ctx;
	}

	public String getUserId() {
		return String.valueOf(userId);
	}

	public long getCurrUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	/** The orgs the current user may use (for the permission service). */
	public List<Long> getPermOrgIds() {
		return permOrgIds;
	}

	public void setPermOrgIds(List<Long> permOrgIds) {
		this.permOrgIds = permOrgIds;
	}

	public boolean isAllOrgPerm() {
		return allOrgPerm;
	}

	public void setAllOrgPerm(boolean allOrgPerm) {
		this.allOrgPerm = allOrgPerm;
	}
}
