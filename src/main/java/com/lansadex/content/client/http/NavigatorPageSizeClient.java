/*
 * Runs the small dialog that changes the Navigator paging size. A static factory builds each
 * client and seeds pageSize from the portlet setting PCSNavigatorPagingSize, falling back to a
 * system property. The inherited updateState, executeActions and updatePage hooks are overridden:
 * actions record the new size, a success flag and a close request, and updatePage copies those
 * three values onto a new NavigatorPageSizePage.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.Application;
import com.lansadex.remote.portlet.IPortletContext;
import com.lansadex.remote.portlet.IPortletRequest;
import com.lansadex.remote.portlet.PortletContextFactory;
import com.lansadex.remote.portlet.SettingType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NavigatorPageSizeClient extends PortalClient
{
  // state copied to the page when updatePage() is called
  private int pageSize = -1; // <0 indicates size not set
  /**
   * Becomes true after either action and is copied to the page.
   */
  private boolean closeNow = false;
  private boolean success = false;

  // constants for action ids
  public static final int ACTION_SET_PAGE_SIZE = 100;
  public static final int ACTION_CLOSE = 101;

  // factory
  private static final NavigatorPageSizeClientFactory factory = new NavigatorPageSizeClientFactory();
  protected static class NavigatorPageSizeClientFactory extends PortalClientFactory
  {
    public HttpPage createHttpPage(String message)
    {
      return new NavigatorPageSizePage(message);
    }
    public HttpClient createHttpClient(HttpServletRequest request, HttpServletResponse response) throws ContentException
    {
      NavigatorPageSizeClient client = new NavigatorPageSizeClient(new Application(getSession(request, response)));

      IPortletContext portletContext = PortletContextFactory.createPortletContext(request, response);
      IPortletRequest portletRequest = portletContext.getRequest();
      // A missing or non-numeric setting makes parseInt throw NumberFormatException, so both null
      // and text like "abc" fall back to the NavigatorDefaultPagingSize property, with 20 passed
      // as its default.
      String size = portletRequest.getSettingValue(SettingType.Portlet, "PCSNavigatorPagingSize");

      try
      {
        client.pageSize = Integer.parseInt(size);
      }
      catch (NumberFormatException e)
      {
        client.pageSize = ContentSystem.getIntProperty("NavigatorDefaultPagingSize", 20);
      }

      return client;
    }
    public boolean forceRefresh()
    {
      return true;
    }
  }

  private NavigatorPageSizeClient(Application app)
  {
    super(app);
  }

  // Returns a fully populated NavigatorPageSizePage for the given page settings and session on every request.
  public static NavigatorPageSizePage getNavigatorPageSizePage(HttpServletRequest request, HttpServletResponse response)
  {
    return (NavigatorPageSizePage)getHttpPage(factory, request, response);
  }

  protected boolean updateState(HttpServletRequest request, HttpServletResponse response)
  {
    // Adds no state of its own; a false from the superclass is passed on unchanged.
    if (!super.updateState(request, response)) return false;

    return true;
  }

  protected boolean executeActions(HttpServletRequest request, HttpServletResponse response)
  {
    try
    {
      switch (getActionId(request))
      {
        case ACTION_SET_PAGE_SIZE:
        {
          // -1 is passed as the value to use when no usable pagesize comes with the request.
          int newPageSize = getIntParameter(request, "pagesize", -1);

          // Success needs a positive size that differs from the current one: from 20, a request
          // for 50 succeeds while 20 or -1 do not; pageSize still takes the new value in every
          // case, -1 included.
          success = (newPageSize > 0 && newPageSize != pageSize);
          pageSize = newPageSize;

          closeNow = true;
          close();

          return true;
        }

        case ACTION_CLOSE:
        {
          closeNow = true;
          close();

          return true;
        }

        default:
        {
          return super.executeActions(request, response);
        }
      }
    }
    catch (Exception e)
    {
      // Any failure in either action becomes a localized message with the stack trace written to
      // ContentSystem.err, and true is returned, the same result as the success paths.
      message = StringResource.get("NavigatorPageSizeGeneralFailure");
      e.printStackTrace(ContentSystem.err);

      return true;
    }
  }

  protected boolean updatePage()
  {
    NavigatorPageSizePage page = new NavigatorPageSizePage(message);

    // Values are copied only after the superclass has populated the page; if that fails, no new
    // page is stored and false is returned.
    if (!super.updatePage(page)) return false;

    page.pageSize = pageSize;
    page.closeNow = closeNow;
    page.success = success;

    this.page = page;

    return true;
  }
}
