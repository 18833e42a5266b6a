package com.lansadex.content.security.error;

/**
 * Security exception raised during portal authentication.
 */
public class ContentSecurityPortalAuthenticationException extends ContentSecurityException
{
  public ContentSecurityPortalAuthenticationException(String key, String [] params)
  {
    // All portal authentication exceptions pass a null debug message, so the key and parameters
    // are the only detail.
    super(null, key, params);
  }
}
