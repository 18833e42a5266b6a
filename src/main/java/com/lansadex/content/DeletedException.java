package com.lansadex.content;

/**
 * An object referred to by is currently deleted / in the trash.
 */
public class DeletedException extends DoesNotExistException {

  /**
   * Creates the exception with no message.
   */
  public DeletedException() {
  }

  public DeletedException(String message) {
    super(message);
  }

}
