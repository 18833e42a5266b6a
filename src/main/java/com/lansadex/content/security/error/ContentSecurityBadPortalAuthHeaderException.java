package com.lansadex.content.security.error;

/**
 * Exception indicating portal request has an incorrectly formatted
 * authentication header.
 */
public class ContentSecurityBadPortalAuthHeaderException extends ContentSecurityPortalAuthenticationException
{

  public ContentSecurityBadPortalAuthHeaderException()
  {
    // There are no replacement parameters and no debug message. The key selects the localized
    // text.
    super("SecurityBadPortalAuthHeader", null);
  }
}
