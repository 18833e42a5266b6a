/*
 * Backs the content navigator page for one session. NavigatorClientFactory builds a
 * NavigatorClient around a Navigator and seeds its start folder, quick links, home directory and
 * paging size from request parameters and portlet settings. On each request, updateState re-reads
 * those settings, executeActions turns the numeric action id into Navigator operations plus a user
 * message, and updatePage snapshots the tree, a paged item list and role data into a
 * NavigatorPage, mostly as JavaScript call strings. The paginator is built lazily, and actions
 * that change the listed items set it to null to force a rebuild. A non-null searchResults
 * switches the list from the working folder's contents to search hits, while sort, paging and
 * category choices live in userPrefs.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.Navigator;
import com.lansadex.content.app.Session;
import com.lansadex.content.app.User;
import com.lansadex.content.app.WorkflowMissingUserException;
import com.lansadex.content.app.directory.Directory;
import com.lansadex.content.app.directory.DirectoryCategory;
import com.lansadex.content.app.directory.DirectoryContentItem;
import com.lansadex.content.app.directory.DirectoryFolder;
import com.lansadex.content.app.directory.DirectoryItem;
import com.lansadex.content.data.Account;
import com.lansadex.content.data.AccountGroup;
import com.lansadex.content.data.AccountToolbox;
import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Editable;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.ImagePropertyValue;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.PortletConfig;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.ScheduleItem;
import com.lansadex.content.data.SelectionList;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.UniversallyUnique;
import com.lansadex.content.data.Version;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataItemIdNotFoundException;
import com.lansadex.content.data.error.DataWorkflowConstraintViolationException;
import com.lansadex.content.data.external.WorkflowServer;
import com.lansadex.content.management.MBeanServerStartup;
import com.lansadex.content.publish.BadDestinationException;
import com.lansadex.content.publish.MissingDestinationException;
import com.lansadex.content.publish.MissingTemplateException;
import com.lansadex.content.publish.PublishingException;
import com.lansadex.content.publish.mbeans.schedule.PublishSchedulerImplMBean;
import com.lansadex.content.search.SearchHelper;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.Role;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.content.util.Paginator;
import com.lansadex.content.util.portal.PortletTemplateId;
import com.lansadex.remote.portlet.IPortletContext;
import com.lansadex.remote.portlet.IPortletRequest;
import com.lansadex.remote.portlet.IPortletResponse;
import com.lansadex.remote.portlet.PortletContextFactory;
import com.lansadex.remote.portlet.SettingType;
import com.lansadex.util.image.ImageUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The central nervous system of the Navigator.
 * Client to front end to the Navigator component
 */
public class NavigatorClient extends PortalClient {

    private static final Log LOG = LogFactory.getLog(NavigatorClient.class);

    /**
     * Passed to the superclass as the client timeout: 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private static long timeoutMillis = 24L * 60L * 60L * 1000L;   // 24 hours

    // the core component
    private Navigator navigator;

    // snapshot/cache references to some facets of the navigator data model
    // these facets may be valid only for the lifetime of the request
    private Directory directory;
    /**
     * Set by ACTION_PREVIEW_ITEM and cleared once updatePage has copied it into a page, so only
     * the next page built carries the preview URL.
     */
    private String previewUrl;
    private String previewList;

    /**
     * Set by updateFolderTree when the folder walk passes NavigatorMaxTreeNodes, and copied into
     * the page straight after that call.
     */
    private boolean isTruncatedFolderList = false;
    /**
     * Holds the AddQuickLinkItem calls built by getQuickLinksJS; updateState rebuilds it from
     * portlet settings on each request, and ACTION_ADD_QUICKLINKS rebuilds it after saving a new
     * list.
     */
    private String quickLinksJS = null;
    /**
     * Held as a unique-id string, while the portlet setting it comes from stores a UUID.
     */
    private String homeDirectoryId = null;  // home directory folder ID
    /**
     * One-shot startup command taken from the run parameter; updatePage copies it to the page and
     * then clears it to an empty string.
     */
    private String loadCommand;
    /**
     * A non-null value means search mode: updateItemList pages these Folderable hits instead of
     * the working folder's contents. Only ACTION_SET_WORKING_FOLDER sets it back to null and
     * returns to folder mode.
     */
    private List searchResults = null;
    /**
     * Account chosen by ACTION_UPDATE_SEARCH_ACCOUNT and used by ACTION_SEARCH_BY_USER; the other
     * search actions reset it to null.
     */
    private Account searchAccount = null;
    /**
     * Containers of the current search hits, keyed by unique-id string so that each container is
     * emitted once; a fresh map is made whenever the paginator is rebuilt in search mode.
     */
    private HashMap searchContainers;

    /** Paginator that holds all the data for a single page */
    private Paginator paginator = null;

    /** Index in the list of the last page selected for viewing */
    private int pagingIndex = 0;
    /** Number of items per page */
    private int pagingSize = ContentSystem.getIntProperty("NavigatorDefaultPagingSize", 20);

    /** User Preferences, all data that cannot be attached to the paginator is here */
    private NavigatorPrefs userPrefs = null;

    /**
     * Shared by all clients; getNavigatorPage passes it to getHttpPage, and it creates
     * NavigatorClient instances and message-only NavigatorPage objects.
     */
    protected final static HttpClient.HttpClientFactory factory = new NavigatorClientFactory();

    /** Instance of the page filter attached to the paginator, re-applied on category changes */
    private final NavigatorPageFilter pageFilter = new NavigatorPageFilter();

    /**
     * Action ids read by executeActions through getActionId; any id without a case there falls
     * through to the superclass. The values run from 100 to 144, and 134 and 135 are not defined
     * here.
     */
    public final static int ACTION_SET_WORKING_FOLDER = 100;
    public final static int ACTION_OPEN_FOLDER = 101;
    public final static int ACTION_CLOSE_FOLDER = 102;
    public final static int ACTION_DELETE_ITEM = 103;
    public final static int ACTION_LOG_OFF = 104;
    public final static int ACTION_REFRESH = 105;
    public final static int ACTION_CLOSE_CLIENT = 106;
    public final static int ACTION_SET_PARENT_WORKING = 107;
    public final static int ACTION_UNLOCK_ITEM = 108;
    public final static int ACTION_MOVE_ITEM = 109;
    public final static int ACTION_PREVIEW_ITEM = 110;
    public final static int ACTION_PUBLISH_ITEM = 111;
    public final static int ACTION_DELETE_ITEMS = 112;
    public final static int ACTION_MOVE_ITEMS = 113;
    public final static int ACTION_PUBLISH_ITEMS = 114;
    public final static int ACTION_PREVIEW_ITEMS = 115;
    public final static int ACTION_COPY_ITEM = 116;
    public final static int ACTION_COPY_ITEMS = 117;
    public final static int ACTION_UNLOCK_SCHEDULE_ITEM = 118;
    public final static int ACTION_SEARCH_BY_NAME = 119;
    public final static int ACTION_SEARCH_BY_USER = 120;
    public final static int ACTION_SEARCH_BY_TEXT = 121;
    public final static int ACTION_ARCHIVE_ITEM = 122;
    public final static int ACTION_PAGING_NEXT = 123;
    public final static int ACTION_PAGING_BACK = 124;
    public final static int ACTION_PAGING_SET_INDEX = 125;
    public final static int ACTION_PAGING_SET_SIZE = 126;
    public final static int ACTION_SORT = 127;
    public final static int ACTION_TOGGLE_VIEWABLE_CATEGORY = 128;
    public final static int ACTION_CHECK_OUT_ITEM = 129;
    public final static int ACTION_CHECK_IN_ITEM = 130;
    public final static int ACTION_CANCEL_CHECK_OUT = 131;
    public final static int ACTION_SET_WORKFLOW_STAGE = 132;
    public final static int ACTION_UPDATE_SEARCH_ACCOUNT = 133;
    public final static int ACTION_DETACH_PORTLET = 136;
    public final static int ACTION_REMOVE_SEARCH_INDEX = 137;
    public final static int ACTION_EXPIRE_ITEM = 138;
    public final static int ACTION_UNEXPIRE_ITEM = 139;
    public final static int ACTION_SET_HOME_DIRECTORY = 140;
    public final static int ACTION_ADD_QUICKLINKS = 141;
    public final static int ACTION_REMOVE_QUICKLINKS = 142;
    public final static int ACTION_DETACH_PORTLET_TEMPLATE = 143;
    public final static int ACTION_SEARCH_BY_FOLDERNAME = 144;

