package com.lansadex.content.security.error;

/**
 * User identified as a portal user does not subsequently validate.
 */
public class ContentSecurityIncorrectPortalPasswordException extends ContentSecurityPortalAuthenticationException
{
  public ContentSecurityIncorrectPortalPasswordException(String portalName)
  {
    // The portal name is the only replacement parameter. There is no debug message.
    super("SecurityIncorrectPortalPassword", new String[] {portalName});
  }
}
