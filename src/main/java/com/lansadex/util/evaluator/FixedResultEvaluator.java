package com.lansadex.util.evaluator;

/**
 * An {@link Evaluator} whose single result is fixed at object construction time.
 */

public class FixedResultEvaluator
	implements Evaluator
	{

	/**
	 * Construct an instance with a referenced result object.
	 * @param result the result to return for every possible {@link #evaluate evaluation}.
	 */

	public FixedResultEvaluator(Result result)
		{ this.result = result; }

	/**
	 * The primitive is ignored; every call returns the same result, which may be null.
	 */
	public Result evaluate(Primitive primitive)
		{ return result; }

	private final Result result;
	}
