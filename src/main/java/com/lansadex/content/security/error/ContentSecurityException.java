package com.lansadex.content.security.error;

import com.lansadex.content.ContentRuntimeException;

/**
 * Category specific Content Runtime Exception related to security since
 * there is so much peripheral information associated.
 */
public class ContentSecurityException extends ContentRuntimeException
{
  /**
   * The resource key selects the user-facing text, and the replacement parameters fill it in. The
   * debug message is kept separately from the localized text.
   */
  public ContentSecurityException(String debugMessage, String stringResourceKey, String[] replacementParameters)
  {
    super(debugMessage, stringResourceKey, replacementParameters);
  }
}