    /**
     * Stateless and shared by all clients; it reports an item as invalid when that item's data can
     * no longer be loaded or refreshed.
     */
    private final static NavigatorPageValidator pageValidator = new NavigatorPageValidator();

    /**
     * Bounding box that getPreviewImageInfo uses to scale thumbnails down; the height also sets
     * the square size used when an image reports a zero dimension.
     */
    private static float PREVIEW_HEIGHT = 50.0F;
    private static float PREVIEW_WIDTH = 100.0F;

    /** Creates a client for the given session. */
    private NavigatorClient(Session session) throws DataException {
        // wrap a navigator around the given session and let the super know about it
        super(new Navigator(session), timeoutMillis);
        // init casts the inherited application field to Navigator, so it relies on super having
        // stored the Navigator passed to it. By this point pagingSize already holds the system
        // property value, because field initialisers run before the constructor body.
        init();
    }

    /**
     * Opens the navigator at the given folder. An unknown or unloadable folder id is ignored,
     * leaving whatever working folder the new Navigator starts with.
     */
    private NavigatorClient(Session session, String folderId) throws DataException {
        super(new Navigator(session), timeoutMillis);
        init();
        try {
            navigator.setWorkingFolder(folderId);
        }
        catch (DoesNotExistException ingored) { }
        catch (DataException ingored) { }
    }

    /**
     * Caches the navigator and its directory, clears preview state, and creates fresh preferences
     * whose page size starts from the pagingSize field.
     */
    private void init() {
        // calculated constants all come from the navigator model
        navigator = (Navigator) application;
        directory = navigator.getDirectory();

        previewUrl = null;
        previewList = null;

        userPrefs = new NavigatorPrefs();
        userPrefs.pagingSize = pagingSize;
    }

    /**
     * The cast holds because the factory's pages are NavigatorPage instances.
     */
    public static NavigatorPage getNavigatorPage(HttpServletRequest request, HttpServletResponse response) {
        return (NavigatorPage) getHttpPage(factory, request, response);
    }


    /**
     * Converts the UUID stored in the PCSHomeDirectoryUUID portlet setting into the object's
     * unique-id string. It returns null when the setting is missing, when the site finds no
     * object, or when the lookup throws ContentException.
     */
    private static  String getHomeDirectoryId(IPortletRequest portletRequest, Site site){

        String uuid = portletRequest.getSettingValue(SettingType.Portlet, "PCSHomeDirectoryUUID");
        try {
            if (uuid == null)
                return null;
            Unique obj = site.getUniqueObject(uuid);
            if (obj == null)
                return null;
            return obj.getUniqueId().uniqueString();
        } catch (ContentException e) {
            return null;
        }
    }


    /**
     * Splits the comma-separated PCSQuickLinkUUIDs setting into a list, so "u1,u2" gives [u1, u2],
     * and renders it; returns null when the setting is absent. StringTokenizer skips empty tokens,
     * so "u1,,u2" still yields two ids.
     */
    private static String getQuickLinksJS(IPortletRequest portletRequest, Site site){

        String quickLinkUUIDs = portletRequest.getSettingValue(SettingType.Portlet, "PCSQuickLinkUUIDs");

        if (quickLinkUUIDs != null) {
            StringTokenizer tokenizer = new StringTokenizer(quickLinkUUIDs,",");
            ArrayList list = new ArrayList();

            while (tokenizer.hasMoreTokens()) {
                list.add(tokenizer.nextToken());
            }

            return getQuickLinksJS(list, site);
        }
        return null;
    }

    /**
     * Emits one AddQuickLinkItem('id','name',code); line per resolvable id. The code comes from
     * the first matching type check: ContentItem 3, SelectionList 4, Folder 0, ContentType 2,
     * Template 1. Objects that match none, or are not Folderable, are left out, and an exception
     * for one id only skips that id. The name is HTML-escaped and then JavaScript-escaped because
     * it ends up inside a quoted script string.
     */
    private static String getQuickLinksJS(List ids, Site site) {
        StringBuffer js = new StringBuffer("");
        int catid;

        for (int i = 0; i < ids.size(); i++){
            try {
                Unique obj = site.getUniqueObject((String)ids.get(i));
                catid = -1;

                if (obj instanceof ContentItem) {
                    catid = 3;
                } else if (obj instanceof SelectionList) {
                    catid = 4;
                } else if (obj instanceof Folder) {
                    catid = 0;
                } else if (obj instanceof ContentType) {
                    catid = 2;
                } else if (obj instanceof Template) {
                    catid = 1;
                }

                if ((catid != -1) && (obj != null) && (obj instanceof Folderable)){
                    js.append("AddQuickLinkItem('").
                            append(JavaScript.escape(obj.getUniqueId().uniqueString())).
                            append("','").
                            append(JavaScript.escape(HtmlText.escape(((Nameable) obj).getName()))).
                            append("',").
                            append(catid).
                            append(");\n");
                }
            } catch (Exception ignore) {}
        }

        return js.toString();
    }

    /**
     * Reads PCSNavigatorPagingSize, which ACTION_PAGING_SET_SIZE writes. A missing or non-numeric
     * value falls back to NavigatorDefaultPagingSize, or 20 when that is unset. Any numeric value
     * is returned as is, including zero or negatives.
     */
    private static int getPagingSize(IPortletRequest portletRequest){
        String pagingStr = portletRequest.getSettingValue(SettingType.Portlet, "PCSNavigatorPagingSize");

        if (pagingStr != null) {
            try {
                return Integer.parseInt(pagingStr);
            } catch (NumberFormatException nfe) {}
        }
        return ContentSystem.getIntProperty("NavigatorDefaultPagingSize", 20);
    }

    /**
     * Once the superclass accepts the request, refreshes the home directory, quick links and
     * paging size from portlet settings on every request. The new pagingSize only reaches
     * userPrefs when a folder change resets the page.
     */
    protected boolean updateState(HttpServletRequest request, HttpServletResponse response) {
        if (!super.updateState(request, response)) {
            return false;
        }

        IPortletContext portletContext = PortletContextFactory.createPortletContext(request, response);
        IPortletRequest portletRequest = portletContext.getRequest();
        homeDirectoryId = getHomeDirectoryId(portletRequest, session.getSite());
        quickLinksJS = getQuickLinksJS(portletRequest, session.getSite());
        pagingSize = getPagingSize(portletRequest);

        return true;
    }

