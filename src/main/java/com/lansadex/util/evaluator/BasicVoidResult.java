/*
 * A void result whose value is always null.
 */
package com.lansadex.util.evaluator;

class BasicVoidResult
	implements Evaluator.Result
	{
	public boolean isVoid()
		{ return true; }
	public Object getValue()
		{ return null; }
	}
