// Stand-in for the business platform: a query condition (property, operator, value) with and/or nests.
// and/or change the filter they are called on and return it. test() evaluates it against a record's values.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.host.Values;

public class QFilter implements Serializable {
	private static final Pattern TERM = Pattern.compile(
			"\\s*([\\w.]+)\\s*(=|!=|<>|>=|<=|>|<|not in|in|like|is not null|is null)\\s*(.*?)\\s*", Pattern.CASE_INSENSITIVE);
	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	public QFilter and(QFilter filter) {
		nests.add(new Object[] {Boolean.TRUE, filter});
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		nests.add(new Object[] {Boolean.FALSE, filter});
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] {this};
	}

	/** A filter from a plain expression such as "billstatus ='C' and costtype =?", '?' taking the parameters in order. */
	public static QFilter of(String expr, Object... params) {
		String[] parts = expr.split("(?i)\\s+(?=(and|or)\\s)");
		QFilter result = null;
		int p = 0;
		for (String part : parts) {
			boolean isAnd = true;
			String term = part.trim();
			if (result != null) {
				isAnd = term.toLowerCase().startsWith("and");
				term = term.substring(isAnd ? 3 : 2);
			}
			Matcher m = TERM.matcher(term);
			if (!m.matches()) {
				throw new IllegalArgumentException("filter " + expr);
			}
			String text = m.group(3);
			Object v;
			if ("?".equals(text)) {
				v = params[p++];
			} else if (text.startsWith("'")) {
				v = text.substring(1, text.length() - 1);
			} else {
				v = text.isEmpty() ? null : Values.toDecimal(text);
			}
			QFilter f = new QFilter(m.group(1), m.group(2), v);
			result = result == null ? f : isAnd ? result.and(f) : result.or(f);
		}
		return result;
	}

	/** Collects the property paths this filter reads. */
	public void collectProperties(Collection<String> out) {
		if (!Character.isDigit(property.charAt(0))) {
			out.add(property);
		}
		for (Object[] n : nests) {
			((QFilter) n[1]).collectProperties(out);
		}
	}

	/** Evaluates the filter; the resolver gives the value of a property path. */
	public boolean test(Function<String, Object> resolver) {
		Object v = Character.isDigit(property.charAt(0)) ? property : resolver.apply(property);
		boolean r = compare(v);
		for (Object[] n : nests) {
			boolean next = ((QFilter) n[1]).test(resolver);
			r = (Boolean) n[0] ? r && next : r || next;
		}
		return r;
	}

	private boolean compare(Object v) {
		Integer c;
		switch (cp) {
			case "=":
				return Values.eq(v, value);
			case "!=":
			case "<>":
				return !Values.eq(v, value);
			case "in":
				return Values.in(v, value);
			case "not in":
				return !Values.in(v, value);
			case ">":
				c = Values.compare(v, value);
				return c != null && c > 0;
			case ">=":
				c = Values.compare(v, value);
				return c != null && c >= 0;
			case "<":
				c = Values.compare(v, value);
				return c != null && c < 0;
			case "<=":
				c = Values.compare(v, value);
				return c != null && c <= 0;
			case "like":
				String regex = String.valueOf(value).replace("%", ".*").replace("_", ".");
				return v != null && Values.str(v).matches(regex);
			case "is null":
				return Values.eq(v, null);
			case "is not null":
				return !Values.eq(v, null);
			default:
				throw new IllegalArgumentException("operator " + cp);
		}
	}

	@Override
	public String toString() {
		return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " +" + nests.size());
	}
}
