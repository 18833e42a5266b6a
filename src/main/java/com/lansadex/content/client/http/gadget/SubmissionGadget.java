package com.lansadex.content.client.http.gadget;

import com.lansadex.content.ContentException;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.app.Application;
import com.lansadex.content.app.Session;
import com.lansadex.content.app.User;
import com.lansadex.content.client.http.HttpPage;
import com.lansadex.content.client.http.PortalPage;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.PortletConfig;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.UserPermissionFilter;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.Role;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.remote.portlet.SettingType;
import com.lansadex.util.Filters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The gadget/client for the Submission Gadget
 */
public class SubmissionGadget extends ListGadget
{
  private static final Log LOG = LogFactory.getLog(SubmissionGadget.class);

  String templatesPref = null;
  /**
   * Private gadget c'tor
   */
  private SubmissionGadget(Application application, HttpServletRequest theRequest,
      HttpServletResponse theResponse)
  {
    super(application, theRequest, theResponse);
  }

  /**
   * Get an instance of the default gadget page object (SubmissionPage) for this gadget. If no instance was
   * found then create one and cache it in the request in case the call is made in the action handling and
   * update page portions of the client lifecycle. It is guaranteed that the non-NULL object returned is
   * either of the correct type previously constructed and cached or a new instance of the correct type.
   * 
   * @param request
   *          the current HTTP request.
   * @param response
   *          the current HTTP response.
   * @return the page object associated with this request for this portal page, never NULL.
   */
  public static SubmissionPage getSubmissionPage(HttpServletRequest request, HttpServletResponse response)
  {
    return (SubmissionPage) GadgetClient.getHttpPage(factory, request, response);
  }

  /**
   * Load gadget and portlet preferences. This is specialized to load all preferences relative to the portlet.
   * However it would be best to do it in the derived classes.
   * 
   * @param request
   *          the current HTTP request.
   * @param response
   *          the current HTTP response.
   */
  protected void loadPreferences(HttpServletRequest request, HttpServletResponse response)
  {
    // Our job is to load all of our relevant preferences. After that we want the
    // base class to do the preference processing and loading it wants
    //    
    super.loadPreferences(request, response);

    // Get community templates config
    Map communitySettings = portletContext.getRequest().getSettingCollection(SettingType.CommunityPortlet);
    // Only the community-level setting is read here; a personal "templates" setting has no effect
    // on what the gadget lists.
    String communityTemplatePref = getStringSetting(communitySettings, "templates", null);
    templatesPref = communityTemplatePref;
  }

  /**
   * Get the list of the items to be displayed in the gadget.
   * 
   * @return the items to be display in the gadget, never NULL.
   */
  protected List getItemList()
  {
    List itemList = null;

    // Rebuilt from the community "templates" setting on every call; getTemplatesFromPref never
    // returns null, so size() below is safe.
    itemList = getTemplatesFromPref(session,templatesPref);

    // Paging size is set to the full list length, so every selected template shows on a single
    // page; an empty preference gives 0.
    userPrefs.pagingSize = itemList.size();

    return itemList;
  }

  /**
   * Convert the given item to an object suitable for XSLT consumption. The object may not be NULL but may
   * optionally implement the UiObject interface.
   * 
   * @param folderable
   *          the folder that is to be converted to a UI friendly object, never NULL.
   */
  protected Object getUiObject(Folderable folderable)
  {
    return new ContentTypeUiObject(folderable);
  }

  /**
   * Inform the gadget of any state changes that may have occurred during the request.
   * 
   * @param request
   *          the current HTTP request.
   * @param response
   *          the current HTTP response.
   * @return true if successful, false otherwise.
   */
  protected boolean updateState(HttpServletRequest request, HttpServletResponse response)
  {
    return super.updateState(request, response);
  }

  /**
   * Command/Strategy method which updates the page by populating it with all unique data required to render
   * it. Override to handle custom drawing.
   * 
   * @return true if successful, false otherwise.
   */
  protected boolean updatePage()
  {
	// The page is built first and assigned only if the base update succeeds, so a failed update
	// leaves the previous page in place.
	SubmissionPage page = new SubmissionPage(this);
    if (!super.updatePage(page))
      return false;

    this.page = page;
    return true;
  }

  /**
   * Override to perform custom handling. Gadgets may be hidden/closed and other operations performed.
   * 
   * @param request
   *          the current HTTP request.
   * @param response
   *          the current HTTP response.
   * @return true if successful, false otherwise.
   */
  protected boolean executeActions(HttpServletRequest request, HttpServletResponse response)
  {
    return super.executeActions(request, response);
  }

