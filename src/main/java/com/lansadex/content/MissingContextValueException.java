package com.lansadex.content;

/**
 * A query or other parameter in the UserContext (or other block)
 * was not set.
 *
 */
public class MissingContextValueException extends ContextException {

  /**
   * Create a new <code>MissingContextValueException</code>.
   */
  public MissingContextValueException(Object key) {
    // The key is kept on the exception and also written into the message text.
    super(key, "No key " + key + " found in context");
  }
}
