// Stand-in for the business platform: how stored values convert and compare, as the database does
// (a char or a number equals the same text, true/false equal "1"/"0", a reference compares by its id,
// an unset value equals 0 or blank).
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class Values {
	private Values() {
	}

	public static Object norm(Object v) {
		if (v instanceof DynamicObject) {
			return norm(((DynamicObject) v).getPkValue());
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? "1" : "0";
		}
		if (v instanceof Character || v instanceof LocaleString || v instanceof Enum) {
			return v.toString();
		}
		if (v instanceof Number) {
			return toDecimal(v);
		}
		return v;
	}

	private static boolean isUnset(Object n) {
		return n == null || n instanceof String && (((String) n).trim().isEmpty() || "0".equals(n))
				|| n instanceof BigDecimal && ((BigDecimal) n).signum() == 0;
	}

	public static boolean eq(Object a, Object b) {
		Object x = norm(a);
		Object y = norm(b);
		if (x == null || y == null) {
			return isUnset(x) && isUnset(y);
		}
		if (x instanceof Date || y instanceof Date) {
			Date dx = toDate(x);
			Date dy = toDate(y);
			return dx != null && dy != null && dx.getTime() == dy.getTime();
		}
		if (x instanceof BigDecimal || y instanceof BigDecimal) {
			BigDecimal dx = toDecimal(x);
			BigDecimal dy = toDecimal(y);
			return dx != null && dy != null ? dx.compareTo(dy) == 0 : x.toString().equals(y.toString());
		}
		return x.toString().equals(y.toString());
	}

	/** Orders two values; null when they cannot be compared (an unset value compares with nothing). */
	public static Integer compare(Object a, Object b) {
		Object x = norm(a);
		Object y = norm(b);
		if (x == null || y == null) {
			return null;
		}
		if (x instanceof Date || y instanceof Date) {
			Date dx = toDate(x);
			Date dy = toDate(y);
			return dx == null || dy == null ? null : dx.compareTo(dy);
		}
		if (x instanceof BigDecimal || y instanceof BigDecimal) {
			BigDecimal dx = toDecimal(x);
			BigDecimal dy = toDecimal(y);
			if (dx != null && dy != null) {
				return dx.compareTo(dy);
			}
		}
		return x.toString().compareTo(y.toString());
	}

	public static boolean in(Object v, Object set) {
		if (set instanceof Collection) {
			for (Object o : (Collection<?>) set) {
				if (eq(v, o)) {
					return true;
				}
			}
			return false;
		}
		if (set instanceof Object[]) {
			for (Object o : (Object[]) set) {
				if (eq(v, o)) {
					return true;
				}
			}
			return false;
		}
		if (set != null && set.getClass().isArray()) {
			for (int i = 0; i < java.lang.reflect.Array.getLength(set); i++) {
				if (eq(v, java.lang.reflect.Array.get(set, i))) {
					return true;
				}
			}
			return false;
		}
		return eq(v, set);
	}

	public static String str(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof DynamicObject) {
			return str(((DynamicObject) v).getPkValue());
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		if (v instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
		}
		return v.toString();
	}

	public static long toLong(Object v) {
		Object n = norm(v);
		if (n instanceof BigDecimal) {
			return ((BigDecimal) n).longValue();
		}
		if (n instanceof String && !((String) n).trim().isEmpty()) {
			return new BigDecimal(((String) n).trim()).longValue();
		}
		return 0L;
	}

	public static boolean toBoolean(Object v) {
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof String) {
			return "1".equals(v) || "true".equalsIgnoreCase((String) v);
		}
		return v instanceof Number && ((Number) v).doubleValue() != 0;
	}

	public static BigDecimal toDecimal(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
			return BigDecimal.valueOf(((Number) v).longValue());
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		try {
			return new BigDecimal(v.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Date toDate(Object v) {
		if (v == null || v instanceof Date) {
			return (Date) v;
		}
		String s = v.toString().trim();
		for (String f : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
			try {
				SimpleDateFormat fmt = new SimpleDateFormat(f);
				fmt.setLenient(false);
				if (s.length() == f.length()) {
					return fmt.parse(s);
				}
			} catch (ParseException e) {
				// not in this form
			}
		}
		return null;
	}
}
