/*
 * Adapts one reflected handler method to Evaluator by passing a primitive's target, symbol,
 * arguments and context as the method's four parameters. A void return type, detected once at
 * construction, yields the shared void result; any other return value is wrapped as a value
 * result.
 */
package com.lansadex.util.evaluator;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HandlerEvaluator
	implements Evaluator
	{

	public HandlerEvaluator(Object handler, Method method)
		{
		this.handler = handler;
		this.method = method;
		isVoid = voidClass == method.getReturnType();
		}

	public Result evaluate(Primitive primitive)
		{
		Result result = null;
		try
			{
			Object[] arguments =
				{
				primitive.getTarget(), primitive.getSymbol(), primitive.getArguments(), primitive.getContext()
				};
			Object returnValue = method.invoke(handler, arguments);
			result = isVoid ? EvaluatorFactory.makeVoidResult() : EvaluatorFactory.makeResult(returnValue);
			}
		catch(IllegalArgumentException e)
			{
			// ignore
			}
		catch(InvocationTargetException e)
			{
			// catch the specific legitimate exceptions
			Throwable thrown = e.getTargetException();
			// An IllegalArgumentException or ClassCastException thrown by the handler, like a
			// mismatched call caught above, means the primitive is not handled, so evaluate
			// returns null.
			if(thrown instanceof IllegalArgumentException || thrown instanceof ClassCastException)
				{
				// ignore
				}
			else
				{
				// rethrow any portal exceptions
				if(thrown instanceof ContentRuntimeException)
					{
					ContentRuntimeException cre = (ContentRuntimeException)thrown;
					throw cre;
					}
				else
					{
					ContentSystem.err.println("unexpected exception from evaluation method:");
					thrown.printStackTrace(ContentSystem.err);
					// Other failures are printed with their stack trace to ContentSystem.err and
					// then wrapped in a ContentRuntimeException.
					throw new ContentRuntimeException("unexpected exception from evaluation method", thrown);
					}
				}
			}
		catch(IllegalAccessException e)
			{
			ContentSystem.err.println("unexpected exception from evaluation method:");
			e.printStackTrace(ContentSystem.err);
			throw new ContentRuntimeException("unexpected exception from evaluation method", e);
			}
		return result;
		}

	private final Object handler;
	private final Method method;
	private final boolean isVoid;

	private static final Class voidClass = void.class;
	}
