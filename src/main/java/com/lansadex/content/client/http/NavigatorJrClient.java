/*
 * Runs a simpler folder navigator over a Directory. The factory builds the client from the
 * request's "fid" folder id and fresh default preferences. executeActions maps action ids to
 * folder, delete, refresh, paging and sort changes on the Navigator and the cached Paginator.
 * updatePage then turns the working path and the current page of items into JavaScript AddPath and
 * AddItem calls stored on a NavigatorJrPage. The paginator is shared state: actions that change
 * the folder or request a refresh set it to null, and the next updatePage rebuilds, filters and
 * sorts it from the working folder's contents.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.ImageLinkFixer;
import com.lansadex.content.app.Navigator;
import com.lansadex.content.app.Session;
import com.lansadex.content.app.directory.Directory;
import com.lansadex.content.app.directory.DirectoryCategory;
import com.lansadex.content.app.directory.DirectoryContentItem;
import com.lansadex.content.app.directory.DirectoryFolder;
import com.lansadex.content.app.directory.DirectoryItem;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.Role;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.content.util.Paginator;
import com.lansadex.content.util.file.FileUtilities;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NavigatorJrClient extends PortalClient {

    protected NavigatorJrClient(Session session, String folderId, NavigatorPrefs prefsIn) throws DataException {
        super(new Navigator(session));

        // getSession() is NOT initialized at this point
        navigator = (Navigator) application;
        directory = navigator.getDirectory();

        if (folderId == null) {
            startFolderId = directory.getWorkingFolder().getId();
        } else {
            startFolderId = folderId;
            // Any failure, such as an unknown id or an item that is not a folder, falls back to
            // the directory's current working folder.
            try {
                DirectoryFolder df = (DirectoryFolder) directory.getItem(folderId);
                df.setWorking();
            } catch (Exception x) {
                // don't fail if folderId was invalid
                startFolderId = directory.getWorkingFolder().getId();
            }
        }
        userPrefs = prefsIn;
    }

    //---------------------------------------------------------------------------
    public static NavigatorJrPage getNavigatorJrPage(HttpServletRequest req, HttpServletResponse res) {

        // The factory decides the page and client types; the cast holds because createHttpPage
        // builds NavigatorJrPage.
        return (NavigatorJrPage) getHttpPage(new NavigatorJrClientFactory(), req, res);
    }

    protected static class NavigatorJrClientFactory extends PortalClient.PortalClientFactory {

        public HttpPage createHttpPage(String input) {

            return new NavigatorJrPage(input);
        }

        public boolean forceRefresh() {
            return true;
        }

        public NavigatorPrefs getNavigatorPrefs() {

            // Each client gets its own default preferences, so sort, size and category changes
            // apply per client. Subclasses can override this to supply different defaults.
            return new NavigatorPrefs();
        }

        public HttpClient createHttpClient(HttpServletRequest req, HttpServletResponse res) throws ContentException, DataException,
                DoesNotExistException, ContentSecurityException {
            // folderId can be null, not required
            String folderId = req.getParameter("fid");
            NavigatorPrefs prefs = getNavigatorPrefs();

            NavigatorJrClient client = new NavigatorJrClient(getSession(req, res), folderId, prefs);
            // Runs after the session and client exist, so a subclass's initialize can adjust the
            // client before it is returned.
            initialize(client, req);

            return client;
        }

        public void initialize(NavigatorJrClient client, HttpServletRequest req) throws DataException {
            // does nothing, an implementation hook to allow derived classes to do some stuff after the data and session have been created
        }
    }
    //---------------------------------------------------------------------------

    // ----------   ACTIONS
    public static final int ACTION_SET_WORKING_FOLDER = 100;
    public static final int ACTION_OPEN_FOLDER = 101;
    public static final int ACTION_CLOSE_FOLDER = 102;
    public static final int ACTION_DELETE_ITEM = 103;
    public static final int ACTION_REFRESH = 104;
    public static final int ACTION_SET_PARENT_WORKING = 105;

    // ---------- PAGING ------------------------
    public static final int ACTION_PAGING_NEXT = 106;
    public static final int ACTION_PAGING_BACK = 107;
    public static final int ACTION_PAGING_SET_INDEX = 108;
    public static final int ACTION_PAGING_SET_SIZE = 109;

    // ---------- SORT --------------------------
    public static final int ACTION_SORT = 110;

    //---------------------------------------------------------------------------
    protected boolean executeActions(HttpServletRequest req, HttpServletResponse response) {
        try {
            // Most actions take the target item id from "iid"; paging and sort actions read
            // "param0" to "param3" instead.
            String id = req.getParameter("iid");
            switch (HttpClient.getActionId(req)) {
                case ACTION_SET_WORKING_FOLDER:
                    pagingIndex = 0;
                    // Resetting the index and dropping the paginator makes the next updatePage
                    // build a new page list from the new working folder, starting at page 0.
                    paginator = null;
                    navigator.setWorkingFolder(id);

                    return true;

                case ACTION_OPEN_FOLDER:
                    navigator.openFolder(id);

                    return true;

                case ACTION_CLOSE_FOLDER:
                    navigator.closeFolder(id);

                    return true;

                case ACTION_DELETE_ITEM:
                    // The flag is set before the delete runs, so it stays true even if deleteItem
                    // throws. updatePage hands it to the page once.
                    changed = true;
                    navigator.deleteItem(id);

                    return true;

                case ACTION_REFRESH:
                    // The page index is kept, so the rebuilt paginator opens on the same page
                    // number.
                    paginator = null;

                    return true;

                case ACTION_SET_PARENT_WORKING:
                    pagingIndex = 0;
                    paginator = null;
                    navigator.setParentWorking(id);

                    return true;

                case ACTION_PAGING_NEXT:
                    if (paginator != null) {
                        paginator.next();
                        // The index is read back from the paginator, so any clamping the paginator
                        // applies is kept for later rebuilds.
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
                    // Unlike next and back, this calls the paginator without a null check, so it
                    // relies on an earlier updatePage having built one. The same holds for
                    // set-size below.
                    pagingIndex = HttpClient.getIntParameter(req, "param0");
                    paginator.setIndex(pagingIndex);

                    return true;

                case ACTION_PAGING_SET_SIZE:
                    // The size is stored in the preferences so a rebuilt paginator keeps it.
                    userPrefs.pagingSize = HttpClient.getIntParameter(req, "param0");

                    paginator.setPageSize(userPrefs.pagingSize);

                    return true;

                case ACTION_SORT:
                    userPrefs.primarySort = HttpClient.getIntParameter(req, "param0");
                    userPrefs.secondarySort = HttpClient.getIntParameter(req, "param1");
                    userPrefs.reversePrimary = HttpClient.getBooleanParameter(req, "param2");
                    userPrefs.reverseSecondary = HttpClient.getBooleanParameter(req, "param3");

                    // With no paginator, the new preferences take effect when updatePage next
                    // builds and sorts one.
                    if (paginator != null) {
                        java.util.Comparator c = null;
                        c = new DirectoryItemComparator(session, userPrefs);

                        paginator.sort(c);
                    }

                    return true;

                default:
                    return super.executeActions(req, response);
            }
        }
        // catch exceptions that are known errors
        catch (DataException x) {
            // Every handler records a message and returns true, as the successful branches do.
            // Only the last two also log a stack trace.
            message = x.getMessage();
            return true;
        } catch (DoesNotExistException x) {
            message = StringResource.get("NavigatorDeleted");
            return true;
        } catch (ContentSecurityException x) {
            message = StringResource.get("NavigatorPermissionDenied");
            return true;
        }
        // catch other errors
        catch (ContentException x) {
            message = StringResource.get("NavigatorGeneralFailure");
            x.printStackTrace(ContentSystem.err);

            return true;
        } catch (Exception x) {
            message = StringResource.get("NavigatorGeneralFailure");
            x.printStackTrace(ContentSystem.err);

            return true;
        }
    }

    //---------------------------------------------------------------------------

    protected boolean updatePage() {
        NavigatorJrPage page = new NavigatorJrPage(this);
        // this.page is replaced only when the update succeeds, so a failed update leaves the
        // previous page in place.
        if (!updatePage(page)) {
            return false;
        }
        this.page = page;
        return true;
    }

    protected boolean updatePage(NavigatorJrPage page) {
        if (!super.updatePage(page)) {
            return false;
        }

        message = "";
        messageType = 1;

        // refresh failures are ignored
        try {
            // Any exception from refresh is swallowed, so the page is built from whatever state
            // the directory still holds.
            navigator.refresh();
        } catch (Exception x) {
        }

        DirectoryFolder workingFolder = directory.getWorkingFolder();

        // create working path
        StringBuffer workingPath = new StringBuffer("\n");
        Iterator iter = directory.getWorkingPath().iterator();
        while (iter.hasNext()) {
            DirectoryFolder folder = (DirectoryFolder) iter.next();
            // Each folder yields a line such as AddPath("12","My%20Docs",true,2);. The name is
            // passed through JavaScript.escape, so quotes become %22 and cannot close the
            // double-quoted literal. The id and level are appended as they are.
            workingPath.append("AddPath(\"");
            workingPath.append(folder.getId());
            workingPath.append("\",\"");
            workingPath.append(JavaScript.escape(folder.getName()));
            workingPath.append("\",");
            workingPath.append(folder.isWorking());
            workingPath.append(",");
            workingPath.append(folder.getLevel());
            workingPath.append(");\n");
        }

        // create item list
        StringBuffer itemList = new StringBuffer("\n");
        long publishDate, expireDate;
        String typeName;
        String previewUrl;
        ContentItem localItem;

        // create paginator
        if (paginator == null) {
            java.util.Comparator c = null;
            List viewable = workingFolder.getContents();

            c = new DirectoryItemComparator(session, userPrefs);
            paginator = new Paginator(viewable, pagingIndex, userPrefs.pagingSize);
            paginator.applyFilter(this.getPageFilter());
            paginator.sort(c);
        }

        List list = paginator.getPage();
        previewUrl = "";
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            DirectoryItem item = (DirectoryItem) iterator.next();
            // Items that are not content items keep these defaults: dates of 0, an empty type name
            // and no data object.
            publishDate = 0;
            expireDate = 0;
            typeName = "";
            localItem = null;
            if (item instanceof DirectoryContentItem) {
                DirectoryContentItem ci = (DirectoryContentItem) item;
                publishDate = ci.getPublishDate().getTime();
                expireDate = ci.getExpireDate().getTime();
                typeName = ci.getTypeName();
                try {
                    // If the data cannot be loaded, localItem stays null, so no publish name is
                    // used and the preview info is taken for null.
                    localItem = (ContentItem) item.getData();
                } catch (ContentException ignore) {
                }
            }

            // we need to call Item.getName() to get the raw name before encoding is attempted
            String nameToDisplay = item.getName();
            String nameToUse = nameToDisplay;
            // The display name is kept for showing the item. nameToUse switches to the item's
            // non-empty publish target only when usePublishName is set.
            if (usePublishName && localItem != null) {
                try {
                    String publishName = localItem.getTarget();
                    if (publishName != null && !"".equals(publishName)) {
                        nameToUse = publishName;
                    }
                } catch (DataException e) {
                    // can ignore
                }
            }
            NavigatorClient.PreviewImageInfo thumbnailImageInfo = NavigatorClient.getPreviewImageInfo(localItem);
            previewUrl = thumbnailImageInfo.getUrl();

            // The arguments are id, name, category, publish and expire times in milliseconds, type
            // name, preview URL, name to use, and thumbnail width and height. The strings are
            // escaped and the numbers appended raw.
            itemList.append("AddItem(\"");
            itemList.append(item.getId());
            itemList.append("\",\"");
            itemList.append(JavaScript.escape(nameToDisplay));
            itemList.append("\",");
            itemList.append(item.getCategory());
            itemList.append(",");
            itemList.append(publishDate);
            itemList.append(",");
            itemList.append(expireDate);
            itemList.append(",\"");
            itemList.append(JavaScript.escape(typeName));
            itemList.append("\",\"");
            itemList.append(JavaScript.escape(previewUrl));
            itemList.append("\",\"");
            itemList.append(JavaScript.escape(nameToUse));
            itemList.append("\",");
            itemList.append(thumbnailImageInfo.getWidth());
            itemList.append(",");
            itemList.append(thumbnailImageInfo.getHeight());
            itemList.append(");\n");
        }

        page.workingFolderId = workingFolder.getId();
        page.workingFolderName = workingFolder.getName();
        page.workingFolderLevel = workingFolder.getLevel();
        page.workingPath = workingPath.toString();
        page.itemList = itemList.toString();
        page.pagingIndex = paginator.getPageIndex();
        page.pagingSize = paginator.getPageSize();
        // pagingLastIndex carries paginator.size(), not an index computed here.
        page.pagingLastIndex = paginator.size();

        // previewUrl holds the value left by the last item on the page. For "/a/b/img.png" the
        // path becomes "/a/b/", keeping everything up to and including the last slash.
        if (previewUrl != "" && "image".equals(navType)) {
            // if there is an image list item for this elemnt
            // and we are in "image" type navigator then give
            // the relative url to the preview image
            page.workingFolderRelativePath = previewUrl.substring(0, previewUrl.lastIndexOf('/') + 1);
        } else {
            page.workingFolderRelativePath = getAbsoluteUrl(workingFolder);
        }

        page.startFolderId = startFolderId;

        // Handing the flag over and then clearing it means a delete shows as changed on exactly
        // one rendered page.
        page.changed = changed;
        changed = false;

        // If the role lookup fails, NOACCESS remains, and the four permission flags come from that
        // role.
        Role role = Role.NOACCESS;
        try {

            role = getSession().getUser().getUserRole(workingFolder);
        } catch (ContentException ce) {
            ContentSystem.err.println("NavigatorJrClient.updatePage(), getUserRole() failed");
            ce.printStackTrace(ContentSystem.err);
        }

        page.permitTemplates = role.hasPermission(Permission.TEMPLATES);
        page.permitDefinitions = role.hasPermission(Permission.DEFINITIONS);
        page.permitContent = role.hasPermission(Permission.CONTENT);
        page.permitFolders = role.hasPermission(Permission.FOLDERS);

        return true;
    }

    //---------------------------------------------------------------------------
    protected Paginator.PageFilter getPageFilter() {
        return pageFilter;
    }

    //---------------------------------------------------------------------------
    public class NavigatorJrPageFilter extends Paginator.PageFilter {

        protected boolean showItem(Object obj) {
            boolean showItem = false;

            int category = DirectoryCategory.getCategory(obj);
            // Each category owns one bit of showCategory. Category 3 gives 8, so with showCategory
            // 10 (binary 1010) it is shown, while category 2 gives 4 and is hidden.
            int display = 1 << category;

            // show the item only if its category bit is set
            if ((display & userPrefs.showCategory) != 0) {
                showItem = true;
            }

            return showItem;
        }
    }

    // ============= implmentation =================================================
    private String getAbsoluteUrl(DirectoryFolder folder) {
        // Returns "" when the folder has no data or loading it fails.
        String path = "";
        try {
            Folder f = (Folder) folder.getData();
            if (f != null) {
                String newpath = f.getPath("/");
                newpath = FileUtilities.getCanonicalPath(newpath);
                // A path longer than one character gets a trailing slash, so "/docs" becomes
                // "/docs/" while a root "/" is left alone. The link prefix is then placed in
                // front.
                if (newpath.length() > 1) {
                    newpath = newpath + "/";
                }
                path = ImageLinkFixer.LINKURL_PREFIX + newpath;
            }
        } catch (ContentException e) {
            ContentSystem.debug.println("NavigatorJrClient.getRelativePath()=" + e);
        }
        return path;
    }

    // =========== instance data ==================================================
    private boolean changed = false;
    protected boolean usePublishName = false;
    protected boolean isSimpleContributor = false;
    protected String navType = null;

    private Navigator navigator;

    private Directory directory;

    private String startFolderId;
    /**
     * Null means the next updatePage must rebuild the list from the working folder.
     */
    private Paginator paginator = null;
    protected Paginator.PageFilter pageFilter = new NavigatorJrPageFilter();
    /**
     * Remembered apart from the paginator so that a rebuilt paginator opens on the same page.
     */
    private int pagingIndex = 0;
    protected NavigatorPrefs userPrefs = null;
}
