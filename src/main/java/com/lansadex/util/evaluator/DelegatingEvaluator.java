package com.lansadex.util.evaluator;

/**
 * An {@link Evaluator} that delegates to another <code>Evaluator</code>.
 */

public class DelegatingEvaluator
	implements Evaluator
	{

	/**
	 * Create an instance with the given delegate.
	 */

	public DelegatingEvaluator(Evaluator delegate)
		{
		this.delegate = delegate;
		}

	/**
	 * Create an instance whose delegate is a {@link RejectingEvaluator}.
	 */

	protected DelegatingEvaluator()
		{
		// Without an explicit delegate, every evaluation goes to a RejectingEvaluator.
		this(DUMMY_EVALUATOR);
		}

	/**
	 * The primitive is passed on unchanged, including a null result from the delegate.
	 */
	public Result evaluate(Primitive primitive)
		{ return delegate.evaluate(primitive); }

	private static final Evaluator DUMMY_EVALUATOR = new RejectingEvaluator();

	private Evaluator delegate;
	}
