/*
 * Builds the SQL condition for a wildcard text search. generate checks its arguments, records
 * whether the field is long text, then joins a database-specific column expression with a LIKE
 * clause. The user's pattern goes through generatePattern, which escapes SQL wildcards with '~',
 * turns '*' and '?' into '%' and '_', and drops backslashes that mark the next character as
 * literal. Subclasses supply the column form and may adjust the pattern.
 */
package com.lansadex.content.rdbms.impl;

import com.lansadex.content.rdbms.schema.Fields;

public abstract class TextSearchExpression {
	public String generate(String columnName, int fieldType, String pattern) {
		if (columnName == null || columnName.length() == 0
				|| fieldType < 0 || fieldType >= validFieldType.length
				|| !validFieldType[fieldType]) {
			if (columnName == null || columnName.length() == 0)
				throw new IllegalArgumentException(
						"columnName=" + columnName);
			else
				throw new IllegalArgumentException(
						"fieldType=" + fieldType);
		}

		if (pattern == null)
			throw new IllegalArgumentException("pattern=" + pattern);

		// Type 4 marks long text; the field passes this to the subclass hooks called below.
		longText = (fieldType == 4);
		return generateExpression(columnName, pattern);
	}

	protected String generateExpression(String columnName, String pattern) {
		StringBuffer buf = new StringBuffer();
		buf.append(generateColumnExpression(columnName));
		buf.append(generatePatternMatchingExpression(pattern));
		return buf.toString();
	}

	protected abstract String generateColumnExpression(String columnName);

	protected String generatePatternMatchingExpression(String pattern) {
		pattern = generatePattern(pattern);

		pattern = Fields.encodeSql(pattern);

		String unicodePrefix = Fields.unicodePrefix();

		StringBuffer buf = new StringBuffer();
		buf.append(" LIKE ").append(unicodePrefix);
		// '~' is the escape character that the pattern steps insert.
		buf.append("'").append(pattern).append("' ESCAPE N'~'");
		return buf.toString();
	}

	protected String generatePattern(String pattern) {
		// '~' is escaped first so the '~' marks added by the next two steps are not doubled.
		// Example: a*b_c? becomes a*b~_c?, then a%b~_c_.
		pattern = escape(pattern, '~');
		pattern = escape(pattern, '%');
		pattern = escape(pattern, '_');
		pattern = replace(pattern, '*', '%');
		pattern = replace(pattern, '?', '_');
		pattern = evaluate(pattern);
		return pattern;
	}

	protected String escape(String pattern, char ch1) {
		int length = pattern.length();
		StringBuffer buf = new StringBuffer(2 * length);
		int i = 0;
		while (i < length) {
			char ch2 = pattern.charAt(i++);
			if (ch2 == ch1)
				buf.append('~');
			buf.append(ch2);
		}
		return buf.toString();
	}

	protected String replace(String pattern, char ch1, char ch2) {
		int length = pattern.length();
		StringBuffer buf = new StringBuffer(length);
		int i = 0;
		while (i < length) {
			char ch3 = pattern.charAt(i++);
			if (ch3 == ch1) {
				buf.append(ch2);
			} else {
				buf.append(ch3);
				// A backslash shields the next character, so \* stays a literal star, and evaluate
				// then removes the backslash.
				if (ch3 == '\\' && i < length)
					buf.append(pattern.charAt(i++));
			}
		}
		return buf.toString();
	}

	protected String evaluate(String pattern) {
		int length = pattern.length();
		StringBuffer buf = new StringBuffer(length);
		int i = 0;
		while (i < length) {
			char ch = pattern.charAt(i++);
			if (ch != '\\')
				buf.append(ch);
			else if (i < length)
				buf.append(pattern.charAt(i++));
		}
		return buf.toString();
	}

	protected boolean longText;

	/**
	 * Indexed by field type; only 2, 3 and 4 are searchable, and generate rejects values outside 0
	 * to 8 before indexing.
	 */
	protected static final boolean validFieldType[] = new boolean[9];

	static {
		validFieldType[3] = true;
		validFieldType[4] = true;
		validFieldType[2] = true;
	}
}
