package com.lansadex.util.evaluator;

/**
 * A {@link MappedEvaluatorBase} that allows chaining
 * of sequences of evaluators.
 */

public class MappedSequencedEvaluatorBase
	extends MappedEvaluatorBase
	{
	/**
	 * Add an Evaluator to the list of evaluators to be tried
	 * for evaluating a symbol.
	 */

	protected void add(String symbol, Evaluator delegate)
		{
		// The cast assumes every delegate in this map was stored by this method as a
		// SequencedEvaluator.
		SequencedEvaluator sequencer = (SequencedEvaluator)getDelegate(symbol);
		if(null == sequencer)
			{
			sequencer = new SequencedEvaluator();
			putDelegate(symbol, sequencer);
			}
		sequencer.add(delegate);
		}
	}
