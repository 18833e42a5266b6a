/*
 * Oracle variant: compares the trimmed, upper-cased column with a trimmed, upper-cased pattern, so
 * the search ignores case, and it rejects long text. Example: " ab*" becomes AB%.
 */
package com.lansadex.content.rdbms.impl;

public class TextSearchExpressionOracle extends TextSearchExpression {
	protected String generateColumnExpression(String columnName) {
		if (longText)
			throw new UnsupportedOperationException(
					"Oracle does not support long text searches");

		StringBuffer buf = new StringBuffer();
		buf.append("UPPER(TRIM(").append(columnName).append("))");

		return buf.toString();
	}

	protected String generatePattern(String pattern) {
		if (longText)
			throw new UnsupportedOperationException(
					"Oracle does not support long text searches");

		// Upper-casing before the base steps leaves the wildcards and escape marks as they are.
		pattern = pattern.trim();
		pattern = pattern.toUpperCase();
		pattern = super.generatePattern(pattern);
		return pattern;
	}
}
