/*
 * Base for gadgets that show a pageable, sortable list of items. Sort and page-size preferences
 * are read from portlet settings in loadPreferences, then replaced by request parameters in
 * updateState, which also writes the sort choices back to the portlet settings outside pop-ups.
 * updatePage takes the subclass's getItemList, sorts and slices it with a Paginator, and turns
 * each item on the page into a UI object through getUiObject. It then copies those objects and the
 * paging and sort state onto a ListPage. ContentItemUiObject gathers the display fields for one
 * content item, shortened and partly HTML-escaped.
 */
package com.lansadex.content.client.http.gadget;

import com.lansadex.content.StringResource;
import com.lansadex.content.app.Application;
import com.lansadex.content.client.http.FolderableComparator;
import com.lansadex.content.client.http.HtmlText;
import com.lansadex.content.client.http.HttpClient;
import com.lansadex.content.client.http.NavigatorPrefs;
import com.lansadex.content.client.http.PortalClient;
import com.lansadex.content.client.http.PortalPage;
import com.lansadex.content.data.Account;
import com.lansadex.content.data.AccountGroup;
import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.ActiveVersion;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.PortletConfig;
import com.lansadex.content.data.Version;
import com.lansadex.content.data.WorkflowItem;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.Role;
import com.lansadex.content.util.Paginator;
import com.lansadex.content.util.portal.PT_CLASSIDS;
import com.lansadex.remote.portlet.IPortletResponse;
import com.lansadex.remote.portlet.SettingType;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ListGadget extends GadgetClient
{
    private static final Log LOG = LogFactory.getLog(ListGadget.class);

    /**
     * Sort and paging preferences shared by loadPreferences, updateState and updatePage; each step
     * overwrites fields the earlier one set.
     */
    protected NavigatorPrefs userPrefs = new NavigatorPrefs();
    /**
     * Offset of the first item shown, counted in items rather than pages: ListPage steps it by
     * pagingSize, so offset 10 with size 5 gives previous 5 and next 15.
     */
    protected int pagingIndex = 0;

    /**
     * Used when the portlet has no pagingSize setting, both here and in MRUPrefs.
     */
    public static final int PAGING_SIZE_DEFAULT = 5;
    /**
     * Sort column value that updatePage treats as unsorted: when both primary and secondary equal
     * it, no comparator is applied.
     */
    public static final int SORT_DEFAULT = 1;

/**
 * Flattens one ContentItem into display strings and flags for the list view; each field keeps its
 * initializer value unless the constructor reaches the step that sets it.
 */
public static class ContentItemUiObject
{
    /**
     * Field initializers run before this body, so assignee is already a buffer to append to. A
     * DataException at any step is logged and ends filling early, leaving the fields set so far
     * and defaults for the rest.
     */
    ContentItemUiObject(ContentItem ci)
    {
        try
        {
            Locale locale = StringResource.getContextLocale();
            id = ci.getUniqueId().uniqueString();
            name = PortalPage.getShortName(ci.getName(), 30);
            folderName = PortalPage.getShortName(ci.getContainer().getName(), 25);
            // Associated portlet names are joined with ", " and the whole string is shortened to
            // 25 characters; with no portlets assocGadget stays empty.
            Collection portlets = ci.getAssociatedPortlets();
            if(!portlets.isEmpty())
            {
                StringBuffer nameBuf = new StringBuffer(256);
                for(Iterator iter = portlets.iterator(); iter.hasNext();)
                {
                    PortletConfig c = (PortletConfig)iter.next();
                    nameBuf.append(c.getPortletName());
                    if(iter.hasNext()) nameBuf.append(", ");
                }
                assocGadget = PortalPage.getShortName(nameBuf.toString(), 25);
            }
            AccountUser user = ci.getSite().getCurrentUser();
            // True only when the current user's role on this item is exactly SUBMITTER.
            isSubmitter = user.getRole(ci).equals(Role.SUBMITTER);
            WorkflowItem wfItem = ci.getWorkflowItem();
            // Workflow fields are filled only for an item whose workflow exists and is not
            // complete.
            if(wfItem != null && !wfItem.isComplete())
            {
                processId = (String)wfItem.getExternalId();
                List accounts = wfItem.getAccounts();
                if(accounts != null && !accounts.isEmpty())
                {
                    for(int i = 0; i < accounts.size(); i++)
                    {
                        Account wfAccount = (Account)accounts.get(i);
                        // Group accounts open as user groups and other accounts as users, so the
                        // opener link carries the matching portal class id.
                        int classId = (wfAccount instanceof AccountGroup) ? PT_CLASSIDS.PT_USERGROUP_ID : PT_CLASSIDS.PT_USER_ID;
                        assignee.append("<pt:openerLink xmlns:pt='http://www.lansadex.com/xmlschemas/ptui/' pt:objectID='");
                        assignee.append(wfAccount.getPortalObjectId());
                        assignee.append("' pt:classID='");
                        assignee.append(classId);
                        assignee.append("' pt:mode='2'>");
                        assignee.append(PortalPage.getShortName(wfAccount.getName(),20));
                        assignee.append("</pt:openerLink>");
                        // The break goes between entries only: two accounts give link, <br>, link.
                        if(i < accounts.size() - 1) assignee.append("<br>");
                    }
                }
                if(wfItem.getStage() != null) stage = PortalPage.getShortName(wfItem.getStage().getName(), 25);
                due = wfItem.getDueDate();
                if(due != null)
                {
                    DateFormat dueFormatter = DateFormat.getDateInstance(DateFormat.SHORT, locale);
                    dueDateStr = HtmlText.escape(dueFormatter.format(due));
                    Date now = new Date();
                    // Compares full timestamps, so an item counts as due from the due instant
                    // onward, that exact instant included, though only the date is shown.
                    itemIsDue = now.compareTo(due) >= 0;
                }
            }
            Version ver = ci.getVersion();
            if(ver != null)
            {
                // Checkout state lives on the active version; a Version that is not itself an
                // ActiveVersion is asked for its active one, and null skips the checkout fields.
                ActiveVersion actVer = (ver instanceof ActiveVersion) ? (ActiveVersion)ver : ver.getActiveVersion();
                if(actVer != null)
                {
                    isCheckedOut = actVer.isCheckedOut();
                    if(isCheckedOut)
                    {
                        AccountUser actUser = actVer.getCheckoutUser();
                        if(actUser != null) checkoutUserFull = HtmlText.escape(actUser.getName());
                        Date checkoutDate = actVer.getCheckoutDate();
                        if(checkoutDate != null)
                        {
                            DateFormat checkoutFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
                            checkoutDateStr = HtmlText.escape(checkoutFormatter.format(checkoutDate));
                        }
                    }
                }
            }
            typeName = PortalPage.getShortName( ((ContentType)ci.getType()).getName(),25);
        }
        catch(DataException e)
        {
            // The object is still constructed, so callers get a partly filled item rather than an
            // exception.
            LOG.error(e.getMessage(), e);
        }
    }

    public String id = "";
    public String name = "";
    public String typeName = "";
    /**
     * Holds HTML opener-link markup, one link per assigned account, rather than plain text.
     */
    public StringBuffer assignee = new StringBuffer(512).append("");
    public String stage = "";
    public Date due = null;
    public String dueDateStr = "";
    public boolean itemIsDue = false;
    public String processId = "";
    public boolean isCheckedOut = false;
    public String checkoutUserFull = "";
    public String checkoutDateStr = "";
    public String assocGadget = "";
    public boolean isSubmitter = false;
    public String folderName = "";
}

protected static abstract class ListGadgetFactory extends GadgetClientFactory
		{
}

protected ListGadget(Application app, HttpServletRequest request, HttpServletResponse response)
{
    super(app, request, response);
}

/**
 * Reads the five list preferences from the portlet's own settings, falling back to
 * PAGING_SIZE_DEFAULT and the overridable sort defaults; the reverse flags come from
 * getBooleanSetting with no default given.
 */
protected void loadPreferences(HttpServletRequest request, HttpServletResponse response)
{
    Map gadgetSettings = portletContext.getRequest().getSettingCollection(SettingType.Portlet);
    userPrefs.pagingSize = PortalClient.getIntSetting(gadgetSettings, "pagingSize", ListGadget.PAGING_SIZE_DEFAULT);
    userPrefs.primarySort = PortalClient.getIntSetting(gadgetSettings, "primarySort", getPrimarySortDefault());
    userPrefs.secondarySort = PortalClient.getIntSetting(gadgetSettings, "secondarySort", getSecondarySortDefault());
    userPrefs.reversePrimary = PortalClient.getBooleanSetting(gadgetSettings, "reversePrimary");
    userPrefs.reverseSecondary = PortalClient.getBooleanSetting(gadgetSettings, "reverseSecondary");
}

/**
 * Subclasses override these to choose the initial sort columns when no setting is stored.
 */
protected int getPrimarySortDefault(){ return ListGadget.SORT_DEFAULT; }
protected int getSecondarySortDefault(){ return ListGadget.SORT_DEFAULT; }
/**
 * Subclasses supply the full, unpaged list and the per-item UI object; getUiObject may return null
 * to leave an item off the page.
 */
protected abstract List getItemList();
protected abstract Object getUiObject(Folderable f);

/**
 * Each request parameter falls back to the value already in userPrefs or pagingIndex, so an absent
 * parameter keeps the loaded preference.
 */
protected boolean updateState (HttpServletRequest request, HttpServletResponse response)
{
    boolean ok = super.updateState(request, response);
    userPrefs.pagingSize = HttpClient.getIntParameter(request, "pagingSize", userPrefs.pagingSize);
    userPrefs.primarySort = HttpClient.getIntParameter(request, "primarySort", userPrefs.primarySort);
    userPrefs.secondarySort = HttpClient.getIntParameter(request, "secondarySort", userPrefs.secondarySort);
    userPrefs.reversePrimary = HttpClient.getBooleanParameter(request, "reversePrimary", userPrefs.reversePrimary);
    userPrefs.reverseSecondary = HttpClient.getBooleanParameter(request, "reverseSecondary", userPrefs.reverseSecondary);
    pagingIndex = HttpClient.getIntParameter(request, "pagingIndex", pagingIndex);

    // Outside pop-ups the sort choices are stored as portlet settings so the next render starts
    // from them; pagingSize and pagingIndex are not written here.
    if(!popUp)
    {
        IPortletResponse portletResponse = portletContext.getResponse();
        portletResponse.setSettingValue(SettingType.Portlet, "primarySort", String.valueOf(userPrefs.primarySort));
        portletResponse.setSettingValue(SettingType.Portlet, "secondarySort", String.valueOf(userPrefs.secondarySort));
        portletResponse.setSettingValue(SettingType.Portlet, "reversePrimary", String.valueOf(userPrefs.reversePrimary));
        portletResponse.setSettingValue(SettingType.Portlet, "reverseSecondary", String.valueOf(userPrefs.reverseSecondary));
    }
    return ok;
}

protected boolean executeActions (HttpServletRequest request, HttpServletResponse response)
{
    return super.executeActions(request,response);
}

protected boolean updatePage(ListPage page)
{
    // Returns early when the base update fails, leaving the page without list data.
    if(!super.updatePage(page)) return false;

    List itemList = getItemList();
    Paginator paginator = new Paginator(itemList, pagingIndex, userPrefs.pagingSize);
    // With both columns at SORT_DEFAULT the list keeps the order getItemList returned, whatever
    // the reverse flags say; otherwise FolderableComparator orders it by userPrefs before the page
    // is taken.
    if(userPrefs.primarySort != ListGadget.SORT_DEFAULT || userPrefs.secondarySort != ListGadget.SORT_DEFAULT)
    {
        Comparator c = new FolderableComparator(session, userPrefs);
        paginator.sort(c);
    }
    List nextPage = paginator.getPage();
    // Takes the index back from the Paginator so the page and its links use the index it settled
    // on rather than the raw request value.
    pagingIndex = paginator.getPageIndex();

	// Items mapped to null are skipped, so the list can be shorter than the page size.
	ArrayList uiObjects = new ArrayList(nextPage.size());
	for(Iterator items = nextPage.iterator(); items.hasNext();)
	{
		Object obj = getUiObject((Folderable)items.next());
		if(obj != null) uiObjects.add(obj);
	}

    page.itemList = uiObjects;
    page.pagingIndex = pagingIndex;
    page.pagingSize = paginator.getPageSize();
    // Stored as pagingLastIndex for the page's paging links.
    page.pagingLastIndex = paginator.size();
    page.sortColumn1 = userPrefs.primarySort;
    page.sortColumn2 = userPrefs.secondarySort;
    page.sortReversePrimary = userPrefs.reversePrimary;
    page.sortReverseSecondary = userPrefs.reverseSecondary;
    return true;
}


}
