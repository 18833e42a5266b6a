package com.lansadex.content.client.http.gadget;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.app.Application;
import com.lansadex.content.app.Session;
import com.lansadex.content.client.http.HttpClient;
import com.lansadex.content.client.http.HttpPage;
import com.lansadex.content.client.http.NavigatorUiHelper;
import com.lansadex.content.client.http.PortalClient;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.remote.portlet.IPortletContext;
import com.lansadex.remote.portlet.IPortletRequest;
import com.lansadex.remote.portlet.IPortletResponse;
import com.lansadex.remote.portlet.PortletContextFactory;
import com.lansadex.remote.portlet.SettingType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The client/gadget for the Submission Gadget Preferences page.
 */
public class SubmissionPrefs extends GadgetPrefsClient
{
  /**
 * Protected portlet c'tor
 */
  protected SubmissionPrefs(Application application)
  {
    super(application);
  }

  /**
   * Get an instance of the default portal page object for this portlet. If no instance was found then create
   * one and cache it in the request in case the call is made in the action handling and update page portions
   * of the client lifecycle. It is guaranteed that the non-NULL object returned is either of the correct type
   * previously constructed and cached or a new instance of the correct type.
   * 
   * @param request
   *          the current HTTP request.
   * @param response
   *          the current HTTP response.
   * @param doCommunityPrefs
   *          true if we want to get the community prefs.
   * @return the page object associated with this request for this portal page, never NULL.
   */
  public static SubmissionPrefsPage getSubmissionPrefsPage(HttpServletRequest request,
      HttpServletResponse response, boolean doCommunityPrefs)
  {
    if (doCommunityPrefs)
      return (SubmissionPrefsPage) PortalClient.getHttpPage(communityFactory, request, response);

    return (SubmissionPrefsPage) PortalClient.getHttpPage(personalFactory, request, response);
  }

  /**
   * Save the portlet preferences.
   * 
   * @return true if successful, false otherwise.
   */
  protected boolean savePreferences(HttpServletRequest request, HttpServletResponse response)
  {
    // Initialize preferences
    //    
    String[] templateIds = new String[selTemplatesList.size()];

    for (int i = 0; i < selTemplatesList.size(); i++)
    {
      ContentType type = (ContentType) selTemplatesList.get(i);

      try
      {
        templateIds[i] = type.getUniqueId().uniqueString();
      }
      catch (DataException e)
      {
        // Ignore failures in getting unique id. This should not fail.
        templateIds[i] = "";
      }
    }
    
    // Saved to the community or personal setting depending on which factory built this client,
    // matching the setting it was loaded from.
    String templatesPref = PortalClient.arrayToPreferenceString(templateIds);

    // Save preferences
    //    
    IPortletResponse portletRes = portletContext.getResponse();

    // set the appropriate preference
    //
    if (isCommunityPrefs)
      portletRes.setSettingValue(SettingType.CommunityPortlet, "templates", templatesPref);
    else
      portletRes.setSettingValue(SettingType.Portlet, "templates", templatesPref);

    return true;
  }

  /**
   * Override to perform custom handling.
   * 
   * @param request
   *          the current HTTP request.
   * @param response
   *          the current HTTP response.
   * @return true if successful, false otherwise.
   */
  protected boolean executeActions(HttpServletRequest request, HttpServletResponse response)
  {
    // Local prefs edit. Get default view index if any
    //
    int defIndex = HttpClient.getIntParameter(request, "param0", -1);

    // Get the specific action. If preferences are enabled then we process
    // the relevant preference actions.
    // 
    try
    {
      switch (HttpClient.getActionId(request))
      {
        case ACTION_DEFINITION_TOP:
          // Index 0 is already at the top, so only positive indexes move. remove then add at 0:
          // e.g. [A,B,C] with 2 gives [C,A,B].
          if (defIndex > 0)
            selTemplatesList.add(0, selTemplatesList.remove(defIndex));

          return true;

        case ACTION_DEFINITION_UP:
          if (defIndex > 0)
            selTemplatesList.add(defIndex - 1, selTemplatesList.remove(defIndex));

          return true;

        case ACTION_DEFINITION_DOWN:
          // The guard keeps defIndex+1 within range, so the last item is never moved down; [A,B,C]
          // with 0 gives [B,A,C].
          if (defIndex + 1 < selTemplatesList.size())
            selTemplatesList.add(defIndex + 1, selTemplatesList.remove(defIndex));

          return true;

        case ACTION_DEFINITION_BOTTOM:
          // add(Object) appends after the removal, so [A,B,C] with 0 gives [B,C,A].
          if (defIndex + 1 < selTemplatesList.size())
            selTemplatesList.add(selTemplatesList.remove(defIndex));

          return true;

        case ACTION_REMOVE_DEFINITION:
          selTemplatesList.remove(defIndex);
          return true;
        case ACTION_REMOVE_CHECKED_TEMPLATES:
          {
            // Removal goes through the iterator so checked entries can be dropped while walking
            // the list without a ConcurrentModificationException.
            Iterator templates = selTemplatesList.iterator();
            while (templates.hasNext())
            {
              ContentType template = (ContentType) templates.next();
              String checked = request.getParameter("templateCheck" + template.getUniqueId().uniqueString());
              if (checked != null && !checked.equals(""))
                templates.remove();
            }
            return true;
          }
      }

      // Continue performing action handling at the base class. Note that if the
      // base chooses to handle the action then it will define it's own message.
      //    
      return super.executeActions(request, response);
    }
    catch (Exception e)
    {
      // Any exception, including an out-of-range index, is printed and reported as handled, so the
      // base class never sees that action.
      e.printStackTrace(ContentSystem.err);

      // The action is finished handling even if we encountered an error.
      //
      return true;
    }
  }

