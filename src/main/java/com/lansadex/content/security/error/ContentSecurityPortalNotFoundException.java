package com.lansadex.content.security.error;

/**
 * Portal specified in portal authentication attempt is unknown.
 */
public class ContentSecurityPortalNotFoundException extends ContentSecurityPortalAuthenticationException
{
  public ContentSecurityPortalNotFoundException(String portal)
  {
    // The portal name given in the attempt is the only replacement parameter.
    super("SecurityPortalNotFound", new String [] {portal});
  }
}
