package com.lansadex.content;

/**
 * Unsupported code found; working on it.
 */
public class NotImplementedYetException extends ContentRuntimeException {

  /**
   * Creates the exception with no message.
   */
  public NotImplementedYetException() {
  }

  public NotImplementedYetException(String message) {
    super(message);
  }

}
