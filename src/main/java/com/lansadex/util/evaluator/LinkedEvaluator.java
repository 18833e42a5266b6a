package com.lansadex.util.evaluator;

/**
 * An evaluator that &quot;links&quot; together two other evaluators,
 * one invoked after the other.
 * This may be used to build complex evaluator chains via calls to
 * {@link #add}.
 */

public class LinkedEvaluator
	extends SequencedEvaluatorBase
	{

	/**
	 * The stage is tried before the chain.
	 */
	public LinkedEvaluator(Evaluator stage, Evaluator chain)
		{
		add(stage);
		add(chain);
		}
	}
