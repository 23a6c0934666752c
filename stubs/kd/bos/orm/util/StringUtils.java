// Stand-in for the business platform: string helpers of the ORM; an object is empty when null or its text is.
package kd.bos.orm.util;

public class StringUtils {
	public static boolean isEmpty(Object s) {
		return s == null || s.toString().isEmpty();
	}

	public static boolean isNotEmpty(Object s) {
		return !isEmpty(s);
	}
}
