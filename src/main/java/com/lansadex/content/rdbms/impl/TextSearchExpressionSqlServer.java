/*
 * SQL Server variant: trims both column and pattern, except for long text, which is compared
 * untrimmed.
 */
package com.lansadex.content.rdbms.impl;

public class TextSearchExpressionSqlServer extends TextSearchExpression {
	protected String generateColumnExpression(String columnName) {
		if (longText) {
			return columnName;
		}

		StringBuffer buf = new StringBuffer();
		buf.append("RTRIM(LTRIM(").append(columnName).append("))");

		return buf.toString();
	}

	protected String generatePattern(String pattern) {
		if (!longText) {
			pattern = pattern.trim();
		}
		pattern = super.generatePattern(pattern);
		// Runs after the base steps so that '[', which SQL Server LIKE reads as the start of a
		// character set, is matched literally through '~'.
		pattern = escape(pattern, '[');
		return pattern;
	}
}
