/*
 * Security exception that carries the DataException behind it and passes that error's message on
 * as the sole replacement parameter.
 */
package com.lansadex.content.security.error;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.data.error.DataException;

/**
 * Security exception wrapping a database error.
 */
public class ContentSecurityDatabaseException extends ContentSecurityException
{
  private DataException dataException = null;

  public ContentSecurityDatabaseException(
      String debugMessage,
      DataException dataException)
  {
    // dataException must not be null, because its message is read while building the arguments.
    super(debugMessage, "SecurityDatabaseException",
          ContentRuntimeException.createParams(dataException.getMessage()));
    this.dataException = dataException;
  }

  public DataException getDataException()
  {
    return dataException;
  }

}