   /**
     * Performs the requested action
     *
     * @param request HttpServletRequest identifying the request
     * @param response HttpServletResponse for the request
     * @return true, or the superclass result for actions not handled here
     */
     protected boolean executeActions(HttpServletRequest request, HttpServletResponse response) {
        // grab the common parameters
        int actionId = getActionId(request);

        // Every handled case and every catch clause returns true, so a failed action still leads
        // to a page that shows message; only unknown ids defer to the superclass's result.
        try {
            // these parameters are common to almost all of the actions
            String itemId = request.getParameter("iid");
            // fid is the destination folder for move and copy, and it is null when the request has
            // no such parameter.
            String folderId = request.getParameter("fid");

            // The navigator is a large case statement responding to many commands
            switch (actionId) {

            case ACTION_SET_WORKING_FOLDER:
                {
                // Changing folder leaves search mode and restarts at the first page with the
                // configured size. Clearing the paginator makes updateItemList rebuild it from the
                // new folder. When param0 is true, the folder is also expanded in the tree.
                navigator.setWorkingFolder(itemId);

                boolean openit = getBooleanParameter(request, "param0");
                if (openit) {
                    navigator.openFolder(itemId);
                }
                // new level in the tree, clear all things search related, re-start the page
                searchResults = null;
                pagingIndex = 0;
                userPrefs.pagingSize = pagingSize;
                paginator = null;

                return true;
                }

            case ACTION_OPEN_FOLDER:
                navigator.openFolder(itemId);
                return true;

            case ACTION_CLOSE_FOLDER:
                {
                // Captured before closing because closeFolder may move the working folder to the
                // closed folder or a parent; the comparison with the id read afterwards decides
                // whether paging is reset.
                String workingId = directory.getWorkingFolder().getId();

                navigator.closeFolder(itemId);

                // this may have implicitly changed the working folder
                // to the one being closed or a parent, reset the page
                if (workingId != directory.getWorkingFolder().getId()) {
                    pagingIndex = 0;
                    userPrefs.pagingSize = pagingSize;
                    paginator = null;
                }
                return true;
                }

            case ACTION_DELETE_ITEM:
                {
                // When param0 is true the item is expired before it is deleted; expiring needs the
                // Publishable object, so it is looked up before deleteItem runs.
                boolean expire = getBooleanParameter(request, "param0");
                if (expire) {
                    Publishable item = (Publishable) getFolderableObject(itemId);
                    navigator.expireItem(item);
                }
                navigator.deleteItem(itemId);
                paginator = null;
                return true;
                }

            case ACTION_LOG_OFF:
                navigator.logOff();
                return true;

            case ACTION_REFRESH:
                // Dropping the paginator is all a refresh needs: updateItemList rebuilds it from
                // the current folder contents or search results.
                paginator = null;
                return true;

            case ACTION_CLOSE_CLIENT:
                closeClient(itemId);
                return true;

            case ACTION_SET_PARENT_WORKING:
                // Moving up a level keeps any search results but restarts paging at the configured
                // size.
                navigator.setParentWorking(itemId);

                // new level in the tree, re-start the page
                pagingIndex = 0;
                userPrefs.pagingSize = pagingSize;
                paginator = null;

                return true;

            case ACTION_UNLOCK_ITEM:
                {
                // The boolean result selects the NavigatorUnlockSuccess or NavigatorUnlockFailure
                // text, with messageType 3 or 1 respectively.
                boolean couldEdit = navigator.unlockItem(itemId);
                message = StringResource.get("NavigatorUnlock" + (couldEdit ? "Success" : "Failure"));
                messageType = couldEdit ? 3 : 1;

                return true;
                }

            case ACTION_MOVE_ITEM:
                navigator.moveItem(itemId, folderId);
                // The paginator is dropped so that the next build lists the folder without the
                // moved item.
                paginator = null;
                return true;

            case ACTION_PREVIEW_ITEM:
                // The URL waits until the next updatePage copies it into the page and clears it.
                previewUrl = navigator.previewItem(itemId).toString();
                return true;

            case ACTION_PUBLISH_ITEM:
                {
                // The item must be Publishable to publish and Nameable for the success text; any
                // other type raises ClassCastException, which the final catch reports as a general
                // failure.
                Folderable item = getFolderableObject(itemId);
                navigator.publishItem((Publishable) item);
                message = StringResource.get("NavigatorPublishSuccess",
                                             ((Nameable) item).getName());
                messageType = 3;

                return true;
                }

            case ACTION_MOVE_ITEMS:
                {
                // split breaks the comma-separated iid list into ids. moveItems returns per-item
                // results, and moveItemsResultMessage reports only the results that carry an
                // exception.
                ArrayList errors = navigator.moveItems(split(itemId, ','), folderId);
                if (errors.size() > 0) {
                    message = moveItemsResultMessage(errors);
                    messageType = 3;
                }

                paginator = null;
                return true;
                }

            case ACTION_COPY_ITEM:
                // An empty fid is passed to copyItem as a null destination.
                navigator.copyItem(itemId, folderId.equals("") ? null : folderId);
                paginator = null;
                return true;

            case ACTION_UNLOCK_SCHEDULE_ITEM:
                {
                // Uses the same success or failure message scheme as ACTION_UNLOCK_ITEM, applied
                // to the item's schedule.
                boolean couldEditSchedule = navigator.unlockScheduleItem(itemId);
                message = StringResource.get("NavigatorUnlock" + (couldEditSchedule ? "Success" : "Failure"));
                messageType = couldEditSchedule ? 3 : 1;

                return true;
                }

            case ACTION_SEARCH_BY_NAME:
            case ACTION_SEARCH_BY_USER:
            case ACTION_SEARCH_BY_TEXT:
            case ACTION_SEARCH_BY_FOLDERNAME:
                {
                // param1 narrows the search by type id; an empty value is treated like a missing
                // one and becomes null.
                String pattern = getStringParameter(request, "param0");
                String typeId = request.getParameter("param1");
                if (typeId != null && typeId.equals("")) {
                    typeId = null;
                }

                // Only the by-user search keeps searchAccount, which must already have been chosen
                // with ACTION_UPDATE_SEARCH_ACCOUNT. The folder-name search ignores param1.
                if (actionId == ACTION_SEARCH_BY_NAME ) {
                    searchAccount = null;
                    searchResults = navigator.getContentItemsByName(pattern, typeId);
                } else if (actionId == ACTION_SEARCH_BY_TEXT) {
                    searchAccount = null;
                    searchResults = navigator.getContentItemsByText(pattern, typeId);
                } else if (actionId == ACTION_SEARCH_BY_USER) {
                    searchResults = navigator.getContentItemsByAccount(searchAccount, typeId);
                } else if (actionId == ACTION_SEARCH_BY_FOLDERNAME) {
                    searchAccount = null;
                    searchResults = navigator.getFoldersByName(pattern);
                }

                // An empty result still enters search mode, so the page shows an empty list with
                // the NavigatorSearchResultsEmpty text.
                if (searchResults.size() == 0) {
                    message = StringResource.get("NavigatorSearchResultsEmpty");
                    messageType = 3;
                }
                // Paging restarts at index 0 but keeps the current page size in userPrefs.
                pagingIndex = 0;
                paginator = null;
                return true;
                }

            case ACTION_ARCHIVE_ITEM:
                {
                // param0 is passed to archiveItem; the item is fetched afterwards only to put its
                // name in the message.
                boolean success = navigator.archiveItem(itemId, getStringParameter(request, "param0"));

                Nameable item = (Nameable) getFolderableObject(itemId);
                String name = item.getName();
                message = StringResource.get("NavigatorArchive" + (success ? "Success" : "Failed"), name);
                messageType = 3;

                return true;
                }

            case ACTION_PAGING_NEXT:
                // Paging commands do nothing until a paginator exists; the index is read back from
                // the paginator rather than changed here.
                if (paginator != null) {
                    paginator.next();
                    pagingIndex = paginator.getPageIndex();
                }
                return true;

            case ACTION_PAGING_BACK:
                if (paginator != null) {
                    paginator.back();
                    pagingIndex = paginator.getPageIndex();
                }
                return true;

            case ACTION_PAGING_SET_INDEX:
                {
                // The local pagingSize shadows the field, so this action never changes the
                // configured default. A size of zero or less keeps the paginator's current page
                // size.
                pagingIndex = getIntParameter(request, "param0");
                int pagingSize = getIntParameter(request, "param1");

                if (pagingSize > 0) {
                    userPrefs.pagingSize = pagingSize;
                    paginator.setPageSize(pagingSize);
                }
                paginator.setIndex(pagingIndex);
                return true;
                }

            case ACTION_PAGING_SET_SIZE:
                {
                // The chosen size is also saved to the PCSNavigatorPagingSize portlet setting, so
                // getPagingSize returns it on later requests and new clients start with it.
                userPrefs.pagingSize = getIntParameter(request, "param0");
                paginator.setPageSize(userPrefs.pagingSize);

                IPortletContext portletContext = PortletContextFactory.createPortletContext(request, response);
                IPortletResponse portletResponse = portletContext.getResponse();
                portletResponse.setSettingValue(SettingType.Portlet, "PCSNavigatorPagingSize",
                                         "" + userPrefs.pagingSize);

                return true;
                }

            case ACTION_SORT:
                // Search results hold Folderable objects while folder listings hold DirectoryItem
                // wrappers, so the comparator must match the current mode. The preferences are
                // stored even without a paginator and take effect when updateItemList next builds
                // one.
                userPrefs.primarySort = getIntParameter(request, "param0");
                userPrefs.secondarySort = getIntParameter(request, "param1");
                userPrefs.reversePrimary = getBooleanParameter(request, "param2");
                userPrefs.reverseSecondary = getBooleanParameter(request, "param3");
                if (paginator != null) {
                    Comparator c = null;
                    if (searchResults != null) {
                        c = new FolderableComparator(session, userPrefs);
                    } else {
                        c = new DirectoryItemComparator(session, userPrefs);
                    }

                    paginator.sort(c);
                }
                return true;

            case ACTION_TOGGLE_VIEWABLE_CATEGORY:
                {
                // Each category owns one bit of showCategory; category 2, for example, uses mask 1
                // << 2 = 4. When that bit is off, the paginator is first unfiltered so that items
                // hidden earlier can come back; the bit is then flipped and the filter re-applied.
                // Categories above 4 are only logged.
                int category = getIntParameter(request, "param0");

                if (category <= 4) {
                    int mask = 1 << category;
                    if ((userPrefs.showCategory & mask) == 0) {
                        paginator.unFilter();
                    }
                    userPrefs.showCategory ^= mask;
                    paginator.applyFilter(pageFilter);
                } else {
                    LOG.debug("invalid category = " + category);
                }

                return true;
                }

            case ACTION_CHECK_OUT_ITEM:
                navigator.checkoutItem(itemId);
                return true;

            case ACTION_CHECK_IN_ITEM:
                {
                // The version number is read before and after checkin, and refresh reloads the
                // item so the second read sees any new version. An unchanged number selects the
                // NavigatorCheckinFailed text, otherwise NavigatorCheckinSuccess.
                ContentItem data = (ContentItem) getFolderableObject(itemId);

                boolean keepCheckedOut = getBooleanParameter(request, "param1");
                Version.Number before = data.getVersion().getVersionNumber();
                navigator.checkinItem(itemId, getStringParameter(request, "param0"), keepCheckedOut);
                data.refresh();
                Version.Number after = data.getVersion().getVersionNumber();
                String name = data.getName();
                message = StringResource.get("NavigatorCheckin" + (before.equals(after) ? "Failed" : "Success"), name);
                messageType = 3;

                return true;
                }

            case ACTION_CANCEL_CHECK_OUT:
                {
                boolean deleteIfFirstVer = getBooleanParameter(request, "param0");
                navigator.unCheckout(itemId, deleteIfFirstVer);
                return true;
                }

            case ACTION_UPDATE_SEARCH_ACCOUNT:
                {
                // param0 is a signed portal id: a negative value selects the portal group with the
                // absolute id, so "-5" gives group 5, while "7" gives user 7. An empty string
                // clears the account, and a non-numeric value throws NumberFormatException, which
                // is reported as a general failure.
                AccountToolbox acctToolbox = session.getSite().getAccountToolbox();

                String portalId = request.getParameter("param0");
                if (!portalId.equals("")) {
                    int id = Integer.parseInt(portalId);
                    if (id < 0) {
                        searchAccount = acctToolbox.getPortalGroup(-id);
                        return true;
                    } else {
                        searchAccount = acctToolbox.getPortalUser(id);
                        return true;
                    }
                } else {
                    searchAccount = null;
                    return true;
                }
                }

            case ACTION_DETACH_PORTLET:
            case  ACTION_DETACH_PORTLET_TEMPLATE:
                {
                // The result of detachPortlet picks the success or not-found text; the action id
                // only chooses between the portlet wording and the portlet-template wording.
                int portletId = getIntParameter(request, "param0");

                if (navigator.detachPortlet(itemId, portletId)) {
                    message = (actionId == ACTION_DETACH_PORTLET) ? StringResource.get("NavigatorDetachPortletSuccess") : StringResource.get("NavigatorDetachPortletTemplateSuccess");
                    messageType = 3;
                    return true;
                }

                message = (actionId == ACTION_DETACH_PORTLET) ? StringResource.get("NavigatorDetachPortletErrorNotFound") : StringResource.get("NavigatorDetachPortletTemplateErrorNotFound");
                messageType = 3;
                return true;
                }
            case ACTION_REMOVE_SEARCH_INDEX:
                {
                // The item is resolved as Publishable, and its UUID is removed from the search
                // index before its name is reported.
                Site site = session.getSite();
                Publishable item = (Publishable) site.getUniqueObject(site.makeUniqueId(itemId));
                SearchHelper.removeItemFromIndex(item.getUUID());
                messageType = 3;
                message = (StringResource.get("SearchRemoveSuccessful", item.getName()));
                return true;
                }
            case ACTION_EXPIRE_ITEM:
                {
                // Expire and unexpire follow the same pattern: resolve the item, call the
                // navigator, then report by name.
                Folderable item = getFolderableObject(itemId);
                navigator.expireItem((Publishable) item);
                message = StringResource.get("NavigatorExpireSuccess", ((Nameable) item).getName());
                messageType = 3;
                return true;
                }
            case ACTION_UNEXPIRE_ITEM:
                {
                Folderable item = getFolderableObject(itemId);
                navigator.unexpireItem((Publishable) item);
                message = StringResource.get("NavigatorUnexpireSuccess", ((Nameable) item).getName());
                messageType = 3;
                return true;
                }
            case ACTION_SET_HOME_DIRECTORY:
                {

                // The portlet setting stores the UUID for later requests, while homeDirectoryId
                // takes the unique-id string, which is the same form getHomeDirectoryId derives
                // from that UUID. A null item changes nothing.
                IPortletContext portletContext = PortletContextFactory.createPortletContext(request, response);
                IPortletResponse portletResponse = portletContext.getResponse();
                Folderable f = getFolderableObject(itemId);
                if (f != null) {
                    if (f instanceof UniversallyUnique) {
                            portletResponse.setSettingValue(SettingType.Portlet, "PCSHomeDirectoryUUID",
                                                     ((UniversallyUnique)f).getUUID());
                    }
                    if (f instanceof Unique) {
                        homeDirectoryId = ((Unique)f).getUniqueId().uniqueString();
                        return true;
                    }
                }
                return true;
                }
            case ACTION_ADD_QUICKLINKS:
            {
                // Replaces the whole quick-link list with the given ids. Each comma-separated
                // token is resolved, and only UniversallyUnique items contribute their UUID, so
                // tokens a and b resolving to UUIDs U1 and U2 store "U1,U2". The script is then
                // rebuilt from the same UUIDs.
                String idstr = getParameter(request, "param0");
                IPortletContext portletContext = PortletContextFactory.createPortletContext(request, response);
                IPortletResponse portletResponse = portletContext.getResponse();

                StringTokenizer tokenizer = new StringTokenizer(idstr,",",false);
                ArrayList uuids = new ArrayList();
                Folderable f;

                while (tokenizer.hasMoreTokens()) {
                    f = getFolderableObject(tokenizer.nextToken());
                    if ((f != null) && (f instanceof UniversallyUnique)) {
                        uuids.add(((UniversallyUnique)f).getUUID());
                    }
                }

                StringBuffer uuidStr = new StringBuffer("");
                for (int i = 0; i < uuids.size(); i++) {
                    if (i != 0) {
                        uuidStr.append(",");
                    }
                    uuidStr.append(uuids.get(i));
                }

                portletResponse.setSettingValue(SettingType.Portlet, "PCSQuickLinkUUIDs", uuidStr.toString());
                quickLinksJS = getQuickLinksJS(uuids, session.getSite());

                return true;
            }

            default:
                return super.executeActions(request, response);
            }
        }
        catch (DataWorkflowConstraintViolationException e) {
            // Catch clauses are matched top to bottom, so this workflow case is reached before the
            // broader DataException handler; its message is shown as is.
            message = e.getMessage();
            return true;
        }
        catch (DataException e) {
            // For copy actions, the NavigatorCopyFailedPrefix text goes before the exception
            // message.
            message = "";
            if (actionId == ACTION_COPY_ITEM || actionId == ACTION_COPY_ITEMS) {
                message = StringResource.get("NavigatorCopyFailedPrefix") + " ";
            }
            message += e.getMessage();
            return true;
        }
        catch (ContentSecurityException e) {
            message = "";
         if (actionId == ACTION_COPY_ITEM || actionId == ACTION_COPY_ITEMS) {
             message = StringResource.get("NavigatorCopyFailedPrefix") + " ";
         }
         message += StringResource.get("NavigatorPermissionDenied");
            return true;
        }
        catch (MissingDestinationException e) {
            // When a reason is present it is used as a StringResource key, and the same holds for
            // BadDestinationException below.
            if (e.getReason() == null) {
                message = StringResource.get("NavigatorMissingDestination");
            } else {
                message = StringResource.get(e.getReason());
            }
            return true;
        }
        catch (BadDestinationException e) {
            if (e.getReason() == null) {
                message = StringResource.get("NavigatorBadDestination");
            } else {
                message = StringResource.get(e.getReason());
            }
            return true;
        }
        catch (MissingTemplateException e) {
            message = StringResource.get("NavigatorMissingTemplate");
            return true;
        }
        catch (PublishingException e) {
            // A publishing error that has a user message shows that message; otherwise the text
            // depends on whether the action was a preview.
            if (e.hasUserMessage()) {
                message = e.getMessage();
            } else if (actionId == ACTION_PREVIEW_ITEM) {
                message = StringResource.get("NavigatorPreviewingException");
            } else {
                message = StringResource.get("NavigatorPublishingException");
            }
            return true;
        }
        catch (WorkflowMissingUserException e) {
            message = e.getMessage();
            return true;
        }
        catch (ContentException e) {
            // Only exceptions without a user message are logged; in that case the user sees the
            // generic NavigatorGeneralFailure text.
            message = "";
         if (actionId == ACTION_COPY_ITEM || actionId == ACTION_COPY_ITEMS) {
             message = StringResource.get("NavigatorCopyFailedPrefix") + " ";
         }
         if (e.hasUserMessage()) {
             message += e.getMessage();
         } else {
                message += StringResource.get("NavigatorGeneralFailure");
             LOG.error(e.getMessage(), e);
         }
            return true;
        }
        catch (Exception e) {
            // Anything else, including a ClassCastException from a wrong item type, gives the
            // general failure text and is logged.
            message = StringResource.get("NavigatorGeneralFailure");
            LOG.error(e.getMessage(), e);
            return true;
        }
    }

