/*
 * An immutable Evaluator.Primitive whose kind comes only from which fields are null. A null target
 * makes it simple, and a null argument array makes it a value. For example, a target with a
 * non-null argument array is a method, and a primitive with neither set is a variable.
 */
package com.lansadex.util.evaluator;

import java.util.Map;

class BasicPrimitive
	implements Evaluator.Primitive
	{

	public BasicPrimitive(Object target, String symbol, Object [] arguments, Map context)
		{
		this.target = target;
		this.symbol = symbol;
		this.arguments = arguments;
		this.context = context;
		}

	public Object getTarget() { return target; }
	public String getSymbol() { return symbol; }
	public Object [] getArguments() { return arguments; }
	public Map getContext() { return context; }

	public boolean isSimple()
		{ return null == target; }

	public boolean isMember()
		{ return null != target; }

	public boolean isCall()
		{ return null != arguments; }

	public boolean isValue()
		{ return null == arguments; }

	public boolean isVariable()
		{ return isValue() && isSimple(); }

	public boolean isAttribute()
		{ return isValue() && isMember(); }

	public boolean isFunction()
		{ return isCall() && isSimple(); }

	public boolean isMethod()
		{ return isCall() && isMember(); }

	private final Object target;
	private final String symbol;
	private final Object [] arguments;
	private final Map context;
	}
