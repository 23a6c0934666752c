// Stand-in for the business platform: the formula engine; only the variable names of a formula, in order of
// first appearance (identifiers that are not numbers).
package kd.bos.formula;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormulaEngine {
	private static final Pattern VARIABLE = Pattern.compile("[A-Za-z_\\u4e00-\\u9fa5][\\w\\u4e00-\\u9fa5.]*");

	public static String[] extractVariables(String formula) {
		Set<String> names = new LinkedHashSet<>();
		Matcher m = VARIABLE.matcher(formula == null ? "" : formula);
		while (m.find()) {
			names.add(m.group());
		}
		return names.toArray(new String[0]);
	}
}
