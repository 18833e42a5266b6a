package com.lansadex.content.app;

import com.lansadex.content.ContentException;

/**
* Generic error related to a value of a property.
*/
public class ValueException extends ContentException
{
  /**
   * Passes the debugging output, the reason string and the message
   * parameters on to ContentException.
   */
  public ValueException(String debugMessage, String reason, String[] params)
  {
    // Passes all values on unchanged.
    super(debugMessage, reason, params);
  }
}
