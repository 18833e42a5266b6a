package com.lansadex.content.security.error;

/**
 * Exception indicating that a login token is invalid.
 *
 */
public class ContentSecurityInvalidLoginTokenException extends ContentSecurityException
{
  public ContentSecurityInvalidLoginTokenException(String debugMessage)
  {
    // No replacement parameters are passed, so only the debug message carries details.
    super(debugMessage, "SecurityInvalidLoginToken",  null);
  }
}
