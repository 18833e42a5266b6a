/*
 * Callback contract for inspecting a caught Throwable and rethrowing as needed, plus a
 * DataException subtype that can carry a cause.
 */
package com.lansadex.content.rdbms.impl;

import com.lansadex.content.data.error.DataException;

public interface ExceptionEvaluator
{
	void evaluate(Throwable exception) throws Throwable;

	public static class Error extends DataException
	{
		public Error(String message)
		{
			super(message);
		}

		public Error(String message, Throwable x)
		{
			super(message);
			initCause(x);
		}
	}
}
