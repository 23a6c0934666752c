// Stand-in for the business platform: string helpers, handed on to commons-lang3.
package kd.bos.util;

public class StringUtils {
	public static boolean isEmpty(String s) {
		return org.apache.commons.lang3.StringUtils.isEmpty(s);
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}
}
