package com.lansadex.content;

/**
 * This exception is a "super class" of all Check exceptions.
 */
public class CheckFailedException extends ContentRuntimeException {

	public CheckFailedException() {
	}

	public CheckFailedException(String s) {
		super(s);
	}

}
