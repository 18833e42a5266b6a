/*
 * List gadget for a user's most recently used content items. The list is kept as a ;-separated
 * string of unique ids in a user setting whose name comes from the MRUUserPreference property.
 * updateMRUItems moves an id to the front of that string. During loadPreferences, getItemsFromPref
 * turns the string back into readable ContentItems, drops ids that no longer resolve and saves the
 * shortened string. The inherited ListGadget flow then sorts, pages and renders them into an
 * MRUPage.
 */
package com.lansadex.content.client.http.gadget;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.app.Application;
import com.lansadex.content.app.Session;
import com.lansadex.content.client.http.HttpPage;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.UserPermissionFilter;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.remote.portlet.IPortletContext;
import com.lansadex.remote.portlet.IPortletRequest;
import com.lansadex.remote.portlet.IPortletResponse;
import com.lansadex.remote.portlet.PortletContextFactory;
import com.lansadex.remote.portlet.SettingType;
import com.lansadex.util.Filters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MRUGadget extends ListGadget
{
    private static final Log LOG = LogFactory.getLog(MRUGadget.class);
    /**
     * Filled by loadPreferences and returned unchanged by getItemList.
     */
    List itemList = null;
/**
 * Shared factory passed to GadgetClient.getHttpPage; it creates MRUGadget clients and MRUPage
 * pages.
 */
protected static final MRUGadgetFactory factory = new MRUGadgetFactory();
/**
 * Most ids updateMRUItems keeps, the newly used one included.
 */
public static final int MRU_LIST_SIZE = 25;

protected static class MRUGadgetFactory extends ListGadget.ListGadgetFactory
{
public GadgetClient createGadgetClient(HttpServletRequest request, HttpServletResponse response) throws ContentException, DataException, DoesNotExistException, ContentSecurityException
{
	return new MRUGadget(new Application(getSession(request, response)), request, response);
}

public HttpPage createHttpPage(String message)
{
	return new MRUPage(message);
}

}


private MRUGadget(Application app, HttpServletRequest request, HttpServletResponse response)
{
    super(app, request, response);
}

public static MRUPage getMRUPage(HttpServletRequest request, HttpServletResponse response)
{
    return (MRUPage)GadgetClient.getHttpPage(factory, request, response);
}

/**
 * Loads the shared list preferences first, then resolves the MRU ids so updatePage has a list to
 * page.
 */
protected void loadPreferences(HttpServletRequest request, HttpServletResponse response)
{
    super.loadPreferences(request, response);
    itemList = getItemsFromPref(session, portletContext);
}

protected List getItemList()
{
    return itemList;
}

/**
 * The cast holds because getItemsFromPref adds only ContentItems.
 */
protected Object getUiObject(Folderable f){ return new ListGadget.ContentItemUiObject((ContentItem)f); }

protected boolean updateState (HttpServletRequest request, HttpServletResponse response)
{
    return super.updateState(request, response);
}

/**
 * The new page replaces this.page only when ListGadget.updatePage succeeds.
 */
protected boolean updatePage()
{
    MRUPage page = new MRUPage(this);
    if(!super.updatePage(page)) return false;
    this.page = page;
    return true;
}

/**
 * Resolves each stored id through the site. Tokens that fail to resolve are dropped, with invalid
 * id formats logged as warnings and other failures ignored. Items with no folder or sitting in the
 * system root are dropped too.
 */
public static List getItemsFromPref(Session session, IPortletContext portletContext)
{
    //Preference loading:
    Map items = portletContext.getRequest().getSettingCollection(SettingType.User);
    String prefName = ContentSystem.getProperty("MRUUserPreference");
    String itemsPref = getStringSetting(items, prefName, "");

    Site site = session.getSite();
    List itemList = new ArrayList();

    if(itemsPref == null) return itemList;

    // Rebuilt in the same ;a;b; form from the ids kept, so it equals the stored value only when
    // nothing was dropped; a stored a;b; without the leading separator is rewritten once as ;a;b;.
    StringBuffer newPref = new StringBuffer(";") ;
    StringTokenizer st = new StringTokenizer(itemsPref, ";");
    while(st.hasMoreTokens())
    {
        String uid = st.nextToken();
        try
        {
            Unique.Id uniqueId = site.makeUniqueId(uid);
            ContentItem contentItem = (ContentItem)site.getUniqueObject(uniqueId);
            Folder container = contentItem.getContainer();
            if(container != null && !container.isSystemRoot())
            {
                itemList.add(contentItem);
                newPref.append(uid).append(";");
            }
        }
        catch(IllegalArgumentException iae)
        {
            LOG.warn(iae.getMessage(), iae);
        }
        catch(Exception e)
        {
            // items that can no longer be loaded are dropped from the list
        }
    }
    try
    {
        // Items the user cannot read are removed from the returned list but stay in the stored
        // string; if the account cannot be fetched the list is emptied.
        UserPermissionFilter permFilter = new UserPermissionFilter(session.getUser().getAccount(), Permission.READ);
        Filters.filter(itemList, permFilter);
    }
    catch(DataException e)
    {
        ContentSystem.err.println("MRUGadget.getItemList(), failure getting user account");
        itemList = new ArrayList();
    }

    // Writes back only when the rebuilt string differs, so an unchanged list causes no setting
    // update.
    if(!itemsPref.equals(newPref.toString()))
    {
        portletContext.getResponse().setSettingValue(SettingType.User, prefName, newPref.toString());
    }
    return itemList;
}

/**
 * Puts itemId first, then copies up to 24 other stored ids in their order, skipping earlier copies
 * of itemId: ;a;b;c; with b used becomes ;b;a;c;.
 */
public static void updateMRUItems(HttpServletRequest request, HttpServletResponse response, String itemId)
{
    IPortletContext portletContext = PortletContextFactory.createPortletContext(request, response);

    IPortletRequest portletRequest = portletContext.getRequest();
    IPortletResponse portletResponse = portletContext.getResponse();
    String prefName = ContentSystem.getProperty("MRUUserPreference");
    String itemsPref = portletRequest.getSettingValue(SettingType.User, prefName);
    if(itemsPref == null)
    {
        itemsPref = "";
    }
    StringTokenizer st = new StringTokenizer(itemsPref, ";");
    StringBuffer newPref = new StringBuffer(";").append(itemId).append(";");
    // itemCnt starts at 1 for the new id, so the string never holds more than MRU_LIST_SIZE ids.
    for(int itemCnt = 1; st.hasMoreTokens() && itemCnt < MRU_LIST_SIZE;)
    {
        String tokenId = st.nextToken();
        if(!itemId.equals(tokenId))
        {
            newPref.append(tokenId);
            newPref.append(";");
            itemCnt++;
        }
    }
    portletResponse.setSettingValue(SettingType.User, prefName, newPref.toString());
}

}
