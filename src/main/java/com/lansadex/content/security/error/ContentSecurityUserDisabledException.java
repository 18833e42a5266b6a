package com.lansadex.content.security.error;

import com.lansadex.content.ContentRuntimeException;

/**
 * Exception thrown when a disabled user is attempting to login.
 *
 */
public class ContentSecurityUserDisabledException extends ContentSecurityException
{
  public ContentSecurityUserDisabledException(String debugMessage, String userName)
  {
    // The user name is the only replacement parameter in the localized message.
    super(debugMessage, "SecurityUserDisabled", ContentRuntimeException.createParams(userName));
  }
}
