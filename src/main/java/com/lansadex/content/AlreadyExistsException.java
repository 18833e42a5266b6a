package com.lansadex.content;

/**
 * This exception is a "super class" of all AlreadyExists exceptions.
 */
public class AlreadyExistsException extends ContentException {

	public AlreadyExistsException() {
	}
	
	public AlreadyExistsException(String s) {
		super(s);
	}
}
