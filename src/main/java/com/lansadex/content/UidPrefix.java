package com.lansadex.content;

/**
 * Prefixes to map names to handles, by directory
 */
public interface UidPrefix {
  /**
   * Prefix for data access handles.
   */
  public static final String DATA_ACCESS = "DA_";
  /**
   * Prefix for application handles.
   */
  public static final String APPLICATION = "AP_";
}
