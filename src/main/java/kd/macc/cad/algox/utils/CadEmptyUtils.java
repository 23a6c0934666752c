/*
 * Null-safe emptiness test for collections, so callers need no separate null check before asking
 * for size.
 */
package kd.macc.cad.algox.utils;

import java.util.Collection;

/**
 * 判空工具
 */
public class CadEmptyUtils {

	/**
	 * True for a null or empty collection.
	 */
	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
