package com.lansadex.util.evaluator;

import java.util.Map;

/**
 * <p>
 * This interface implements a protocol by which clients can obtain results from a (potentially complex)
 * program (&quot;evaluation&quot;) without having to know any detail of the program itself.
 * Programs, once written, can then be reused.
 * </p><p>
 * A client that wishes to obtain results submits a <code>Primitive</code> consisting of
 * an optional target, a symbol that names a variable, attribute, function or method, and,
 * for functions and methods, a list of arguments.
 * </p><p>
 * An Evaluator is free to decide what facilities it will provide.
 * One recommended facility allows evaluation of a named argument-free object by looking
 * it up in some table
 * (this is for example similar to the way variables in program source map to a value).
 * Alternatively, the facility might provide access to some function with a fixed
 * parameter list.
 * </p><p>
 * An Evaluator's response to a <code>Primitive</code>, and the operation invoked in
 * order to make the response, need not be uniform.
 * </p>
 * Clients may implement specific Evaluators, and may also implement arbitrary Java
 * objects with Evaluator-specific behavior with this interface.
 */

public interface Evaluator
	{

	/**
	 * The result of evaluating a Primitive.
	 * This may be either a value or &quot;void&quot;.
	 */

	public interface Result
		{
		/**
		 * True means evaluation succeeded with no value, which differs from a null Result meaning
		 * no evaluation.
		 */
		boolean isVoid();
		Object getValue();
		}

	/**
	 * The description of something to be evaluated.  See
	 * {@link #evaluate Evaluator.evaluate}.
	 * <p>
	 * It is somewhat odd and inefficient to get/set the arguments as
	 * an <code>Object[]</code> array, as this implies that the
	 * Evaluator implementation must either contain or generate
	 * the <code>Object</code> that it will copy into the array.
	 * Users of this interface are encouraged to try and avoid
	 * redundant copy operations.
	 */

	public interface Primitive
		{
		/**
		 * If non-null, this Primitive should be evaluated using the given target.
		 * @return a java.lang.Object, or <code>null</code>
		 */

		Object getTarget();

		/**
		 * If not a target, this is the symbol that means something to the Evaluator.
		 * If it is a target, it is an attribute or method name.
		 * @return a java.lang.String
		 */

		String getSymbol();

		/**
		 * Callers may obtain the argument array.
		 * However, callers should not rely upon operations like
		 * <code>contains</code> or <code>indexOf</code> working when
		 * applied to the result array.
		 * @return either an array of <code>Object</code>s
		 * or a <code>null</code> value.
		 */

		Object[] getArguments();

		/**
		 * A context map encoding data that may be of use in interpreting this Primitive.
		 * This may be an arbitrary String-valued map, or it may be null to indicate that
		 * any context is evaluated in an unspecified way.
		 */

		Map getContext();

		/**
		 * If this Primitive denotes a value, it is a variable, if it denotes a function,
		 * it is global.
		 * Equivalent to <code>getTarget() == null</code>, provided for clarity.
		 */

		boolean isSimple();

		/**
		 * If this Primitive denotes an attribute or method, it is a member of an
		 * object or sequence.
		 * Equivalent to <code>getTarget() != null</code>, provided for clarity.
		 */

		boolean isMember();

		/**
		 * If this Primitive denotes a function or method.
		 * Equivalent to <code>getArguments() != null</code>, provided for clarity.
		 */

		boolean isCall();

		/**
		 * If this Primitive denotes a value, as opposed to a function.
		 * Equivalent to <code>getArguments() == null</code>, provided for clarity.
		 */

		boolean isValue();

		/**
		 * If this Primitive denotes a variable, as opposed to an attribute,
		 * function or method.
		 * Equivalent to <code>getTarget() == null && getArguments() == null</code>, provided for clarity.
		 */

		boolean isVariable();

		/**
		 * If this Primitive denotes an attribute, as opposed to an variable,
		 * function or method.
		 * Equivalent to <code>getTarget() != null && getArguments() == null</code>, provided for clarity.
		 */

		boolean isAttribute();

		/**
		 * If this Primitive denotes a function, as opposed to an variable,
		 * method or attribute.
		 * Equivalent to <code>getTarget() == null && getArguments() != null</code>, provided for clarity.
		 */

		boolean isFunction();

		/**
		 * If this Primitive denotes a method, as opposed to an variable,
		 * function or attribute.
		 * Equivalent to <code>getTarget() != null && getArguments() != null</code>, provided for clarity.
		 */

		boolean isMethod();
		}

	/**
	 * Evaluate a Primitive according to the protocol
	 *
	 * @param primitive The thing to be evaluated.
	 * @return null if evaluation is not possible with this primitive,
	 * or an implementation which may or may not be void.
	 *
	 * @see Primitive
	 */

	Result evaluate(Primitive primitive);
	}
