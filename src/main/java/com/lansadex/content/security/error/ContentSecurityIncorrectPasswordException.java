/*
 * Authentication error for a wrong password, keyed to "SecurityIncorrectPassword" with the user
 * name as its only parameter.
 */
package com.lansadex.content.security.error;

import com.lansadex.content.ContentRuntimeException;

/**
 * Incorrect password during authentication.
 */
public class ContentSecurityIncorrectPasswordException extends ContentSecurityException
{
  public ContentSecurityIncorrectPasswordException(String debugMessage, String userName)
  {
    super(debugMessage, "SecurityIncorrectPassword", ContentRuntimeException.createParams(userName));
  }
}
