package com.lansadex.util;

/**
 * A Java exception indicating a software failure (bug) in an application. In
 * general, this exception should be thrown in code if and only if some
 * condition exists which would permit code execution to proceed which
 * knowably would lead to some undefined behavior, such as insertion of data
 * into a data structure that in theory should not allow such data but which in
 * practice will permit it. In such cases we prefer to "fail fast" by throwing
 * an exception.
 * <p>
 * This exception differs from similarly named exceptions such as
 * IllegalArgumentException in two fundamental ways:
 * <menu>
 * <li> IllegalArgumentException should be thrown when the caller to a method has
 * provided a bad argument and only the caller is at fault, not the method.
 * <li> AssertionException should be thrown when the method either believes its
 * own logic is flawed or believes it has discovered a required condition to be
 * true which is not. This belief can be interpreted as a statement that
 * execution in the current state of the system would knowingly lead to undefined
 * behavior.
 * </menu>
 *  
 * @see java.lang.IllegalArgumentException
 */
public class AssertionException extends RuntimeException
{
  /**
   * Fails fast with no message; the stack trace alone has to locate the broken assumption.
   */
  public AssertionException()
  {
    super();
  }

  /**
   * Unchecked, so it can be thrown from any method without a throws clause, and callers are not
   * expected to recover from it.
   */
  public AssertionException(String message)
  {
    super(message);
  }
}
