/*
 * Runs an HTTP picker dialog in which a user chooses one or several content items, or folders
 * only, from the directory tree. PickerClientFactory builds a client from request parameters:
 * filters, selection mode, minimum role, start folder and display name. It then seeds the
 * selection. On each request, executeActions handles open, close and finish. updateState merges
 * the posted checkboxes into checkedItemIds, and updatePage builds a PickerPage. That page carries
 * FolderInfo rows, which hold filtered and sorted items for open folders, plus the selection and
 * optional callback arguments for the view.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.Navigator;
import com.lansadex.content.app.User;
import com.lansadex.content.app.directory.Directory;
import com.lansadex.content.app.directory.DirectoryCategory;
import com.lansadex.content.app.directory.DirectoryContentItem;
import com.lansadex.content.app.directory.DirectoryFolder;
import com.lansadex.content.app.directory.DirectoryItem;
import com.lansadex.content.app.directory.DirectoryRoot;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.ImagePropertyValue;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.PublishingTarget;
import com.lansadex.content.data.PublishingTargetToolbox;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.Role;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.content.util.Paginator;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PickerClient extends PortalClient {
    /**
     * The class is looked up by name on first use and cached in pickerClientClass; loadClass turns
     * a missing class into NoClassDefFoundError.
     */
    private static final Log LOG = LogFactory.getLog(
	(PickerClient.pickerClientClass == null)
	   ? (pickerClientClass = loadClass("com.lansadex.content.client.http.PickerClient"))
	   : PickerClient.pickerClientClass);
    Navigator       navigator;
    /**
     * Taken from the navigator and used to resolve ids from the request into DirectoryItems.
     */
    Directory       directory;
    /**
     * Stays null when no id is given or resolving fails; hideParentFolders and the bracketed
     * display name then have no effect.
     */
    DirectoryFolder startFolder         = null;
    /**
     * Copied into each page by updatePage and then reset to false, so a page sees a given value
     * once.
     */
    private boolean      changed           = false;
    protected boolean    isSimpleContributor = false;
    /**
     * Applied to every open folder's items before sorting; see PickerItemPageFilter for the rules.
     */
    protected Paginator.PageFilter itemPageFilter = new PickerItemPageFilter();
    protected NavigatorPrefs userPrefs         = null;
    protected String idFilter = null;
    protected String typeIdFilter = null;
    protected boolean addItemArguments = false;
    /**
     * The selection kept across requests. In multi-select it never gets a duplicate, because
     * refreshCheckedItemIds checks contains before adding. In single-select it holds at most one
     * id.
     */
    protected List checkedItemIds = new ArrayList();
    /**
     * Runs parallel to checkedItemIds, but is rebuilt only in folder-picker mode. Each entry is
     * the folder's name, or the raw id when the lookup fails.
     */
    protected List checkedItemNames = new ArrayList();
    protected String callback = null;
    protected String startFolderDisplayName = null;
    protected boolean rootIsCheckable = false;
    protected boolean isMultiSelect = false;
    protected boolean isRecursive = false;
    /**
     * When set, folders where the user's role compares below this role are left out of the page.
     */
    protected Role minimumRole = null;
    protected boolean publishableOnly = false;
    protected boolean hideParentFolders = false;
    protected boolean isFolderPicker = false;

    /**
     * Action ids handled here; any other id is passed to PortalClient.executeActions.
     */
    public static final int ACTION_OPEN_FOLDER  = 101;
    public static final int ACTION_CLOSE_FOLDER = 102;
    public static final int ACTION_FINISH       = 103;

    /**
     * Any failure to resolve the start folder is swallowed, including an unknown id or an item
     * that isn't a DirectoryFolder, and startFolder stays null. On success the folder is opened,
     * so its contents show on the first page.
     */
    protected PickerClient(Navigator _navigator, String startFolderId, NavigatorPrefs prefs) {
	super(_navigator);
	this.navigator = _navigator;
	this.directory = navigator.getDirectory();
	if(startFolderId != null) {
	    try {
		DirectoryFolder sf = (DirectoryFolder)this.directory.getItem(startFolderId);
		sf.setWorking();
		sf.open();
		this.startFolder = sf;
	    }
	    catch(Exception ex) {
		// an invalid start folder is ignored
	    }
	}
	userPrefs = prefs;
    }

    public static PickerPage getPickerPage(HttpServletRequest  request,
                                           HttpServletResponse response) {
        // Item-picker variant: the factory it passes leaves isFolderPicker false, so open folders
        // list their items.
        return (PickerPage)PortalClient.getHttpPage(new PickerClientFactory(), request, response);
    }
    /**
     * getPickerPage
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @param isFolderPicker boolean
     * @return PickerPage
    */
    public static PickerPage getPickerPage(HttpServletRequest request,
                                           HttpServletResponse response, boolean isFolderPicker) {
        return (PickerPage)PortalClient.getHttpPage(new PickerClientFactory(isFolderPicker), request, response);
    }

     /**
      * Returns true after every local action and after handled errors. A DataException's text
      * becomes the message. DoesNotExistException gives the localized "NavigatorDeleted" string.
      */
     protected boolean executeActions(HttpServletRequest request,
                                      HttpServletResponse response) {
        try {
            // the id of the folder/file on which the action acts on, will be null for some general actions
            String itemId   = request.getParameter("iid");

            switch (getActionId(request)) {
                case ACTION_OPEN_FOLDER:
                    navigator.openFolder(itemId);
                    return true;

                case ACTION_CLOSE_FOLDER:
                    navigator.closeFolder(itemId);
                    return true;

                case ACTION_FINISH:
                    // Pruning only applies when selections are both multiple and recursive, where
                    // a checked folder already covers everything beneath it.
                    if(this.isMultiSelect && this.isRecursive) {
                        removeRedundantRecursiveSelections();
                    }

                    return true;

                default: // no local action, try superclass
                    return super.executeActions(request, response);
            }
        }
        catch (DataException ex) {
            message = ex.getMessage();
        }
        catch (DoesNotExistException ex) {
            message = StringResource.get("NavigatorDeleted");
        }

        return true;
    }

    /**
     * In multi-select the form posts totalItemCount rows, and row i carries itemId<i> and
     * isCheckedItem<i>. Only the rows posted are changed; ids not on the form keep their state, so
     * a selection survives folder collapse. Example: with [a] checked, rows itemId0=a unchecked
     * and itemId1=b checked leave [b].
     */
    private void refreshCheckedItemIds(HttpServletRequest request) {
        if(isMultiSelect) {
            int itemCnt = getIntParameter(request, PickerPage.TOTAL_FORM_COUNT_ID, 0);
            for(int i = 0; i < itemCnt; i++) {
               String itemId = request.getParameter(PickerPage.ITEM_ID_ID_PREFIX+i);
               if(itemId != null) {
                   boolean isChecked = getBooleanParameter(request, PickerPage.CHECKBOX_ID_PREFIX+i);
                   if(isChecked) {
                       if(!checkedItemIds.contains(itemId)) {
                           checkedItemIds.add(itemId);
                       }
                   }
                   else {
                       checkedItemIds.remove(itemId);
                   }
               }
            }
        }
        else {
            // Single-select posts an unindexed "itemId"; a missing or empty value keeps the
            // previous selection.
            String itemId = request.getParameter(PickerPage.ITEM_ID_ID_PREFIX);
            if(itemId != null && !itemId.equals("")) {
              checkedItemIds.clear();
              checkedItemIds.add(itemId);
            }
        }
        if(isFolderPicker) {
            refreshCheckedItemNames();
        }

    }

    /**
     * Rebuilds every name from scratch, index for index with checkedItemIds.
     */
    private void refreshCheckedItemNames()
    {
        checkedItemNames.clear();
        for(int i = 0; i < checkedItemIds.size(); ++i)
        {
           String id = (String)checkedItemIds.get(i);
           try {
             DirectoryFolder folder = (DirectoryFolder) directory.getItem(id);
             checkedItemNames.add(folder.getName());
           } catch (Exception e) {
             // A failed lookup or a non-folder item keeps its place with the raw id instead of a
             // name.
             checkedItemNames.add(id);
           }
        }
    }

    protected boolean updateState(HttpServletRequest request,
                                  HttpServletResponse response) {
        // The superclass runs first; the selection is merged from the same request afterwards.
        boolean ok = super.updateState(request, response);
        refreshCheckedItemIds(request);
        return ok;
    }

    /**
     * Drops content items whose type is hidden. An item whose getData throws DataException is also
     * dropped, since the add is skipped. Other directory items pass through in their original
     * order.
     */
    private ArrayList getViewableContents(Collection contents) {
        ArrayList filtered = new ArrayList(contents.size());
        Iterator iter = contents.iterator();
        while (iter.hasNext()) {
            DirectoryItem item = (DirectoryItem) iter.next();

            try {
                if (item instanceof DirectoryContentItem) {
                    ContentItem data = (ContentItem) item.getData();
                    if(((ContentType) data.getType()).isHidden()) {
                        continue;
                    }
                }
                filtered.add(item);
            }
            catch (DataException ex) {}
        }
        return filtered;
    }

    protected boolean updatePage() {
        // this.page is replaced only when building succeeds, so a failed update keeps the previous
        // page.
        PickerPage page = new PickerPage(this);
        if (!updatePage(page))
            return false;
        this.page = page;
        return true;
    }

    protected boolean updatePage(PickerPage page) {
        if (!super.updatePage(page))
            return false;
        message = "";
        messageType = 1;
        User user = getSession().getUser();
        List dirFolderList = directory.getFolderList();
        Iterator dirFolderItr = dirFolderList.iterator();
        List folderList = new ArrayList(dirFolderList.size());

        // Path length of the start folder, subtracted from each row's depth so the start folder
        // shows at depth 0. Example: a start path of length 3 puts its child, path length 4, at
        // depth 1. It stays 0 unless parents are hidden.
        int startFolderDepth = 0;
        if(hideParentFolders && startFolder != null) {
            try {
                startFolderDepth = ((Folder)startFolder.getData()).getPath().length;
            }
            catch (DataException e) {
                LOG.error("PickerClient.updatePage(), getData() failed", e);
            }
        }

        while (dirFolderItr.hasNext()) {
            DirectoryFolder folder = (DirectoryFolder) dirFolderItr.next();

            try {
                // With parents hidden, only folders inside the start folder are kept; a folder
                // whose data can't be loaded is also skipped.
                if(hideParentFolders && startFolder != null) {
                    if(!((Folder)startFolder.getData()).contains((Folder)folder.getData())) {
                        continue;
                    }
                }
            }
            catch (DataException e) {
                LOG.error("PickerClient.updatePage(), getData() failed", e);
                continue;
            }

            // NOACCESS stays in place when getUserRole throws, so such a folder is hidden.
            Role userRole = Role.NOACCESS;
            try {
                if(folder instanceof DirectoryRoot) {
                    // the section root is always treated as administered
                    userRole = Role.SECTION_ADMINISTRATOR;
                }
                else
                    userRole = user.getUserRole(folder);
            } catch (ContentException e1) {
                LOG.error("PickerClient.updatePage(), getUserRole() failed", e1);
            }
            // A folder needs some access. When minimumRole is set, the folder also needs a role
            // that compares at or above it.
            if(userRole != Role.NOACCESS && (minimumRole == null || userRole.compareTo(minimumRole) >= 0)) {

                FolderInfo folderInfo = new FolderInfo(folder, startFolderDepth);

                // "Enclose folder display name in []" feature
                if (this.startFolder != null && folder.getId() == this.startFolder.getId() &&
                        this.startFolderDisplayName != null) {
                    folderInfo.folderUiItem.name = "[" + this.startFolderDisplayName + "]";
                }

                // Items are listed only in item-picker mode and only for open folders.
                if(!this.isFolderPicker && folder.isOpen()) {
                    ArrayList viewable = this.getViewableContents(folder.getContents());
                    // sort items in this folder
                    Comparator c = new DirectoryItemComparator(this.session, this.userPrefs);
                    // The Paginator spans the whole list (offset 0, full size). getPage therefore
                    // returns every item that passes itemPageFilter, sorted by
                    // DirectoryItemComparator using the session and user preferences.
                    Paginator itemPaginator = new Paginator(viewable, 0, viewable.size());
                    itemPaginator.applyFilter(this.itemPageFilter);
                    itemPaginator.sort(c);
                    // Items are placed at their folder's depth, which already includes the
                    // start-folder offset.
                    int depth = folderInfo.folderUiItem.depth;
                    List uiList = new ArrayList(viewable.size());
                    List dirList = itemPaginator.getPage();
                    // convert items in this folder into UI items
                    Iterator dirItems = dirList.iterator();
                    while (dirItems.hasNext()) {
                        DirectoryItem item = (DirectoryItem) dirItems.next();
                        try {
                            // An item whose data can't be loaded is logged and left out of the
                            // rows.
                            uiList.add(NavigatorUiHelper.getFolderableUiItem((Folderable)item.getData(), depth, false, true));
                        }
                        catch (DataException e) {
                            LOG.error("PickerClient.updatePage(), getData() failed", e);

                        }
                    }
                    folderInfo.items = uiList;
                }
                folderList.add(folderInfo);
            }
        }
        page.folderList = folderList;
        page.checkedItemIds = this.checkedItemIds;
        page.checkedItemNames = this.checkedItemNames;
        page.rootIsCheckable = this.rootIsCheckable;
        page.isMultiSelect = this.isMultiSelect;
        page.isRecursive = this.isRecursive;
        // Callback arguments are built only in single-select mode with a selection, when
        // addItemArguments was requested.
        if(this.addItemArguments && !this.isMultiSelect && this.checkedItemIds.size() > 0) {
            ArrayList args = new ArrayList();


                try {
                    // Entries in order: the encoded name, the publishing URL, then a second URL.
                    // Next come image height and width for system image items, then the
                    // useImageURL flag. An exception stops further entries, and whatever was added
                    // so far is still sent.
                    DirectoryItem item = this.directory.getItem((String) checkedItemIds.get(0));
                    Object data = item.getData();
                    if (data instanceof Nameable) {
                        args.add(JavaScript.encode(((Nameable)data).getName()));
                    } else {
                        args.add("");
                    }

                    ContentType type = ((ContentItem) data).getContentType();
                    boolean useImageURL = false;

                    if (data instanceof Publishable) {
                        URL url = ((Publishable)data).getPublishingUrl();
                        args.add(JavaScript.encodeURL(url.toExternalForm()));
                        // For system image types, the publishing target of the item's container
                        // decides whether the second URL is the publishing URL rather than the
                        // preview URL.
                        if (type.isSystemImageType()) {
                            PublishingTargetToolbox publishToolbox = this.navigator.getSite().getPublishingTargetToolbox();
                            PublishingTarget target = publishToolbox.findPublishingTarget(((ContentItem)data).getContainer());
                            useImageURL = target.getPublishDetail().useSeparateImageTarget();
                        }
                        url = (useImageURL) ? ((Publishable)data).getPublishingUrl() :
                            ((Publishable)data).getPreviewUrl();
                        args.add(JavaScript.encodeURL(url.toExternalForm()));
                    }
                    else {
                        args.add("");
                        args.add("");
                    }
                    if (data instanceof ContentItem && type.isSystemImageType()) {
                        ImagePropertyValue propValue = (ImagePropertyValue)((ContentItem)data).getPropertyValue(0);
                        // Height, then width, as the upload dialog passes them; each only when it is
                        // positive.
                        if (propValue.getHeight() > 0)
                            args.add("" + propValue.getHeight());
                        else
                            args.add("");
                        if (propValue.getWidth() > 0)
                            args.add("" + propValue.getWidth());
                        else
                            args.add("");
                    }
                    args.add("" + useImageURL);
                }
                catch (Exception ex) {
                }
            page.callbackArgs = args;
        }
        page.changed = this.changed;
        this.changed = false;
        return true;
    }

    /**
     * Walks the checked ids in order and keeps a set in which no item contains another. An item
     * inside an already kept folder is dropped, and a new folder evicts kept items it contains.
     * Example: [F/x, F] first keeps x, then F evicts it, giving [F]. The new list follows HashSet
     * iteration order, not selection order.
     */
    private void removeRedundantRecursiveSelections() throws DataException
    {
        Site site = session.getSite();

        HashSet itemSet = new HashSet();
        for(Iterator items = checkedItemIds.iterator(); items.hasNext();) {
            // Each checked id is resolved through the site's unique-id lookup and treated as
            // Folderable.
            Folderable item = (Folderable)site.getUniqueObject(site.makeUniqueId((String)items.next()));
            boolean foundContainer = false;
            for(Iterator setIter = itemSet.iterator(); setIter.hasNext();) {
                Folderable setItem = (Folderable)setIter.next();
                if(contains(setItem, item)) {
                    foundContainer = true;
                    break;
                }
                else if(contains(item, setItem)) {
                        setIter.remove();
                }
            }
            if(!foundContainer) itemSet.add(item);
        }

        this.checkedItemIds = new ArrayList(itemSet.size());
        for(Iterator setIter = itemSet.iterator(); setIter.hasNext();) {
            this.checkedItemIds.add(((Unique)setIter.next()).getUniqueId().uniqueString());
        }
    }

    /**
     * A non-folder item1 never contains anything. A non-folder item2 is represented by its
     * container folder, so an item counts as inside any folder that contains that container.
     */
    private boolean contains(Folderable item1, Folderable item2) throws DataException {
        Folder item2Folder = ((item2 instanceof Folder) ? (Folder)item2 : item2.getContainer());
        if(item1 instanceof Folder) {
            return ((Folder)item1).contains(item2Folder);
        }
        return false;
    }

    /**
     * One row per visible folder. If the folder's data can't be loaded, folderUiItem stays null
     * while the open and working flags are still set.
     */
    public class FolderInfo {
        FolderInfo(DirectoryFolder folder, int startFolderDepth) {
            try {
                Folder f = (Folder) folder.getData();
                this.folderUiItem = new NavigatorUiHelper.FolderUiItem(f, f.getPath().length, false, true);
                // Depth is the folder path length minus the start-folder depth; it is 0 unless
                // parent folders are hidden.
                this.folderUiItem.depth -= startFolderDepth;
            } catch (DataException e) {
               LOG.error("PickerClient.FolderInfo(), getData() failed", e);
            }
            this.isOpen = folder.isOpen();
            this.isWorking = folder.isWorking();
        }


        public NavigatorUiHelper.FolderUiItem folderUiItem = null;
        public boolean isOpen = false;
        public boolean isWorking = false;
        /**
         * Stays null unless the folder is open and the client is not a folder picker.
         */
        public List items = null;

    }

    /**
     * Decides whether an item appears, checking in this order. First, the item's category bit must
     * be set in userPrefs.showCategory; for example 5 (binary 101) shows categories 0 and 2. Then
     * come the hidden id, the publishable filter, hidden content types and the type-id filter. A
     * ContentException hides the item, and non-content items that pass the earlier checks are
     * shown.
     */
    public class PickerItemPageFilter extends Paginator.PageFilter {
        protected boolean showItem(Object obj) {
            int category = DirectoryCategory.getCategory(obj);

            if(((1 << category) & PickerClient.this.userPrefs.showCategory) == 0) {
                return false;
            }
            try {
                // filter by item id
                if(idFilter != null
                   && !"".equals(idFilter)
                   && idFilter.equals(((DirectoryItem)obj).getId())) {
                    return false;
                }
                // filter by publishable
                Object data = ((DirectoryItem)obj).getData();
                // Only data that is Publishable can be hidden here; other items pass this check.
                if(publishableOnly
                   && (data instanceof Publishable)
                   && !((Publishable)data).isPublishable()) {
                    return false;
                }
                // filter by item type id
                if(obj instanceof DirectoryContentItem) {
                    ContentItem item = (ContentItem)((DirectoryContentItem)obj).getData();
                    ContentType contentType = (ContentType)item.getType();
                    if(contentType.isHidden())
                        return false;
                    // A null or empty type filter accepts every visible type; otherwise the type's
                    // unique-id string must match exactly.
                    return (typeIdFilter == null
                            || "".equals(typeIdFilter)
                            || contentType.getUniqueId().uniqueString().equals(typeIdFilter));
                }
            }
            catch (ContentException ex) { return false; }

            return true;
        }
    }

    static Class loadClass(String className) {
	 try {
	     return Class.forName(className);
	 } catch (ClassNotFoundException e) {
	     throw new NoClassDefFoundError(e.getMessage());
	 }
     }
    static Class pickerClientClass;


    /**
     * Creates and configures a PickerClient from the request; isFolderPicker comes from the
     * constructor used.
     */
    protected static class PickerClientFactory extends PortalClientFactory {
        boolean isFolderPicker = false;
        protected PickerClientFactory() {}
        protected PickerClientFactory(boolean _isFolderPicker) { this.isFolderPicker = _isFolderPicker; }

        public HttpClient createHttpClient(HttpServletRequest  request,
                                           HttpServletResponse response)
                throws ContentException, DataException, DoesNotExistException, ContentSecurityException {
            String folderId = request.getParameter("fid");
            NavigatorPrefs prefs = this.getNavigatorPrefs();
            // The shown-category bitmask comes from the "showItemCategory" parameter into fresh
            // preferences for this client.
            prefs.showCategory = getIntParameter(request, PickerPage.ITEM_SHOW_CATEGORY);

            PickerClient client = new PickerClient(new Navigator(getSession(request, response)), folderId, prefs);
            // Set before initialize, so the refreshCheckedItemIds call there already fills checked
            // names in folder-picker mode.
            client.isFolderPicker = this.isFolderPicker;
            this.initialize(client, request);
            return client;
        }

        public void initialize(PickerClient client, HttpServletRequest request){
            client.idFilter = request.getParameter(PickerPage.ITEM_ID_FILTER);
            client.typeIdFilter = request.getParameter(PickerPage.ITEM_TYPE_FILTER);
            client.addItemArguments = getBooleanParameter(request, PickerPage.ADD_ITEM_ARGS);
            client.rootIsCheckable = getBooleanParameter(request, PickerPage.ROOT_IS_CHECKABLE);
            client.publishableOnly = getBooleanParameter(request, PickerPage.ITEM_PUBLISHABLE_FILTER);
            client.isMultiSelect = getBooleanParameter(request, PickerPage.IS_MULTI_SELECT);
            // -1 means the parameter was absent, and no minimum role is applied.
            int minRoleId = getIntParameter(request, PickerPage.MIN_ROLE_ID, -1);
            if(minRoleId != -1) {
               client.minimumRole = Role.getRoleFromId(minRoleId);
            }
            client.hideParentFolders = getBooleanParameter(request, PickerPage.HIDE_PARENT_FOLDERS);
            client.isRecursive = getBooleanParameter(request, PickerPage.IS_RECURSIVE);

            String fdn = PortalClient.getStringParameter(request, PickerPage.FOLDER_DISPLAY_NAME);
            if(fdn != null && fdn.length() != 0) {
               // The "fdn" value is a resource key, and its localized text becomes the start
               // folder's bracketed name.
               client.startFolderDisplayName = StringResource.get(fdn);
            }

            // Seeds the selection from the opening request, after isMultiSelect has been set,
            // which decides how the form is read.
            client.refreshCheckedItemIds(request);

        }
        public HttpPage createHttpPage(String message) {
            return new PickerPage(message);
        }

        /**
         * A new preferences object per client, so one client's showCategory never reaches another.
         */
        public NavigatorPrefs getNavigatorPrefs(){ return new NavigatorPrefs();}
    }
}