    /*
     * converts movedItems error result list to a readable message
     */
    private String moveItemsResultMessage( ArrayList list) {
        // Builds a heading plus one "name: reason" line for each result that carries an exception;
        // results without one are skipped and not counted. With two failures the heading is
        // NavigatorMoveItemsFailed filled with "2", and with none it is empty.
        Iterator  errors = list.iterator();
        String message = "";

        // pre-size the buffer from the number of results
        StringBuffer bigMsg = new StringBuffer(list.size()*100 + 100);

        int count = 0;

        while (errors.hasNext()) {
            Navigator.ItemResult error = (Navigator.ItemResult) errors.next();
            if (error.exception == null) continue;

            count++;
            bigMsg.append(error.item.getName()).append(": ");

            // get the current exception message
            if (error.exception instanceof ContentException) {
                // A ContentException supplies its own message, and a MissingTemplateException gets
                // the dedicated NavigatorMLMissingTemplate text.
                bigMsg.append(error.exception.getMessage() );
            } else if (error.exception instanceof MissingTemplateException) {
                bigMsg.append(StringResource.get("NavigatorMLMissingTemplate"));
            } else {
                // this should not happen
                bigMsg.append(StringResource.get("NavigatorMLNoMessageDefined"));
                LOG.error("generateItemResultMessage(ArrayList,String) : no message for exception " + error.exception);
            }

            bigMsg.append('\n');
        }

        if (count == 1) {
            message = StringResource.get("NavigatorMoveItemFailed");
        } else if (count > 1) {
            message = StringResource.get("NavigatorMoveItemsFailed", Integer.toString(count));
        }

        return message + bigMsg.toString();
    }

