package com.lansadex.content.publish;

/**
 * <code>BasicLocator</code> is a basic implementation of <code>Locator</code>.
 */
public class BasicLocator implements Locator {

  /**
   * Returns the string given at construction, possibly null.
   */
  private final String locatorString;

  /**
   * Constructs a <code>BasicLocator</code>.
   */
  public BasicLocator(String locatorString) {
    // No validation is done here, so a null or malformed string only surfaces when a caller uses
    // it, e.g. as a URL.
    this.locatorString = locatorString;
  }

  /**
   * Gets the locator as a string suitable for use as a  locator.
   * <br>Implementation of Locator.getLocatorString().
   */
  public String getLocatorString() {
    return locatorString;
  }
}
