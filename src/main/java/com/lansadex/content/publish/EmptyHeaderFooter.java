package com.lansadex.content.publish;

import com.lansadex.content.ContentException;
import com.lansadex.content.data.Publishable;

/**
 * <code>EmptyHeaderFooter</code> is a no-op implementation of
 * <code>PublisherHeaderFooter</code>.
 */
public class EmptyHeaderFooter implements PublisherHeaderFooter {

  /**
   * Gets the page header for <var>item</var>.  Returns empty string.
   * <br>Implementation of PublisherHeaderFooter.getHeader().
   */
  public String getHeader(Publishable item) throws ContentException {
    // Never null, so callers can concatenate the result without a check.
    return "";
  }

  /**
   * Gets the page footer for <var>item</var>.  Returns empty string.
   * <br>Implementation of PublisherHeaderFooter.getFooter().
   */
  public String getFooter(Publishable item) throws ContentException {
    // Never null, for the same reason as getHeader.
    return "";
  }
}
