/*
 * Routes each primitive to the delegate registered for its symbol, or returns null for an unknown
 * symbol. putDelegate replaces any earlier delegate for the symbol and returns it.
 */
package com.lansadex.util.evaluator;

import java.util.HashMap;
import java.util.Map;

/**
 * An {@link Evaluator} that selects a delegate Evaluator by the primitive's symbol.
 */

public class MappedEvaluatorBase
	implements Evaluator
	{

	public Result evaluate(Primitive primitive)
		{
		Result result = null;
		// Only the symbol is consulted; the target, arguments and context reach the delegate
		// unchanged.
		Evaluator delegate = (Evaluator)evaluatorMap.get(primitive.getSymbol());
		if(null != delegate)
			{ result = delegate.evaluate(primitive); }
		return result;
		}

	protected Evaluator putDelegate(String symbol, Evaluator delegate)
		{ return (Evaluator)evaluatorMap.put(symbol, delegate); }

	protected Evaluator getDelegate(String symbol)
		{ return (Evaluator)evaluatorMap.get(symbol); }

	private Map evaluatorMap = new HashMap();
	}
