package com.lansadex.util.logger;

/**
 * An exception used by classes implementing the Logger interface. 
 */
public class UninitializedException extends Exception
{
	/**
	 * A checked exception thrown by Logger implementations that are used before they are set up.
	 */
	public UninitializedException() { }
	public UninitializedException(String s) { super(s); }
}
