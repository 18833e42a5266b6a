package com.lansadex.content.client.http;

/**
 * Displays the page size selector screen. Provides values to access view data
 * for the Navigator page size selector screen.
 */

public class NavigatorPageSizePage extends PortalPage
{
  // fields for page state
  int pageSize = -1;
  public int getPageSize() { return pageSize; }
  boolean success = false;
  public boolean getPageResizeSucceeded() { return success; }

  NavigatorPageSizePage(String message)
  {
    super(message);
  }
}
