package com.lansadex.util.evaluator;

/**
 * An interface class for registration of evaluation handlers
 *
 * @see HandlerManager
 */

public interface HandlerRegistrar
	{

	/**
	 * Register a handler method with the registrar.
	 * A valid method must have the following signature: <pre><code>
	 *     method(Object target, {@link String java.lang.String} symbol,
	 *         Object[] arguments, {@link java.util.Map java.util.Map} context)
	 * </code></pre>
	 *
	 * @param symbol the symbol used to invoke the method.
	 * @param handler the object that the method should be invoked upon.
	 * @param methodName the name of the method which is expected to have the signature shown above.
	 *
	 * @throws IllegalArgumentException if the method is inappropriate or does not exist.
	 */

	void registerHandler(String symbol, Object handler, String methodName);
	}
