package com.lansadex.util.evaluator;

/**
 * An {@link Evaluator} that is for all practical purposes &quot;targeted&quot;.
 * This is useful when enclosing a target-meaningless evaluator (such as most
 * conventional CMS evaluators) in an augmented evaluator that can manipulate
 * the data set used by the enclosed evaluator.
 */

public class ImpliedTargetEvaluator
	implements Evaluator
	{

	/**
	 * Construct an evaluator that implicitly applies <b>target</b> to every simple
	 * primitive provided to <b>delegate</b>.
	 */

	public ImpliedTargetEvaluator(Object target, Evaluator delegate)
		{
		this.target = target;
	 	this.delegate = delegate;
	 	}

	public Result evaluate(Primitive primitive)
		{
		Result result = null;
		// Only target-free primitives are handled; targeted ones get null. The replacement target
		// turns variables into attributes and functions into methods.
		if(primitive.isSimple())
			{
			result = delegate.evaluate(EvaluatorFactory.makePrimitive(target, primitive.getSymbol(), primitive.getArguments(), primitive.getContext()));
			}
		return result;
		}

	private final Object target;
	private final Evaluator delegate;
	}
