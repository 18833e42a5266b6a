package com.lansadex.util.evaluator;

/**
 * An Evaluator that allows different Evaluators to be selected
 * by means of a symbol.
 * If the symbol is unrecognized, the primitive remains unevaluated.
 */

public class MappedEvaluator
	extends MappedEvaluatorBase
	{
	public Evaluator putDelegate(String symbol, Evaluator delegate)
		{ return super.putDelegate(symbol, delegate); }
	}
