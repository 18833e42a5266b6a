/*
 * Raised by Role.checkPermission when a role lacks a permission.
 */
package com.lansadex.content.security.error;

import com.lansadex.content.ContentRuntimeException;

/**
 * Security exception thrown when a permission check fails.
 *
 */
public class ContentSecurityPermissionDeniedException extends ContentSecurityException
{
  public ContentSecurityPermissionDeniedException(
      String debugMessage,
      String permissionName)
  {
    // The permission name becomes the single replacement parameter of the
    // "SecurityPermissionDenied" message.
    super(debugMessage, "SecurityPermissionDenied",
          ContentRuntimeException.createParams(permissionName));
  }
}
