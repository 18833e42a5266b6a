package com.lansadex.util.evaluator;

import java.util.Map;

/**
 * A class for generic construction and manipulation of {@link Evaluator}s.
 */

public class EvaluatorFactory
	{
	/**
	 * Create a primitive that denotes a function.
	 * If <code>context</code> is <b>null</b>, it indicates that the global context is used to evaluate the expression.
	 * @param symbol
	 * @param arguments
	 * @param context a String-valued map containing data that may help the evaluator to evaluate the Primitive.
	 */

	static public Evaluator.Primitive makeFunction(String symbol, Object[] arguments, Map context)
		{
		// Only a null array is rejected; an empty array is a valid call with no arguments.
		if(null == arguments)
			{ throw new IllegalArgumentException("a function must have an argument list"); }
		return makePrimitive(null, symbol, arguments, context);
		}

	/**
	 * Create a primitive that denotes a variable (a context-reliant function with no arguments).
	 * This is equivalent to calling {@link #makePrimitive makePrimitive(null, symbol, null, context)}.
	 * @param symbol
	 * @param context a String-valued map containing data that may help the evaluator to evaluate the Primitive.
	 */

	static public Evaluator.Primitive makeVariable(String symbol, Map context)
		{ return makePrimitive(null, symbol, null, context); }

	/**
	 * Create a primitive that denotes a method.
	 * @param target the object on which the method should be invoked.
	 * @param symbol
	 * @param arguments
	 * @param context a String-valued map containing data that may help the evaluator to evaluate the Primitive.
	 */

	static public Evaluator.Primitive makeMethod(Object target, String symbol, Object[] arguments, Map context)
		{
		// Methods need both a target and an argument list, or the primitive would be classed as
		// another kind.
		if(null == arguments)
			{ throw new IllegalArgumentException("an method must have an argument list"); }
		if(null == target)
			{ throw new IllegalArgumentException("a method must have a target"); }
		return makePrimitive(target, symbol, arguments, context);
		}

	/**
	 * Create a primitive that denotes an attribute (a no-arg method).
	 * This is equivalent to calling {@link #makePrimitive makePrimitive(target, symbol, null, context)}.
	 * @param target the object on which the method should be invoked.
	 * @param symbol
	 * @param context a String-valued map containing data that may help the evaluator to evaluate the Primitive.
	 */

	static public Evaluator.Primitive makeAttribute(Object target, String symbol, Map context)
		{
		// Without a target this would be a variable, so null is rejected.
		if(null == target)
			{ throw new IllegalArgumentException("an attribute must have a target"); }
		return makePrimitive(target, symbol, null, context);
		}

	/**
	 * Create a primitive with the given attributes which may or may not conform to any particular convention.
	 * @param target if non-<b>null</b>, the object on which the method should be invoked.
	 * @param symbol
	 * @param arguments if non-<b>null</b>, the arguments to the method.
	 * @param context a String-valued map containing data that may help the evaluator to evaluate the Primitive.
	 */

	static public Evaluator.Primitive makePrimitive(Object target, String symbol, Object[] arguments, Map context)
		{ return new BasicPrimitive(target, symbol, arguments, context); }

	/**
	 * Make a &quot;void&quot; evaluation result.
	 */

	static public Evaluator.Result makeVoidResult()
		{ return THE_VOID_RESULT; }

	/**
	 * Make an evaluation result from a value.
	 * The maximum scope of the result value will be the same as that
	 * of the argument.
	 */

	static public Evaluator.Result makeResult(Object value)
		{ return new BasicValueResult(value); }

	/**
	 * An evaluation result that is void.
	 */

	static private Evaluator.Result THE_VOID_RESULT = new BasicVoidResult();

	}
