/*
 * Shared string constants that name activity rights as URI identifiers.
 */
package com.lansadex.content.security;

public interface ActivityRight {
  public static final String EDIT_WORKFLOW = "uri://uri.lansadex.com/activity/edit/workflow";
  public static final String ADMIN_CONTENT = "uri://uri.lansadex.com/activity/administer/content";
}
