package com.lansadex.util;

/**
 * Deferred operation whose result is produced by execute().
 */
public interface Operator {
	/**
	 * Executes the operation encapsulated by this operator.
	 *
	 * @return The result of the operation
	 *
	 * @throws Exception if exception is thrown
	 */
	Object execute() throws Exception;
}
