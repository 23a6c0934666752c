// Stand-in for the business platform: the clock; the scenario may fix "now".
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {
	private static Date fixed;

	public static Date now() {
		return fixed == null ? new Date() : new Date(fixed.getTime());
	}

	public static void setNow(Date now) {
		fixed = now;
	}
}
