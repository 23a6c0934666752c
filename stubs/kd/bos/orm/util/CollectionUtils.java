// Stand-in for the business platform: collection helpers of the ORM.
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {
	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}
}
