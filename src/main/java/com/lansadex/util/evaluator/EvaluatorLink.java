package com.lansadex.util.evaluator;

/**
 * An interface identifying a potential data source.
 */

public interface EvaluatorLink
	{
	/**
	 * Get the potential data source.
	 * @return an {@link Evaluator} if this object can be evaluated,
	 * or <b>null</b> if it is not valid.
	 */

	Evaluator getEvaluator();
	}
