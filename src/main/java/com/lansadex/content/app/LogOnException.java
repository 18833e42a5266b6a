package com.lansadex.content.app;

import com.lansadex.content.ContentException;

/** Thrown if there is a problem with a log on. */
public class LogOnException extends ContentException {
	/**
	 * The reason code should be one of the constants below; any other int is stored without a
	 * check.
	 */
	public LogOnException(int reason) {
		reasonCode = reason;
	}

	public int getReasonCode() {
		return reasonCode;
	}

	/**
	 * The field is final, so the reason is fixed once the exception is constructed.
	 */
	private final int reasonCode;

	/** The log on was rejected because the site name is bad. */
	public static final int BAD_SITE_NAME = 0;
	/** The log on was rejected because the user name is bad. */
	public static final int BAD_USER_NAME = 1;
	/** The log on was rejected because the password is bad. */
	public static final int BAD_PASSWORD = 2;
}
