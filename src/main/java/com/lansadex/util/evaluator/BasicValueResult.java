/*
 * A non-void result that holds a fixed value, which may itself be null.
 */
package com.lansadex.util.evaluator;

class BasicValueResult
	implements Evaluator.Result
	{
	public BasicValueResult(Object value)
		{ this.value = value; }
	public boolean isVoid()
		{ return false; }
	public Object getValue()
		{ return value; }
	private final Object value;
	}
