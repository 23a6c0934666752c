// Stand-in for the business platform: org services, answered from the bos_org records of the store: an org's
// functions are the codes in its "duties" text (e.g. "10,01"); the root org is the one without a parent.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class OrgUnitServiceHelper {
	private static boolean hasDuty(DynamicObject org, String duty) {
		String duties = org.getString("duties");
		return duties != null && Arrays.asList(duties.split("\\s*,\\s*")).contains(duty);
	}

	public static List<Long> filterOrgDuty(List<Long> orgIds, String duty) {
		List<Long> out = new ArrayList<>();
		for (Long id : orgIds) {
			if (checkOrgFunction(id, duty)) {
				out.add(id);
			}
		}
		return out;
	}

	public static List<Long> getAllOrg(String duty) {
		List<Long> out = new ArrayList<>();
		for (DynamicObject org : Store.rows("bos_org")) {
			if (hasDuty(org, duty)) {
				out.add(org.getLong("id"));
			}
		}
		return out;
	}

	public static boolean checkOrgFunction(Long orgId, String duty) {
		DynamicObject org = Store.stored("bos_org", orgId);
		return org != null && hasDuty(org, duty);
	}

	public static long getRootOrgId() {
		for (DynamicObject org : Store.rows("bos_org")) {
			if (org.getLong("parent") == 0L) {
				return org.getLong("id");
			}
		}
		return 0L;
	}
}