    /**
     * updateFolderTree - returns a flat list of TreeFolderUiItem's representing the
     * tree portion of the page
     *
     * @return List flat list of folders to display in the tree
     */
    private List updateFolderTree() {
        // Walks the directory's flat folder list in order and builds one tree row for each folder
        // the user may see. The counter advances before the visibility checks, so skipped folders
        // still count against NavigatorMaxTreeNodes (default 100), and reaching the 101st folder
        // stops the walk and marks the list truncated.
        List list = directory.getFolderList();
        ArrayList folderList = new ArrayList(list.size());
        Iterator folders = list.iterator();

        Session session = navigator.getSession();
        User user = session.getUser();
        Role userRole = null;

        int counter = 0;
        int maxTreeFolders = ContentSystem.getIntProperty("NavigatorMaxTreeNodes", 100);
        isTruncatedFolderList = false;

        while (folders.hasNext()) {
            counter++;

            if (counter > maxTreeFolders) {
                isTruncatedFolderList = true;
                break;
            }

            DirectoryFolder folder = (DirectoryFolder) folders.next();
            String uuid = null;
            userRole = Role.NOACCESS;
            boolean isScheduled = false;
            ArrayList portletNames = new ArrayList();
            ArrayList portletIds = new ArrayList();
            ArrayList portletTypes = new ArrayList();

            try {
                Folder daFolder = (Folder) folder.getData();

                try {
                    // Because && binds tighter than ||, a non-root folder is skipped when the user
                    // lacks its view permission, and any hidden folder, the root included, is
                    // skipped without HIDDEN_FOLDERS. A failed role lookup also skips the folder.
                    userRole = user.getUserRole(daFolder);
                    if (!directory.getRootFolder().equals(folder) &&
                        !userRole.hasPermission(user.getItemViewPermission(daFolder)) ||
                        (folder.isHidden() && !userRole.hasPermission(Permission.HIDDEN_FOLDERS)))
                    {
                        continue;
                    }
                }
                catch (ContentException e) {
                    LOG.error("NavigatorClient.updateFolderTree(), getUserRole() failed", e);
                    continue;
                }

                // Only portlet configs with a portlet id are listed. The three lists stay
                // index-aligned, with type "2" for template ids and "1" for the rest.
                isScheduled = (getScheduleItem(folder) != null);

                Set portletConfigs = daFolder.getPortletConfigs();
                Iterator itr = portletConfigs.iterator();
                while (itr.hasNext()) {
                    PortletConfig config = (PortletConfig) itr.next();
                    if (config.getPortletId() != null) {
                        portletNames.add(config.getPortletName());
                        portletIds.add(new Integer(config.getPortletId().objectId));
                        portletTypes.add(((config.getPortletId() instanceof PortletTemplateId)) ? "2" : "1");
                    }

                }
                uuid = daFolder.getUUID();
            } catch (DataException de) {
                // After a DataException the folder is still added, using whatever role, schedule
                // flag and portlet lists were set before the failure, and a null UUID if that line
                // was not reached.
                LOG.error (de.getMessage(), de);
            }

            NavigatorUiHelper.TreeFolderUiItem
            uiItem = new NavigatorUiHelper.TreeFolderUiItem(folder.getId(), folder.getName(),
                                               folder.getContainer().getId(), folder.isOpen(),
                                               folder.isWorking(), folder.hasFolders(), folder.getLevel(),
                                               portletNames, portletIds, portletTypes, uuid, userRole.getId(), isScheduled);

            folderList.add(uiItem);
        }

        return folderList;
    }

