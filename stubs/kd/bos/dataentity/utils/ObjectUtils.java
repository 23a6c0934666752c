// Stand-in for the business platform: object helpers, handed on to commons-lang3 (null, empty text, collection,
// map or array).
package kd.bos.dataentity.utils;

public class ObjectUtils {
	public static boolean isEmpty(Object o) {
		return org.apache.commons.lang3.ObjectUtils.isEmpty(o);
	}
}
