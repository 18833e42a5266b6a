package com.lansadex.content;

/**
 * An object referred to by a name does not exist.
 */
public class DoesNotExistException extends ContentException {

  /**
   * Create a new instance of DoesNotExistException.
   */
  public DoesNotExistException() {
  }

  /**
   * Create a new instance of DoesNotExistException with the given formal parameters, display string,
   * and message parameters.
   * @param formalParameter the name of the parameter that caused the error
   * @param displayString the user-facing text
   * @param messageParameters the parameters for the message, if it's a format.
   */
  public DoesNotExistException(String formalParameter, 
                               String displayString, 
                               String[] messageParameters) {
    // The parameter name, display text and format arguments are all passed to ContentException
    // unchanged.
    super(formalParameter, displayString, messageParameters);
  }

  /**
   * Create a new instance of DoesNotExistException with the given message.
   * @param message the user-facing error message.
   */
  public DoesNotExistException(String message) {
    // The message is passed to ContentException unchanged; callers that catch
    // DoesNotExistException also catch DeletedException.
    super(message);
  }
}