    private String getAddRoles() {
        // Renders one AddRole("name",id,...); call per role after appending ADMINISTRATOR to the
        // collection from getRoles. The 18 flags are positional, running FOLDERS through EXPIRE in
        // the order below, so the page script must read them in that same order.
        StringBuffer addRoles = new StringBuffer(512);
        addRoles.append("");

        // Get all the roles and make the client side roles
        AccountToolbox acctToolbox = session.getSite().getAccountToolbox();
        Collection roleCollection = acctToolbox.getRoles();
        roleCollection.add(Role.ADMINISTRATOR);
        Iterator roles = roleCollection.iterator();
        while (roles.hasNext()) {
            Role role = (Role) roles.next();
            addRoles.append("AddRole(");
            addRoles.append("\"" + JavaScript.escape(role.getName()) + "\",");
            addRoles.append(role.getId());

            addRoles.append(",");   addRoles.append(role.hasPermission(Permission.FOLDERS));
            addRoles.append(",");   addRoles.append(role.hasPermission(Permission.CONTENT));
            addRoles.append(",");   addRoles.append(role.hasPermission(Permission.DEFINITIONS));
            addRoles.append(",");   addRoles.append(role.hasPermission(Permission.ENUMERATIONS));
            addRoles.append(",");   addRoles.append(role.hasPermission(Permission.TEMPLATES));
            addRoles.append(",");   addRoles.append(role.hasPermission(Permission.PUBLISH_FOLDERS));
            addRoles.append(",");   addRoles.append(role.hasPermission(Permission.PUBLISH));
            addRoles.append(",");   addRoles.append(role.hasPermission(Permission.PREVIEW));

            addRoles.append(",");   addRoles.append(role.hasPermission(Permission.HIDDEN_FOLDERS));
            addRoles.append(",");   addRoles.append(role.hasPermission(Permission.READ));
            addRoles.append(",");   addRoles.append(role.hasPermission(Permission.VERSIONING));
            addRoles.append(",");   addRoles.append(role.hasPermission(Permission.UNCHECKOUT));
            addRoles.append(",");   addRoles.append(role.hasPermission(Permission.WORKFLOW));
            addRoles.append(",");   addRoles.append(role.hasPermission(Permission.WORKFLOW_EDIT));
            addRoles.append(",");   addRoles.append(role.hasPermission(Permission.WORKFLOW_JUMP));
            addRoles.append(",");   addRoles.append(role.hasPermission(Permission.CHANGE_OWNER));
            addRoles.append(",");   addRoles.append(role.hasPermission(Permission.EXPIRE_FOLDERS));
            addRoles.append(",");   addRoles.append(role.hasPermission(Permission.EXPIRE));
            addRoles.append(");\n");
        }
        return addRoles.toString();
    }


    private String getAddSearchContainers() {
        // Emits one AddSearchContainer("id",roleId,"path"); line per container that
        // addSearchContainer collected; the order follows HashMap iteration and is not fixed.
        StringBuffer add = new StringBuffer("");

        Iterator containers = searchContainers.values().iterator();

        while (containers.hasNext()) {
            SearchContainerItem item = (SearchContainerItem) containers.next();
            add.append("AddSearchContainer(\"").
                append(item.containerId).
                append("\",").
                append(item.roleId).
                append(",\"").
                append(JavaScript.escape(item.path)).
                append("\");\n");

        }
        return add.toString();
    }


    /**
     * Keeps only the folder contents the user may view, and also drops content items whose type is
     * hidden. When a check throws ContentException, the item is logged and still kept.
     */
    private ArrayList getViewableContents(DirectoryFolder folder){
            List contents = folder.getContents();
            ArrayList filtered = new ArrayList(contents.size());
        User user = navigator.getSession().getUser();

            Iterator iter = contents.iterator();

            while(iter.hasNext()){
                DirectoryItem item = (DirectoryItem) iter.next();
                try {
                    Folderable folderable = (Folderable)item.getData();
                    if (!user.hasPermissionToView(folderable)) continue;

                    if (item instanceof DirectoryContentItem) {
                        ContentItem data = (ContentItem) folderable;
                        ContentType type = (ContentType) data.getType();
                        if (type.isHidden()) continue;
                    }
                }
                catch (ContentException e) {
                    LOG.error("NavigatorClient.updatePage() failed", e);
                }

                filtered.add(item);
            }
        return filtered;
    }

