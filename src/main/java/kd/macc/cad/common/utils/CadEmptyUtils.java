/*
 * A single null-or-empty test across common value types, checked in order from text to numbers to
 * containers, so callers can treat an unset id, blank text and an empty list alike.
 */
package kd.macc.cad.common.utils;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * 判空工具
 */
public class CadEmptyUtils {

	/**
	 * True for null, a number equal to 0 (an unset id), blank text (a voucher number holds " " when
	 * unset), an empty collection or map, and a zero-length array. Any other object, a record
	 * included, is empty only when it is null.
	 */
	public static boolean isEmpty(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof CharSequence) {
			return obj.toString().isBlank();
		}
		if (obj instanceof BigDecimal) {
			// signum is used so that 0.00 also counts as empty; equals against BigDecimal.ZERO
			// would fail on the scale.
			return ((BigDecimal) obj).signum() == 0;
		}
		if (obj instanceof Number) {
			// Other numbers are compared through doubleValue: a boxed 0L is empty and 1L is not. A
			// primitive long passed in arrives boxed as Long.
			return ((Number) obj).doubleValue() == 0;
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		// Array.getLength also handles primitive arrays, which cannot be cast to Object[].
		if (obj.getClass().isArray()) {
			return Array.getLength(obj) == 0;
		}
		return false;
	}
}
