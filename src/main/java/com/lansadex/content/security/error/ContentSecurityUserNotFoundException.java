package com.lansadex.content.security.error;

import com.lansadex.content.ContentRuntimeException;

/**
 * Security exception thrown when a user cannot be found.
 *
 */
public class ContentSecurityUserNotFoundException extends ContentSecurityException
{
  public ContentSecurityUserNotFoundException(String debugMessage, String userName)
  {
    // The user name that was not found fills the localized message.
    super(debugMessage, "SecurityUserNotFound", ContentRuntimeException.createParams(userName));
  }
}
