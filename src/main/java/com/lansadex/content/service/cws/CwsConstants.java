package com.lansadex.content.service.cws;

/**
 * Setting names and page error codes of the portal's content server data source and crawler pages.
 */
public abstract interface CwsConstants
{
  /**
   * Setting names for the data source login; the password setting is shown as DISPLAY_PWD.
   */
  public static final String PREF_KEY_USER = "PTC_DS_USER";
  public static final String PREF_KEY_PASSWORD = "PTC_DS_PASSWORD";
  public static final String TAG_OPTIONS_PUBLISH = "PTC_OPTIONS_PUBLISH";
  /** Shown in place of a stored password; never taken for the password itself. */
  public static final String DISPLAY_PWD = "********";
  /**
   * Page error codes; each condition has its own.
   */
  public static final int DS_LOGIN_FAILED_ERROR = 1;
  public static final int WRONG_DATA_SOURCE_ERROR = 2;
}
