/*
 * Registers handler methods under symbols. registerHandler finds a public method taking (Object,
 * String, Object[], Map) on the handler's class, wraps it in a HandlerEvaluator, and appends it
 * through the inherited add to the SequencedEvaluator kept for that symbol.
 */
package com.lansadex.util.evaluator;

import java.lang.reflect.Method;

/**
 * An evaluator that allows easy registration of specific-symbol methods
 * belonging to different objects.  Each method is interrogated via Java reflection
 * for the ability to be used for evaluation purposes.
 */

public class HandlerManager
	extends MappedSequencedEvaluatorBase
	implements HandlerRegistrar
	{

	public void registerHandler(String symbol, Object handler, String methodName)
		{
		Class handlerClass = handler.getClass();
		try
			{
			Method method = handlerClass.getMethod(methodName, requiredParameterTypes);
			Evaluator evaluator = new HandlerEvaluator(handler, method);
			add(symbol, evaluator);
			}
		catch(NoSuchMethodException e)
			{
			// A name with no public method of exactly this signature is reported as an
			// IllegalArgumentException.
			throw new IllegalArgumentException("method " + methodName + " is inappropriate for symbol " + symbol);
			}
		}

	/**
	 * Built during static initialization. The four Class fields below have no initializers, so the
	 * values assigned here stay in them afterwards.
	 */
	private static final Class[] requiredParameterTypes =
		{
		HandlerManager.objectClass == null ? (HandlerManager.objectClass = loadClass("java.lang.Object")) : HandlerManager.objectClass,
		HandlerManager.stringClass == null ? (HandlerManager.stringClass = loadClass("java.lang.String")) : HandlerManager.stringClass,
		HandlerManager.objectArrayClass == null ? (HandlerManager.objectArrayClass = loadClass("[Ljava.lang.Object;")) : HandlerManager.objectArrayClass,
		HandlerManager.mapClass == null ? (HandlerManager.mapClass = loadClass("java.util.Map")) : HandlerManager.mapClass,
		};
	static Class objectClass;
	static Class stringClass;
	static Class objectArrayClass;
	static Class mapClass;

	static Class loadClass(String className)
		{
		try
			{
			return Class.forName(className);
			}
		catch(ClassNotFoundException e)
			{
			// A core class that cannot be found is treated as a linkage failure.
			throw new NoClassDefFoundError(e.getMessage());
			}
		}
	}