  /**
   * Get a list of selected templates specified by the preference string
   * 
   * @param Session session
   * @param String preference string
   * 
   * @return List the selected content types the user has permission for
   */
  public static List getTemplatesFromPref(Session session, String templatesPref)
  {   
    Site site = session.getSite();     
    List typeList = new ArrayList();
   
    // A missing setting yields an empty list rather than null, so callers can take size() or
    // iterate without checking.
    if(templatesPref == null)
    {
      return typeList;	
    }
    
    // Ids are separated by ';'. StringTokenizer skips empty tokens, so "a;;b" yields two ids and a
    // trailing ';' adds nothing.
    StringTokenizer st = new StringTokenizer(templatesPref, ";");
    while (st.hasMoreTokens())
    {
      Unique.Id uniqueId = site.makeUniqueId(st.nextToken());

      // Any failure, including a ClassCastException when the id names something other than a
      // ContentType, drops only that id and the loop continues.
      try
      {
        ContentType contentType = (ContentType)site.getUniqueObject(uniqueId);
        // Duplicate ids in the preference are kept as separate entries, and order follows the
        // preference string.
        typeList.add(contentType);
      }
      catch (Exception e)
      {
        // Ignore any content types which fail, so users don't see errors if an item is deleted.
      }
    }

    // Types the user lacks CONTENT permission on are filtered out of typeList in place.
    try
    {
      UserPermissionFilter permFilter = new UserPermissionFilter(session.getUser().getAccount(), Permission.CONTENT);
      Filters.filter(typeList, permFilter);
    }
    catch (DataException e)
    {
      LOG.warn("SubmissionGadget.getItemList(), failure getting user account");
      // If the account can't be read, nothing is shown rather than an unfiltered list.
      typeList = new ArrayList();
    }
    
    return typeList;
  }
  
  /**
   * Wrapper for XSLT data binding
   */
  public class ContentTypeUiObject
  {
    ContentTypeUiObject(Folderable folderable)
    {
      try
      {
        // The casts assume the folderable also implements Unique and Nameable; a
        // ClassCastException is not caught here.
        id = ((Unique)folderable).getUniqueId().uniqueString();
        name = PortalPage.getShortName(((Nameable)folderable).getName(), 30);
        folderId = folderable.getContainer().getUniqueId().uniqueString();
        
        Collection portlets = folderable.getAssociatedPortlets();
        
        if (!portlets.isEmpty())
        {            
          StringBuffer nameBuf = new StringBuffer(256);            
          Iterator iter = portlets.iterator();
          while (iter.hasNext())
          {
            PortletConfig c = (PortletConfig)iter.next();
            nameBuf.append(c.getPortletName());
            
            if (iter.hasNext())
              nameBuf.append(", ");
          }     
          
          // Names are joined with ", " before shortening, so the 25-character limit applies to the
          // whole list, not to each name.
          assocGadget = PortalPage.getShortName(nameBuf.toString(), 25);
        }
        
        User user = SubmissionGadget.this.getSession().getUser();
        isSubmitter = user.getUserRole(folderable).equals(Role.SUBMITTER);
      }
      catch (DataException e)
      {
        LOG.error(e.getMessage(),e);
      }
      catch (ContentSecurityException e)
      {
        LOG.error(e.getMessage(),e);
      }
    }
    
    public String id = "";
    public String folderId = "";
    public String name = "";
    public String assocGadget = "";
    public boolean isSubmitter = false;
  }

  /**
   * The gadget object creator
   */
  protected static class SubmissionGadgetFactory extends ListGadgetFactory
  {
    /**
     * @see GadgetClient#createGadgetClient(HttpServletRequest, HttpServletResponse)
     */
    public GadgetClient createGadgetClient(HttpServletRequest request, HttpServletResponse response)
        throws ContentException, DataException, DoesNotExistException, ContentSecurityException
    {
      // Each request gets a new gadget bound to a new Application over that request's session.
      return new SubmissionGadget(new Application(getSession(request, response)), request, response);
    }

    /**
     * @see GadgetClient#createHttpPage(String)
     */
    public HttpPage createHttpPage(String message)
    {
      return new SubmissionPage(message);
    }
  }

  // Define the gadget factory object.
  protected static final SubmissionGadgetFactory factory = new SubmissionGadgetFactory();
}
