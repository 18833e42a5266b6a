package com.lansadex.content.security.error;

/**
 * Portal user with the given id was not found.
 */
public class ContentSecurityPortalUserNotFoundException extends ContentSecurityException
{
  public ContentSecurityPortalUserNotFoundException(int portalUserId)
  {
    // An empty parameter array is passed, so the localized message never includes the user id.
    super(null, "SecurityPortalUserNotFound", new String[0]);
  }
}