  /**
   * Inform the portlet of any state changes that may have occurred during the request.
   * 
   * @param request
   *          the current HTTP request.
   * @param response
   *          the current HTTP response.
   * @return true if successful, false otherwise.
   */
  protected boolean updateState(HttpServletRequest request, HttpServletResponse response)
  {
    boolean ok = super.updateState(request, response);

    // Get the new selected template index if any. This will be used to maintain
    // if the user has opted to use a new template.
    //
    String templatesPref = request.getParameter("selTemplateIds");

    // An absent or empty parameter keeps the list loaded at initialize; a non-empty one replaces
    // it wholesale and is re-filtered by permission.
    if (templatesPref != null && !templatesPref.equals(""))
    {
      selTemplatesList = SubmissionGadget.getTemplatesFromPref(session, templatesPref);
    }
    
    return ok;
  }

  /**
   * Command/Strategy method which updates the page by populating it with all unique data required to render
   * it. Override to handle custom drawing.
   * 
   * @return true if successful, false otherwise.
   */
  protected boolean updatePage()
  {
    // Update the portal page.
    //
    SubmissionPrefsPage page = new SubmissionPrefsPage(this);

    if (!super.updatePage(page))
      return false;

    page.selTemplatesList = new ArrayList(selTemplatesList.size());
    Iterator templates = selTemplatesList.iterator();

    while (templates.hasNext())
    {
      NavigatorUiHelper.ContentTypeUiItem template = new NavigatorUiHelper.ContentTypeUiItem(
          (ContentType) templates.next());
      page.selTemplatesList.add(template);
    }

    // Only the personal prefs client sets the mandatory list, so the page leaves it null for
    // community prefs.
    if (mandTemplatesList != null)
    {
      page.mandTemplatesList = new ArrayList(mandTemplatesList.size());
      templates = mandTemplatesList.iterator();

      while (templates.hasNext())
      {
        NavigatorUiHelper.ContentTypeUiItem template = new NavigatorUiHelper.ContentTypeUiItem(
            (ContentType) templates.next());
        page.mandTemplatesList.add(template);
      }
    }

    this.page = page;
    return true;
  }

  // The selected templates
  //
  protected List        selTemplatesList       = null;
  protected List        mandTemplatesList      = null;
  protected boolean     isCommunityPrefs       = false;

  // Define the portlet factory objects.
  //
  protected static final SubmissionPrefsFactory personalFactory  = new SubmissionPrefsFactory(false);
  protected static final SubmissionPrefsFactory communityFactory = new SubmissionPrefsFactory(true);
  // Preference the client actions.
  //
  public static final int             ACTION_DEFINITION_TOP           = 200;
  public static final int             ACTION_DEFINITION_UP            = 201;
  public static final int             ACTION_DEFINITION_DOWN          = 202;
  public static final int             ACTION_DEFINITION_BOTTOM        = 203;
  public static final int             ACTION_REMOVE_DEFINITION        = 204;
  public static final int             ACTION_REMOVE_CHECKED_TEMPLATES = 205;

  /**
   * The portal page object creator.
   */
  protected static class SubmissionPrefsFactory extends GadgetPrefsClientFactory
  {
    boolean doCommunityPrefs = false;

    /**
     * true makes clients that read and save the community "templates" setting; false makes clients
     * for the personal setting.
     */
    protected SubmissionPrefsFactory(boolean doCommunityPrefs)
    {
      this.doCommunityPrefs = doCommunityPrefs;
    }

    /**
     * @see HttpClient#createHttpClient(HttpServletRequest, HttpServletResponse)
     */
    public HttpClient createHttpClient(HttpServletRequest request, HttpServletResponse response)
        throws ContentException, DataException, DoesNotExistException, ContentSecurityException
    {
      Session session = getSession(request, response);
      SubmissionPrefs client = new SubmissionPrefs(new Application(session));

      // Setup the client.
      //
      initialize(client, request, response, session);

      return client;
    }

    /**
     * Initialize the client with data.
     * 
     * @param client
     *          the client to initialize.
     * @param request
     *          the current HTTP request.
     * @param response
     *          the current HTTP response.
     * @param session
     *          the user session.
     */
    private void initialize(SubmissionPrefs client, HttpServletRequest request, HttpServletResponse response,
        Session session)
    {
      // Get the selected templates from the portlet context if any. This is required as we need to maintain
      // a list of the templates that the user has selected in the preferences page for eventual processing.
      //
      IPortletContext portletContext = PortletContextFactory.createPortletContext(request, response);
      IPortletRequest portletRequest = portletContext.getRequest();

      String gadgetTempPref = portletRequest.getSettingValue(SettingType.Portlet, "templates");
      String commTempPref = portletRequest.getSettingValue(SettingType.CommunityPortlet, "templates");

      // Community prefs edit the community setting. Personal prefs edit the personal one and also
      // show the community templates as mandatory.
      if (doCommunityPrefs)
      {
        client.selTemplatesList = SubmissionGadget.getTemplatesFromPref(session, commTempPref);
      }
      else
      {
        client.selTemplatesList = SubmissionGadget.getTemplatesFromPref(session, gadgetTempPref);
        client.mandTemplatesList = SubmissionGadget.getTemplatesFromPref(session, commTempPref);
      }

      client.isCommunityPrefs = doCommunityPrefs;
    }

    /**
     * @see HttpClient#createHttpPage(String)
     */
    public HttpPage createHttpPage(String message)
    {
      return new SubmissionPrefsPage(message);
    }
  }
}
