package com.lansadex.util.evaluator;

import java.util.Map;

/**
 * An evaluator that provides simple variable lookup functionality.
 */

public class LookupEvaluator
	implements Evaluator
	{

	/**
	 * Create a LookupEvaluator with an explicitly-given look-up table.
	 * The <var>valueMap</var> contains a set of (String, java.lang.Object) value pairs.
	 * This class's {@link #evaluate evaluate} method will only return a
	 * {@link Result} if presented with a Primitive that is a simple variable
	 * (with no target and no arguments) whose name is matched by one of the keys
	 * in the map.
	 */

	public LookupEvaluator(Map valueMap)
		{ this.valueMap = valueMap; }

	public Result evaluate(Primitive primitive)
		{
		Result result = null;
		// Only primitives with no target and no arguments are looked up.
		if(primitive.isVariable())
			{
			String symbol = primitive.getSymbol();
			// containsKey lets a key mapped to null produce a value result of null, unlike an
			// absent key.
			if(valueMap.containsKey(symbol))
				{ result = EvaluatorFactory.makeResult(valueMap.get(symbol)); }
			}
		return result;
		}

	private final Map valueMap;
	}
