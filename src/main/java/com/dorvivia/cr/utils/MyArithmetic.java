/*
 * Recursive-descent evaluator. calculate() resets the shared cursor pos, and expression, term and
 * factor each consume characters from it, one method per precedence level. As a result, * and /
 * bind tighter than + and -, and operators of equal rank apply left to right. No spaces are
 * accepted anywhere.
 */
package com.dorvivia.cr.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Evaluates an arithmetic expression of numbers, + - * / and brackets in BigDecimal.
 * Division keeps scale decimal places, rounded with the given mode. Division by zero throws
 * ArithmeticException; a malformed expression throws IllegalArgumentException.
 */
public class MyArithmetic {

	private String expression;
	private int scale;
	private RoundingMode mode;
	private int pos;

	public MyArithmetic(String expression, int scale, RoundingMode mode) {
		this.expression = expression;
		this.scale = scale;
		this.mode = mode;
	}

	public String calculate() {
		pos = 0;
		BigDecimal value = expression();
		// Anything left after one full expression, such as the ")" in "2)", is an error rather
		// than being ignored.
		if (pos < expression.length()) {
			throw new IllegalArgumentException("Unexpected '" + expression.charAt(pos) + "' at " + pos);
		}
		return value.toPlainString();
	}

	// expression := term (('+' | '-') term)*
	private BigDecimal expression() {
		BigDecimal value = term();
		while (pos < expression.length()) {
			char c = expression.charAt(pos);
			if (c == '+') {
				pos++;
				value = value.add(term());
			} else if (c == '-') {
				pos++;
				value = value.subtract(term());
			} else {
				break;
			}
		}
		return value;
	}

	// term := factor (('*' | '/') factor)*
	private BigDecimal term() {
		BigDecimal value = factor();
		while (pos < expression.length()) {
			char c = expression.charAt(pos);
			if (c == '*') {
				pos++;
				value = value.multiply(factor());
			} else if (c == '/') {
				pos++;
				BigDecimal divisor = factor();
				// Only division rounds. With scale 2 and HALF_UP, "1/3" gives 0.33, while "1*3"
				// stays exact.
				value = value.divide(divisor, scale, mode);
			} else {
				break;
			}
		}
		return value;
	}

	// factor := '-' factor | '(' expression ')' | number
	private BigDecimal factor() {
		if (pos >= expression.length()) {
			throw new IllegalArgumentException("Unexpected end of expression");
		}
		char c = expression.charAt(pos);
		if (c == '-') {
			pos++;
			// Unary minus takes a single factor, so "-2*3" is (-2)*3, "--2" is 2 and "2--3" is 5.
			return factor().negate();
		}
		if (c == '(') {
			pos++;
			BigDecimal value = expression();
			if (pos >= expression.length() || expression.charAt(pos) != ')') {
				throw new IllegalArgumentException("Missing ')'");
			}
			pos++;
			return value;
		}
		int start = pos;
		while (pos < expression.length()
				&& (Character.isDigit(expression.charAt(pos)) || expression.charAt(pos) == '.')) {
			pos++;
		}
		if (start == pos) {
			throw new IllegalArgumentException("Unexpected '" + c + "' at " + pos);
		}
		// The scan accepts any run of digits and dots, so "1.2.3" reaches BigDecimal, whose
		// NumberFormatException is itself an IllegalArgumentException.
		return new BigDecimal(expression.substring(start, pos));
	}
}
