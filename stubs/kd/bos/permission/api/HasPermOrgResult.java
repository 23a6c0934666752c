// Stand-in for the business platform: the orgs a user has permission on.
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {
	private final List<Long> orgIds;
	private final boolean allOrgPerm;

	public HasPermOrgResult(List<Long> orgIds, boolean allOrgPerm) {
		this.orgIds = orgIds;
		this.allOrgPerm = allOrgPerm;
	}

	public List<Long> getHasPermOrgs() {
		return orgIds;
	}

	public boolean hasAllOrgPerm() {
		return allOrgPerm;
	}
}
