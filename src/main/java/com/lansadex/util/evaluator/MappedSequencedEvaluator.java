package com.lansadex.util.evaluator;

/**
 * A {@link Evaluator} that allows different Evaluators to be selected
 * by means of a symbol.
 * If the symbol is unrecognized, the primitive remains unevaluated.
 * <p>
 * Symbol matching may be repeatedly tried by different {@link Evaluator}s,
 * in the order in which they were added.
 */

public class MappedSequencedEvaluator
	extends MappedSequencedEvaluatorBase
	{
	/**
	 * Add an Evaluator to the list of evaluators to be tried
	 * for evaluating a symbol.
	 */

	public void add(String symbol, Evaluator delegate)
		{ super.add(symbol, delegate); }
	}