    /**
     * updateItemList - returns a flat list of UIItems to populate the center portion
     * of the page
     *
     * @return ArrayList flat list of items to display
     */
    private ArrayList updateItemList() {
        // When no paginator exists, builds one: in search mode over searchResults with a fresh
        // container map, otherwise over the viewable folder contents. It then applies the category
        // filter, attaches the validator and sorts. Afterwards the current page is turned into UI
        // items.
        ArrayList itemList = new ArrayList();
        DirectoryFolder workingFolder = directory.getWorkingFolder();
        Session session = navigator.getSession();

        boolean isSearch = searchResults != null;

        // build the current list of data items to display
        if (paginator == null) {
            Collection items;
            Comparator c = null;
            if (isSearch) {
                items = searchResults;
                searchContainers = new HashMap();
                c = new FolderableComparator(session, userPrefs);
            } else {
                items = getViewableContents(workingFolder);
                c = new DirectoryItemComparator(session, userPrefs);
            }

            paginator = new Paginator(items, pagingIndex, userPrefs.pagingSize);
            paginator.applyFilter(pageFilter);
            paginator.setValidator(pageValidator);
            paginator.sort(c);
        }

        int depth = 0;
        try {
            // Depth is the length of the working folder's path, and it stays 0 when the folder
            // data cannot be loaded.
            depth = ((Folder) workingFolder.getData()).getPath().length;
        } catch (DataException e1) {
        }

        // get the list to display
        List list = paginator.getPage();
        Iterator itemIter = list.iterator();
        while (itemIter.hasNext()) {
            // Page entries are DirectoryItem wrappers in folder mode and Folderable objects in
            // search mode. An entry whose data fails to load is logged and removed through the
            // iterator.
            Object obj = itemIter.next();
            Folderable folderable;
            try {
                if (obj instanceof DirectoryItem) {
                    folderable = ((Folderable) ((DirectoryItem) obj).getData());
                } else {
                    folderable = (Folderable) obj;
                }
            } catch (DataItemIdNotFoundException e) {
                LOG.error("NavigatorClient.updateItemList():", e);
                itemIter.remove();
                continue;
            } catch (Exception e) {
                LOG.error("NavigatorClient.updateItemList():", e);
                itemIter.remove();
                continue;
            }


            // create a client side item to hold the data
            NavigatorUiHelper.FolderableUiItem uiItem =
                    NavigatorUiHelper.getFolderableUiItem(folderable, depth, searchResults != null);

            itemList.add(uiItem);

            // Container rows are only needed for search hits, which can come from many folders;
            // failures here are ignored so that the item itself still shows.
            if (searchResults != null) {
                try {
                    addSearchContainer(folderable);
                } catch (Exception eat) {}
            }
        }

        return itemList;
    }

    /**
     * Records a search hit's container once per unique id, with the user's role and a display path
     * made of the root folder name followed by the folder path joined with "/". If the role lookup
     * fails nothing is stored, so the next hit in that folder tries again.
     */
    private void addSearchContainer(Folderable folderable) throws DataException {
        Folder folder = folderable.getContainer();
        String id = folder.getUniqueId().uniqueString();

        if (searchContainers.get(id) == null) {
            try {
                Role role = session.getUser().getUserRole(folder);
                String path = folder.getSite().getRootFolder().getName() + folder.getPath("/");
                SearchContainerItem item = new SearchContainerItem(id, role.getId(), path);
                searchContainers.put(id, item);

            } catch (ContentException e) {
                LOG.error("NavigatorClient.updatePage(), getUserRole() failed", e);
            }
        }
    }

    public static ScheduleItem getScheduleItem(DirectoryItem item) {
        return getScheduleItem(item.getUniqueId());
    }

    /**
     * Asks the publish scheduler MBean for the id's schedule items and uses only the first one the
     * set's iterator returns; a disabled or absent schedule gives null. A DataException is
     * rethrown as an unchecked ContentRuntimeException.
     */
    public static ScheduleItem getScheduleItem(Unique.Id id) {
        ScheduleItem schedule = null;
        try {

            PublishSchedulerImplMBean mbean = MBeanServerStartup.getScheduler();

            Set items = mbean.getScheduleItem(id, 0);
            Iterator iter = items.iterator();
            if (iter.hasNext()) {
                schedule = (ScheduleItem) iter.next();
                if (!schedule.isEnabled()) {
                    schedule = null;
                }
            }
        } catch (DataException e) {
            throw new ContentRuntimeException("NavigatorClient.getScheduleItem(): " + e);
        }
        return schedule;
    }

    /**
     * Workhorse method to update the fields of the page, impacting the tree and the center
     *
     * @return true if the state of the page changed
     */
    protected boolean updatePage() {
        // Fills a new page object and installs it in this.page only once it is complete. When the
        // client is closing, the page is installed after the superclass step, without any
        // navigator data.
        NavigatorPage page = new NavigatorPage(this);

        if (!super.updatePage(page)) {
            return false;
        }

        if (isClosing) {
            this.page = page;
            return true;
        }

        // Reset to an empty message with type 1 after the superclass has handled the page.
        message = "";
        messageType = 1;

        try {
            // A refresh failure is only logged, and the page is still built from the cached
            // directory state.
            navigator.refresh();
        }
        catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }

        // snapshot the state of the data model objects
        StringBuffer workingPath = new StringBuffer("");

        // Renders the working path as AddPath("id","name",isWorking,level); calls, one per folder,
        // all on a single line.
        Iterator working = directory.getWorkingPath().iterator();

        while (working.hasNext()) {
            DirectoryFolder folder = (DirectoryFolder) working.next();
            workingPath.append("AddPath(\"");
            workingPath.append(folder.getId());
            workingPath.append("\",\"");
            workingPath.append(JavaScript.escape(folder.getName()));
            workingPath.append("\",");
            workingPath.append(folder.isWorking());
            workingPath.append(",");
            workingPath.append(folder.getLevel());
            workingPath.append(");");
        }
        DirectoryFolder workingFolder = directory.getWorkingFolder();

        Role role = Role.NOACCESS;
        AccountUser user = null;
        String userName = "";
        String userId = "";

        try {
            // If the account or role lookup fails, any values set before the failure are kept, and
            // the rest fall back to an empty name and id and Role.NOACCESS for the permit flags
            // below.
            user = session.getUser().getAccount();
            userName = user.getName();
            userId = user.getUniqueId().uniqueString();
            role = session.getUser().getUserRole(workingFolder);
        } catch (ContentSecurityException e) {
            LOG.warn(e.getMessage(), e);
        } catch (DataException e) {
            LOG.warn(e.getMessage(), e);
        }

        page.rootFolderId = directory.getRootFolder().getId();
        page.workingFolderId = workingFolder.getId();
        page.workingFolderRoleId = role.getId();
        page.workingFolderName = workingFolder.getName();
        page.workingFolderLevel = workingFolder.getLevel();
        page.workingPath = workingPath.toString();

        // updateFolderTree must run before isTruncatedFolderList is copied, and updateItemList
        // before the paging fields are read, because it creates the paginator when none exists.
        page.folderList = updateFolderTree();
        page.isTruncatedFolderList = isTruncatedFolderList;
        page.itemList = updateItemList();

        // paging info
        page.pagingIndex = paginator.getPageIndex();
        page.pagingSize = paginator.getPageSize();
        page.pagingLastIndex = paginator.size();

        // sort info
        page.sortColumn1 = userPrefs.primarySort;
        page.sortColumn2 = userPrefs.secondarySort;
        page.sortReversePrimary = userPrefs.reversePrimary;
        page.sortReverseSecondary = userPrefs.reverseSecondary;

        page.showCategory = userPrefs.showCategory;

        page.versioningEnabled = true;
        page.workflowEnabled = WorkflowServer.isWorkflowEnabled();

        page.loadCommand = loadCommand;
        loadCommand = "";

        // create roles objects
        page.addRoles = getAddRoles();

        page.searching = searchResults != null;

        if (page.searching) {
            page.addSearchContainers = getAddSearchContainers();
        } else {
            page.addSearchContainers = "";
        }

        if (searchAccount != null) {
            try {
                page.searchAccountName = searchAccount.getName();
                page.searchAccountIsGroup = searchAccount instanceof AccountGroup;
            } catch (DataException ignore) {
            }
        }

        page.userName = userName;
        page.userId = userId;

        page.permitTemplates = role.hasPermission(Permission.TEMPLATES);
        page.permitDefinitions = role.hasPermission(Permission.DEFINITIONS);
        page.permitContent = role.hasPermission(Permission.CONTENT);
        page.permitFolders = role.hasPermission(Permission.FOLDERS);

        page.permitPublishing = role.hasPermission(Permission.PUBLISH);

