/*
 * Holds the build's version parts as string constants. VERSION_STRING joins major, minor, service
 * pack, hotfix and workflow service pack with dots, then adds a space and the build date.
 */
package com.lansadex.content.util;

public abstract interface VersionConstants
{
  public static final String BUILD_MAJOR = "6";
  public static final String BUILD_MINOR = "4";
  public static final String BUILD_SERVICEPACK = "0";
  public static final String BUILD_HOTFIX = "254125";
  public static final String BUILD_DATE = "20070406 1857";
  public static final String BUILD_WORKFLOW_SERVICEPACK = "249716";
  public static final String VERSION_STRING = BUILD_MAJOR + "." + BUILD_MINOR + "." + BUILD_SERVICEPACK + "." + BUILD_HOTFIX + "." + BUILD_WORKFLOW_SERVICEPACK + " " + BUILD_DATE;
}
