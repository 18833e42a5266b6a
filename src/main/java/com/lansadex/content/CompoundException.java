package com.lansadex.content;

import java.util.Collection;

/**
 * This is a "super class" of a number of related exceptions
 */
public abstract class CompoundException extends ContentException {

	/**
	 * Default constructor
	 */
	public CompoundException() {
	}

	/**
	 * Constructs a new CompoundException
	 */
	public CompoundException(String s) {
		// Subclasses report the individual failures through getFailures.
		super(s);
	}

	/**
	 * Gets all the enclosed ContentExceptions
	 */
	abstract Collection getFailures();
}
