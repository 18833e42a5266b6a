package com.lansadex.content.template.impl;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.template.HypertextGenerationContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
TemplateFunction:
	Since lookups are needed for implementations based on name (for a
TemplateFunction) we use a map.

@todo a hierarchical map would be better, allowing for class-relative as well as package relative implementations;
 intelligence is needed to get the right thing back if several hierarchical levels resolve to different but
 valid results.
*/
public class FunctionManager {

// external interface:
//
	/**
	Register the given method as the implementation for the function with the given name.
	@return any Method that was previously registered for this function.
	*/
	static public Method registerFunction(String name, Method functionMethod) {

		// Building the Invoker resolves the declaring class's public no-arg constructor and its
		// optional setContext right away. A method whose class lacks that constructor therefore
		// fails here with ContentRuntimeException, not when the function is called.
		Invoker newInvoker = new Invoker(functionMethod);
		// A later registration under the same name replaces the earlier one. Names are matched
		// exactly, case included.
		Invoker oldInvoker = (Invoker) invokerMap.put(name, newInvoker);
		return null==oldInvoker ? null : oldInvoker.getFunctionMethod();
	}

	/**
	Find an invoker for the named function and call on it to invoke the method.
	The context helper provides context like output facilities.
	Arguments have already been evaluated & are passed in here.
	*/
    public static Object invokeFunction(String functionName, HypertextGenerationContext context, Object[] arguments)
            throws UndefinedFunctionException {

		Object returnValue = null;

		// Lookup is by exact name. An unregistered name throws UndefinedFunctionException rather
		// than returning null.
		Invoker invoker = (Invoker) invokerMap.get(functionName);

		if (null == invoker) {
			throw new UndefinedFunctionException(functionName);
		}
		
		// Each call gets a fresh implementor instance; see Invoker.invoke.
		returnValue = invoker.invoke(arguments, context);

		return returnValue;
	}

	/**
	Find and return the given function implementation, or null if none.
	*/
	static public Method getFunctionRegistration(String functionName) {

		Invoker invoker = (Invoker) invokerMap.get(functionName);
		return null == invoker ? null : invoker.getFunctionMethod();
	}

	/**
	Return the class of the HypertextGenerationContext, which is used in searching for custom methods.
	*/
	static Class htgcClass;

	/**
	 * The class is resolved once and cached. The method is synchronized, so concurrent first calls
	 * see a single assignment.
	 */
	static synchronized Class htgc() {
		if (null == htgcClass) htgcClass = classForName("com.lansadex.content.template.HypertextGenerationContext");
		return htgcClass;
	}

// map from function names to implementations
//
	static private Map invokerMap = new HashMap();

// utility methods
//
	/**
	forName throws ClassNotFoundException, a checked exception.  We don't know how to do anything clever with this at the
	moment, so just rethrow it as an NoClassDefFoundError.
	
	This method is probably generally useful and could be moved somewhere else.
	*/
    static Class classForName(String className) {
        try {
			Class result = Class.forName(className);
			return result;
		} catch(ClassNotFoundException e) {
			// Turns the checked ClassNotFoundException into an Error so callers need no throws
			// clause. Only the message is carried over, not the cause.
			throw new NoClassDefFoundError(e.getMessage());
		}
    }
    
/**
Exception thrown if the named function could not be found
*/
	public static class UndefinedFunctionException extends ContentException {

		public UndefinedFunctionException(String functionName) {
			super(
				"Undefined function: " + functionName,
					"UndefinedFunction", new String[] { functionName });
		}

	}

/**
Remember an invoker in the Invoker map. Given a method to implement, we try to construct a Class to make it reusable.
*/
	private static class Invoker {

		/**
		 * A method can only be registered if its declaring class has a public no-arg constructor,
		 * because a new instance of that class is created for every call.
		 */
		public Invoker(Method m) {

			try {
				implementorClass = m.getDeclaringClass();

				// getConstructor() finds only a public constructor. A NoSuchMethodException here
				// becomes a ContentRuntimeException through the outer catch.
				implementorConstructor = implementorClass.getConstructor();
				constructorArguments = new Object[0];
	
				try {
					// getDeclaredMethod looks only at the declaring class itself, not its
					// superclasses. The parameter type must be exactly HypertextGenerationContext.
					environmentSetter = implementorClass.getDeclaredMethod("setContext", new Class[] { htgc() });
				} catch (NoSuchMethodException e) {
					// setContext(HypertextGenerationContext) is optional
				}
	
				functionImplementation = m;
				Class[] parameterTypes = functionImplementation.getParameterTypes();
				parameterCount = (short) parameterTypes.length;
				// A method with exactly one array parameter, e.g. f(Object[] args), receives all
				// template arguments packed into that array. Any other method gets them spread one
				// per parameter.
				isVariadic = (1==parameterCount) && (parameterTypes[0].isArray());
			} catch (Exception e) {
				throw new ContentRuntimeException("" + e);
			}
		}
		
		// catch-all invocation interface:
		//
		public Object invoke(Object[] argumentArray, HypertextGenerationContext hgc) {
			Object returnValue = null;

			try {
				// construct new instance of desired class & invoke the given method
				Object implementor = implementorConstructor.newInstance(constructorArguments);
				if (null != environmentSetter) {
					// setContext runs before the function itself, so the function can already use
					// the context.
					environmentSetter.invoke(implementor, hgc);
				}
	
				// Without wrapping, Method.invoke would spread the array, and three arguments to
				// f(Object[]) would fail as a count mismatch. Wrapped, f receives the three as one
				// array.
				Object[] invoke_argv = isVariadic ? new Object[] { argumentArray } : argumentArray;
				returnValue = functionImplementation.invoke(implementor, invoke_argv);
			} catch (InstantiationException e) {
				throw new TemplateEvaluationException(e.getMessage());
			} catch (InvocationTargetException e) {
				// Only the target exception's message is kept. Unchecked exceptions from invoke,
				// such as IllegalArgumentException, propagate unchanged.
				throw new TemplateEvaluationException(e.getTargetException().getMessage());
			} catch (IllegalAccessException e) {
				throw new TemplateEvaluationException(e.getMessage());
			} finally {
			}
			
			return returnValue;
		}

		public Method getFunctionMethod() { return functionImplementation; }

		private Class implementorClass;
		private Constructor implementorConstructor;
		private Object[] constructorArguments;

		private Method environmentSetter = null;

		private Method functionImplementation;
		private short parameterCount;
		private boolean isVariadic;
	}

}
