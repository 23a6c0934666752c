/*
 * Converts infix arithmetic text into a postfix token list in one shunting-yard pass. Operand
 * characters collect in a buffer, and operators wait on a stack ordered by priority. Parentheses
 * only decide when waiting operators are emitted and never reach the output.
 */
package kd.macc.cad.algox.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * 公式解析
 */
public class FormulaUtil {

	/**
	 * 运算符
	 */
	private static final String OPERATOR = "+-*/";

	/**
	 * Turns an infix formula (operands, + - * / and parentheses) into its postfix token list,
	 * without parentheses. Blanks are skipped. Unbalanced parentheses throw.
	 */
	public static List<String> analyticFormula(String formula) {
		List<String> suffixList = new ArrayList<>();
		Stack<String> opStack = new Stack<>();
		StringBuilder operand = new StringBuilder();
		for (char c : formula.toCharArray()) {
			if (Character.isWhitespace(c)) {
				continue;
			}
			// Any character that is not an operator or a parenthesis extends the current operand,
			// so names like "a1" or numbers like "3.5" stay one token.
			if (OPERATOR.indexOf(c) < 0 && c != '(' && c != ')') {
				operand.append(c);
				continue;
			}
			// An operator or parenthesis ends the pending operand, which has to be emitted before
			// the operator is handled.
			if (operand.length() > 0) {
				suffixList.add(operand.toString());
				operand.setLength(0);
			}
			if (c == '(') {
				opStack.push("(");
			} else if (c == ')') {
				// Emits everything back to the matching "(" and then drops that "(": "(a+b)*c"
				// gives [a, b, +, c, *].
				while (!"(".equals(opStack.peek())) {
					suffixList.add(opStack.pop());
				}
				opStack.pop();
			} else {
				String op = String.valueOf(c);
				// Operators of equal or higher priority leave the stack first, which makes
				// same-priority operators left-associative: "a-b-c" gives [a, b, -, c, -] and
				// "a+b*c" gives [a, b, c, *, +].
				while (!opStack.isEmpty() && !"(".equals(opStack.peek()) && priority(opStack.peek()) >= priority(op)) {
					suffixList.add(opStack.pop());
				}
				opStack.push(op);
			}
		}
		if (operand.length() > 0) {
			suffixList.add(operand.toString());
		}
		// Leftover operators are emitted top first; a "(" still on the stack means it was never
		// closed.
		while (!opStack.isEmpty()) {
			String op = opStack.pop();
			if ("(".equals(op)) {
				throw new IllegalArgumentException("formula parentheses do not match: " + formula);
			}
			suffixList.add(op);
		}
		return suffixList;
	}

	private static int priority(String op) {
		return "*".equals(op) || "/".equals(op) ? 2 : 1;
	}
}