        page.permitPreview = role.hasPermission(Permission.PREVIEW);

        // snapshot the current preview data for retrieval by the client
        page.previewUrl = previewUrl;
        page.previewList = previewList;
        previewUrl = null;

        page.homeDirectoryId = homeDirectoryId;
        page.quickLinkJS = quickLinksJS;

        // install the new page data
        this.page = page;

        return true;
    }

    /*
     * Return a content item, content template, folder or selection list given its id, all of which implement
     * the Folderable interface
     */
    public Folderable getFolderableObject(String id) throws DataException {
        // Resolves an id string through the session's site; the cast throws ClassCastException for
        // objects that are not Folderable.
        Site site = getSession().getSite();
        return (Folderable) site.getUniqueObject(site.makeUniqueId(id));
    }

    /**
     * Provides a single point to get the information to show preview image
     * for a particular item on the navigator page.
     *
     * @param item content item to preview, may be null
     * @return PreviewImageInfo object that contains URL and image dimensions
     */
    public static PreviewImageInfo getPreviewImageInfo(ContentItem item) {

        // Only items of a system image type get a URL. An ImagePropertyValue in property 0
        // supplies the size, which is scaled down, never up, to fit 100 by 50 while keeping the
        // aspect ratio. For example, 400x100 gives scales 0.25 and 0.5, whose minimum 0.25 yields
        // 100x25, and 80x200 gives 1 and 0.25, yielding 20x50. A zero width or height yields a
        // 50x50 box.
        String imageUrl = "";

        int imageWidth = 0;
        int imageHeight = 0;

        if (item != null) {
            try {
                ContentType type = (ContentType) item.getType();
                if (type.isSystemImageType()) {
                    imageUrl = "ImagePreviewDownload/" + item.getUUID();
                }
            } catch (ContentException e) {
                LOG.error("ContentItemToolboxRep.getPreviewImageInfo unexcepted exception:", e);
            }
        }

        if (imageUrl != "") {
            try {
                Object obj = item.getPropertyValue(0);
                if (obj != null && obj instanceof ImagePropertyValue) {
                    ImagePropertyValue imageProp = (ImagePropertyValue) obj;
                    imageWidth = imageProp.getWidth();
                    imageHeight = imageProp.getHeight();

                    if (imageWidth != 0 && imageHeight != 0){
                        float fWidth = imageWidth;
                        float fHeight = imageHeight;
                        float widthScale = 1;
                        float heightScale = 1;

                        if (fWidth > PREVIEW_WIDTH) {
                            widthScale = PREVIEW_WIDTH / fWidth;
                        }
                        if (fHeight > PREVIEW_HEIGHT) {
                            heightScale = PREVIEW_HEIGHT / fHeight;
                        }
                        float scale = Math.min(widthScale, heightScale);

                        imageWidth = (int) (fWidth * scale);
                        imageHeight = (int) (fHeight * scale);

                    } else {
                        imageWidth = imageHeight = (int)PREVIEW_HEIGHT;
                    }
                } else {
                    // If the content item is image type, but
                    // the first property is not imagePropertyValue
                    // do not show the image
                    imageUrl = "";
                }
            }
            catch (DataException e) {
                // After a DataException the URL is kept along with whatever size had been read,
                // which is 0 by 0 if property 0 could not be fetched.
                LOG.warn("Navigator.getPreviewImageInfo(ContentItem) failed: ", e);
            }
        }

        return new PreviewImageInfo(imageUrl, imageWidth, imageHeight);
    }


    /**
     * Creates clients and message-only pages for the shared HTTP client machinery; forceRefresh
     * always answers true.
     */
    public static class NavigatorClientFactory extends PortalClientFactory {

        public HttpClient createHttpClient(HttpServletRequest request, HttpServletResponse response)
            throws ContentException, DataException, DoesNotExistException,
                   ContentSecurityException {
            // grab the request parameters
            String folderId = getRequestParameter(request, "fid");
            String quickLinkJS = "";
            String homeDirectoryId = "";
            int pagingSize = -1;
            Session session = getSession(request, response);

            if (folderId == null) {
                IPortletContext portletContext = PortletContextFactory.createPortletContext(request, response);
                IPortletRequest portletRequest = portletContext.getRequest();
                homeDirectoryId = getHomeDirectoryId(portletRequest, session.getSite());
                if (homeDirectoryId != null)
                    folderId = homeDirectoryId;
                quickLinkJS = getQuickLinksJS(portletRequest, session.getSite());
                pagingSize = getPagingSize(portletRequest);
            }

            // get the ref to the underlying navigator model for this session
            NavigatorClient client = null;
            // The folder constructor ignores an unknown folder id, so a home directory that no
            // longer resolves does not stop the client from being created.
            if (folderId == null) {
                client = new NavigatorClient(session);
            }
            else {
                client = new NavigatorClient(session, folderId);
            }

            // the command may specify an action that needs to be carried out after the navigator has started
            String startupCommand = getRequestParameter(request, "run");
            // The run parameter becomes loadCommand and reaches only the first page that
            // updatePage builds.
            if (startupCommand != null) {
                client.loadCommand = startupCommand;
            }

            // Only a non-empty quick-link script and a positive paging size override the values
            // the constructor set; pagingSize stays -1 when fid was supplied.
            if (quickLinkJS != null && quickLinkJS.length() > 0) {
                client.quickLinksJS = quickLinkJS;
            }

            if (homeDirectoryId != null) {
                client.homeDirectoryId = homeDirectoryId;
            }

            if (pagingSize > 0){
                client.pagingSize= pagingSize;
                client.userPrefs.pagingSize = pagingSize;
            }

            return client;
        }

        public HttpPage createHttpPage(String message) {
            return new NavigatorPage(message);
        }

        public boolean forceRefresh() {
            return true;
        }
    }


    /**
     * Pairs an image URL with the width and height held by ImageUtilities.ImageInfoImpl.
     */
    public static class PreviewImageInfo extends ImageUtilities.ImageInfoImpl {
        public PreviewImageInfo(String url, int width, int height) {
            super(width, height);
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        private String url = "";
    }

    public static class NavigatorPageValidator extends Paginator.PageValidator {
        /**
         * Forces the item's data to load for a DirectoryItem, or refreshes it for other Editable
         * items, and returns true only when that succeeds. A vanished item is logged at debug
         * level, other errors at error level, and a non-Editable item fails the cast and also
         * returns false.
         */
        protected boolean validItem(Object item) {

            try {
                if (item instanceof DirectoryItem) {
                    ((DirectoryItem)item).getData();
                } else {
                    ((Editable)item).refresh();
                }
                return true;
            }
           catch (DataItemIdNotFoundException e) {
                LOG.debug("DataItemIdNotFound " + e.getMessage());
            }
            catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }

            return false;
        }
    }

    /**
     * Non-static, so it reads the enclosing client's current userPrefs.showCategory. An item shows
     * when the bit for its DirectoryCategory is set; category 3 with showCategory 8 (binary 1000),
     * for example, is shown.
     */
    public class NavigatorPageFilter extends Paginator.PageFilter {
        protected boolean showItem(Object obj) {
            int cat = DirectoryCategory.getCategory(obj);
            return ((1 << cat) & userPrefs.showCategory) != 0;
        }
    }

     /**
      * Row data for getAddSearchContainers, created by addSearchContainer for each distinct
      * container.
      */
     private class SearchContainerItem
    {

        public SearchContainerItem(String id, int roleId, String path) {
            this.roleId = roleId;
            this.path = path;
            this.containerId = id;
        }

        String containerId;
        int roleId;
        String path;
    }
}
