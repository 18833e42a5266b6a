/*
 * Every getter adds the prefix to the key and asks ContentSystem. get(key) throws when there is no
 * value, while the typed getters catch any failure and return their default.
 */
package com.lansadex.content.rdbms.impl;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.error.DataDatabaseException;
import com.lansadex.content.data.error.DataException;

/**
 * Reads properties under the "com.lansadex.content.rdbms." prefix, with values trimmed.
 */
public class RdbmsSysprop {

	public static String get(String key) throws DataException {
		return get(key, null, true);
	}

	/**
	 * Passes notNullRequired as false, so a missing key yields the default, which may itself be
	 * null.
	 */
	public static String get(String key, String defaultValue) {
		try {
			return get(key, defaultValue, false);
		} catch (DataException e) {
			return null;
		}
	}

	public static String get(String key, String defaultValue,
			boolean notNullRequired) throws DataException {
		String value = ContentSystem.getProperty(KEY_PREFIX + key,
				defaultValue);

		if (value != null) {
			value = value.trim();
		}

		if (notNullRequired && (value == null)) {
			throw new DataDatabaseException(
					"ContentSystem.getProperty(\"com.lansadex.content.rdbms."
							+ key + "\") == null");
		}

		return value;
	}

	/**
	 * Unlike the other getters, the password is not read through get and is not trimmed.
	 */
	public static String getPassword(String key, String defaultValue) {
		return ContentSystem.getPassword(KEY_PREFIX + key, defaultValue);
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		try {
			// Case-insensitive: "TRUE" gives true, while "yes" or "1" give false, not the default.
			return (get(key, String.valueOf(defaultValue), false)).toLowerCase()
					.equals("true");
		} catch (Throwable t) {
		}

		return defaultValue;
	}

	public static int getInt(String key, int defaultValue) {
		try {
			// The value is trimmed before parsing, so " 42 " gives 42; text like "4x" or a number
			// beyond int range throws inside and returns the default.
			return Integer.parseInt(get(key, String.valueOf(defaultValue),
					false));
		} catch (Throwable t) {
		}

		return defaultValue;
	}

	public static long getLong(String key, long defaultValue) {
		try {
			return Long.parseLong(get(key, String.valueOf(defaultValue), false));
		} catch (Throwable t) {
		}

		return defaultValue;
	}

	private static final String KEY_PREFIX = "com.lansadex.content.rdbms.";
}
