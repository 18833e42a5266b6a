/*
 * Maintains a per-site, lazily loaded tree of DirectoryItem wrappers over backend folders, with
 * open state, a working folder and path, sorting, and a version counter bumped on visible changes.
 * Each built item is registered by unique id in items; rebuilding a folder's contents creates
 * fresh instances that overwrite those entries, leaving older instances stale. Folder operations
 * therefore compare the caller's instance with the mapped one, changing the mapped one directly,
 * or forwarding to it and copying its state back. External refreshes are queued in the shared
 * RefreshedFolders so other instances can apply the same data via refreshFolders.
 */
package com.lansadex.content.app.directory;

import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.SelectionList;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.error.DataException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class Directory {
    static final String PACKAGE = "com.lansadex.content.app.directory";

    /**
     * Builds the header, registers it under its own id and loads it non-externally, which reads
     * the site's root folder into the header as its single DirectoryRoot child; the working folder
     * and path start at that root, and the instance joins the shared registry only as the last
     * step.
     */
    public Directory(Site site) throws DataException {
        this.site = site;
        this.header = new DirectoryHeader(this);
        items.put(header.getId(), header);
        header.readContents(false, false);
        workingFolder = header.getRoot();
        workingPath = new ArrayList(1);
        workingPath.add(workingFolder);
        workingPath = protect(workingPath);
        directories.add(this);
    }

    /**
     * Only leaves the shared registry; the cached tree is not cleared.
     */
    public void close() {
        directories.remove(this);
    }

    public Site getSite() {
        return site;
    }

    /**
     * Compare two readings to detect changes; external operations, re-sorting, full refreshes and
     * cache misses in getItem increment it.
     */
    public synchronized int getVersion() {
        return version;
    }

    /**
     * On a cache miss, loads the path down to the item: for an item in uncached C under uncached B
     * under cached A, C then B are stacked, A is re-read (registering B), B is popped and read
     * (registering C), then C is read (registering the item).
     */
    public synchronized DirectoryItem getItem(String id) throws DataException, DoesNotExistException {
        DirectoryItem directoryItem = (DirectoryItem)items.get(id);

        if (directoryItem == null) {
            // fetch the object from the backend
            Folderable object = (Folderable)site.getUniqueObject(site.makeUniqueId(id));

            // walk up the directory hierarchy until a cached folder is found,
            // placing each uncached folder id on a stack
            Stack stack = new Stack();
            Folder folder = object.getContainer();
            String folderId = folder.getUniqueId().uniqueString();
            DirectoryFolder directoryFolder;
            // Reaching a folder with no container before any cached ancestor means the object lies
            // outside this tree.
            while ((directoryFolder = (DirectoryFolder)items.get(folderId)) == null) {
                stack.push(folderId);
                folder = folder.getContainer();
                if (folder == null) {
                    // the folder wasn't found so throw exception
                    throw new DoesNotExistException("com.lansadex.content.app.directory.Directory.getItem(String): Item not found: " + id);
                }
                folderId = folder.getUniqueId().uniqueString();
            }

            // read contents from first valid directory folder
            directoryFolder.update(readContents(directoryFolder));
            // Bumped once per cache miss, however many levels were loaded.
            version++;

            // read contents from remaining directory folders back down to requested object
            while (!stack.isEmpty()) {
                // Each popped id was registered when its parent was just re-read; still missing
                // means the backend parent no longer lists it.
                folderId = (String)stack.pop();
                directoryFolder = (DirectoryFolder)items.get(folderId);
                if (directoryFolder == null) {
                    throw new DoesNotExistException("com.lansadex.content.app.directory.Directory.getItem(String): Item not found: " + id);
                }
                directoryFolder.update(readContents(directoryFolder));
            }

            directoryItem = (DirectoryItem)items.get(id);
            if (directoryItem == null) {
                throw new DoesNotExistException("com.lansadex.content.app.directory.Directory.getItem(String): Item not found: " + id);
            }
        }

        return directoryItem;
    }

    /**
     * Opens through toggleFolder only when closed, so opening an open folder changes nothing; a
     * stale instance has the mapped one opened and its state copied back, and an id not in items
     * is ignored.
     */
    synchronized void openFolder(DirectoryFolder folder, boolean external) throws DataException {
        DirectoryFolder folder0 = (DirectoryFolder)items.get(folder.getId());
        if (folder == folder0) {
            if (!folder.isOpen()) {
                folder.toggle(external);
            }
        } else if (folder0 != null) {
            if (!folder0.isOpen()) {
                folder0.toggle(external);
            }
            folder.copy(folder0);
        }
    }

    /**
     * Mirror of openFolder: toggles only when the folder is open.
     */
    synchronized void closeFolder(DirectoryFolder folder, boolean external) throws DataException {
        DirectoryFolder folder0 = (DirectoryFolder)items.get(folder.getId());
        if (folder == folder0) {
            if (folder.isOpen()) {
                folder.toggle(external);
            }
        } else if (folder0 != null) {
            if (folder0.isOpen()) {
                folder0.toggle(external);
            }
            folder.copy(folder0);
        }
    }

    /**
     * Flips the open flag, reading contents first if they were never loaded, so an opened folder
     * always has a list.
     */
    synchronized void toggleFolder(DirectoryFolder folder, boolean external) throws DataException {
        DirectoryFolder folder0 = (DirectoryFolder)items.get(folder.getId());
        if (folder == folder0) {
            List contents = folder.getContents();
            if (contents == null) {
                contents = readContents(folder);
            }
            folder.update(!folder.isOpen(), contents);
            // Non-external toggles, such as ancestors opened by setWorkingFolder, skip
            // normalization and the version bump so the caller does both once.
            if (external) {
                normalizeWorkingPath();
                version++;
            }
        } else if (folder0 != null) {
            // The mapped folder is toggled only when both agree; if they already differ, copying
            // alone flips the caller's view, e.g. stale open=true and mapped open=false leaves
            // both false.
            if (folder.isOpen() == folder0.isOpen()) {
                folder0.toggle(external);
            }
            folder.copy(folder0);
        }
    }

    public synchronized DirectoryRoot getRootFolder() {
        return header.getRoot();
    }

    public synchronized DirectoryFolder getWorkingFolder() {
        return workingFolder;
    }

    /**
     * Loads the target, opens each ancestor from its parent up to level 0 (the header at -1 ends
     * both loops), then collects the path from the folder upward and reverses it so the root comes
     * first; e.g. folder B in A under the root gives [root, A, B].
     */
    synchronized void setWorkingFolder(DirectoryFolder folder, boolean external) throws DataException {
        DirectoryFolder folder0 = (DirectoryFolder)items.get(folder.getId());
        if (folder == folder0) {
            folder.readContents(false, false);
            DirectoryFolder container = folder.getContainer();
            while (container.getLevel() >= 0) {
                container.open(false);
                container = container.getContainer();
            }
            workingFolder = folder;
            workingPath = new ArrayList();
            DirectoryFolder temp = folder;
            while (temp.getLevel() >= 0) {
                workingPath.add(temp);
                temp = temp.getContainer();
            }
            workingPath = reverse(workingPath);
            if (external) {
                normalizeWorkingPath();
                version++;
            }
        } else if (folder0 != null) {
            folder0.setWorking(external);
            folder.copy(folder0);
        }
    }

    /**
     * Trims the path at the first entry that is no longer registered, whose parent is closed, or
     * that its parent no longer lists, replacing each kept entry with its mapped instance; the
     * last kept folder becomes working, or the header if the root itself fails. E.g. [root, A, B]
     * with A closed keeps [root, A] and makes A working.
     */
    private void normalizeWorkingPath() {
        ArrayList normalizedWorkingPath = new ArrayList(workingPath.size());
        Iterator iter = workingPath.iterator();
        DirectoryFolder folder = header;
        while (iter.hasNext()) {
            String id = ((DirectoryFolder)iter.next()).getId();
            DirectoryFolder folder0 = (DirectoryFolder)items.get(id);
            if (folder0 == null || !folder.isOpen() || !folder.containsItem(id)) {
                break;
            }
            normalizedWorkingPath.add(folder0);
            folder = folder0;
        }
        workingFolder = folder;
        workingPath = protect(normalizedWorkingPath);
    }

    public synchronized List getWorkingPath() {
        return workingPath;
    }

    /**
     * Lists folders depth-first in display order, starting with the root and descending only into
     * open folders, so children of closed folders are left out.
     */
    public synchronized List getFolderList() {
        ArrayList folderList = new ArrayList();
        listFolder(folderList, header);
        return folderList;
    }

     private void listFolder(ArrayList folderList, DirectoryFolder folder) {
        Iterator iter = folder.getContents().iterator();
        while (iter.hasNext()) {
            DirectoryItem item = (DirectoryItem)iter.next();
            if (item instanceof DirectoryFolder) {
                DirectoryFolder folder0 = (DirectoryFolder)item;
                folderList.add(folder0);
                if (folder0.isOpen()) {
                    listFolder(folderList, folder0);
                }
            }
        }
    }

    public synchronized Comparator getComparator() {
        return comparator;
    }

    /**
     * Re-sorts the loaded tree and bumps the version only when the new comparator is not equal to
     * the old; a fresh DirectoryComparator, which does not override equals, counts as different.
     */
    public synchronized void setComparator(Comparator comparator) {
        boolean resort = !(this.comparator.equals(comparator));
        this.comparator = comparator;
        if (resort) {
            sort(header.getRoot());
            version++;
        }
    }

    /**
     * Folders never read have null contents and are skipped with their subtree.
     */
    private void sort(DirectoryFolder folder) {
        List items = folder.getContents();
        if (items != null) {
            // Contents are unmodifiable, so they are copied before sorting; update keeps the open
            // flag.
            items = protect(sort(new ArrayList(items)));
            folder.update(items);
            Iterator iter = items.iterator();
            while (iter.hasNext()) {
                DirectoryItem item = (DirectoryItem)iter.next();
                if (item instanceof DirectoryFolder) {
                    sort((DirectoryFolder)item);
                }
            }
        }
    }

    /**
     * The header's only data is the site's root folder, rebuilt as a DirectoryRoot that inherits
     * the previous root's state.
     */
    synchronized void refreshHeader(boolean external) throws DataException {
        ArrayList data = new ArrayList(1);
        data.add(site.getRootFolder());

        refreshFolder(header, data);
        if (external) {
            refreshExternal(header, data);
        }
    }

    /**
     * A non-external refresh of a folder never read does nothing, so tree-wide refreshes do not
     * load unloaded branches; an external one always re-reads and then shares the raw data with
     * other directories.
     */
    synchronized void refreshFolder(DirectoryFolder folder, boolean external) throws DataException {
        DirectoryFolder folder0 = (DirectoryFolder)items.get(folder.getId());
        if (folder == folder0) {
            if (external || folder.getContents() != null) {
                List data = read(folder);
                refreshFolder(folder, data);
                if (external) {
                    refreshExternal(folder, data);
                }
            }
        } else if (folder0 != null) {
            folder0.refresh(external);
            folder.copy(folder0);
        }
    }

    /**
     * Applies data refreshed elsewhere, skipping folders this directory has not registered or not
     * loaded; each applied folder normalizes the path and bumps the version.
     */
    synchronized void refreshFolders(List refreshedFolderList) throws DataException {
        Iterator iter = refreshedFolderList.iterator();
        while (iter.hasNext()) {
            RefreshedFolder refreshedFolder = (RefreshedFolder)iter.next();
            DirectoryFolder folder0 = (DirectoryFolder)items.get(refreshedFolder.id);
            if (folder0 != null && folder0.getContents() != null) {
                refreshFolder(folder0, refreshedFolder.data);
                refreshUpdate();
            }
        }
    }

    /**
     * Rebuilds contents from already fetched data without another backend read.
     */
    private void refreshFolder(DirectoryFolder folder, List data) throws DataException {
        List contents = create(folder, data);
        contents = sort(contents);
        contents = protect(contents);

        folder.update(contents);
    }

    private void refreshExternal(DirectoryFolder folder, List data) {
        refreshPropagate(folder, data);
        refreshUpdate();
    }

    /**
     * Queues the folder id and data, tagged with this directory, in the shared RefreshedFolders.
     */
    private void refreshPropagate(DirectoryFolder folder, List data) {
        refreshedFolders.add(this, folder.getId(), data);
    }

    private void refreshUpdate() {
        normalizeWorkingPath();
        version++;
    }

    /**
     * Refreshes every loaded folder non-externally, so nothing is queued for other directories,
     * then normalizes and bumps the version once.
     */
    public synchronized void refresh() throws DataException {
        refresh(header);
        normalizeWorkingPath();
        version++;
    }

    /**
     * Each parent is refreshed before its contents are read, so recursion visits the newly built
     * children, and folders never loaded end it.
     */
    private void refresh(DirectoryFolder parent) throws DataException {
        parent.refresh(false);

        List contents = parent.getContents();
        if (contents != null) {
            Iterator iter = contents.iterator();
            while (iter.hasNext()) {
                DirectoryItem item = (DirectoryItem)iter.next();
                if (item instanceof DirectoryFolder) {
                    DirectoryFolder folder = (DirectoryFolder)item;
                    refresh(folder);
                }
            }
        }
    }

    /**
     * Groups two external refreshes into one batch of the shared queue; endBatch runs even if a
     * refresh throws.
     */
    public synchronized void refresh(DirectoryFolder folder1, DirectoryFolder folder2) throws DataException {
        refreshedFolders.beginBatch();
        try {
            folder1.refresh();
            folder2.refresh();
        } finally {
            refreshedFolders.endBatch();
        }
    }

    synchronized void readHeader(boolean readAlways, boolean external) throws DataException {
        if (readAlways || header.getContents() == null) {
            header.refresh(external);
        }
    }

    /**
     * Loads a never-read folder, bumping the version only for external calls; an already loaded
     * folder is re-read only when readAlways, through the refresh path so external data is
     * propagated.
     */
    synchronized void readContents(DirectoryFolder folder, boolean readAlways, boolean external) throws DataException {
        DirectoryFolder folder0 = (DirectoryFolder)items.get(folder.getId());
        if (folder == folder0) {
            if (folder.getContents() == null) {
                folder.update(readContents(folder));
                if (external) {
                    normalizeWorkingPath();
                    version++;
                }
            } else if (readAlways) {
                folder.refresh(external);
            }
        } else if (folder0 != null) {
            folder0.readContents(readAlways, external);
            folder.copy(folder0);
        }
    }

    /**
     * Full load pipeline: backend snapshot, wrap and register, sort, make unmodifiable.
     */
    private List readContents(DirectoryFolder folder) throws DataException {
        List data = read(folder);
        List contents = create(folder, data);
        contents = sort(contents);
        contents = protect(contents);
        return contents;
    }

    /**
     * Fetches the backend folder again through getData and copies its iterator into a list, so
     * later steps work on a snapshot.
     */
    private List read(DirectoryFolder folder) throws DataException {
        Folder realFolder = (Folder)folder.getData();

        Iterator iter;
        iter = realFolder.getContents();

        ArrayList arrayList = new ArrayList();
        while (iter.hasNext()) {
            arrayList.add(iter.next());
        }

        return arrayList;
    }

    /**
     * Builds one wrapper per backend object in backend order and registers it, replacing any
     * earlier instance with that id. Each object must implement Unique, and a type other than the
     * five handled ones raises RuntimeException.
     */
    private List create(DirectoryFolder container, List data) throws DataException {
        Iterator iter = data.iterator();

        ArrayList contents = new ArrayList(data.size());
        while (iter.hasNext()) {
            Object object = iter.next();
            Unique unique = (Unique)object;
            String id = unique.getUniqueId().uniqueString();

            DirectoryItem item;
            if (object instanceof Folder) {
                DirectoryFolder folder0 = (DirectoryFolder)items.get(id);
                // Children of the header become DirectoryRoot; folders receive the instance they
                // replace so open state and contents carry over.
                if (container instanceof DirectoryHeader) {
                    item = new DirectoryRoot((DirectoryHeader)container, (Folder)object, (DirectoryRoot)folder0);
                } else {
                    item = new DirectoryFolder(container, (Folder)object, folder0);
                }
            } else if (object instanceof ContentType) {
                item = new DirectoryContentType(container, (ContentType)object);
            } else if (object instanceof ContentItem) {
                item = new DirectoryContentItem(container, (ContentItem)object);
            } else if (object instanceof Template) {
                item = new DirectoryTemplate(container, (Template)object);
            } else if (object instanceof SelectionList) {
                item = new DirectorySelectionList(container, (SelectionList)object);
            } else {
                throw new RuntimeException("com.lansadex.content.app.directory.DirectoryFolder.create(): Unknown data type: " + object);
            }
            items.put(id, item);
            contents.add(item);
        }

        return contents;
    }

    private List sort(List items) {
        Collections.sort(items, comparator);
        return items;
    }

    private List protect(List list) {
        return Collections.unmodifiableList(list);
    }

    private List reverse(List list) {
        Collections.reverse(list);
        return list;
    }

    private final Site site;
    private final DirectoryHeader header;
    /**
     * Maps each id to the current instance of every item built so far.
     */
    private final HashMap items = new HashMap();
    private DirectoryFolder workingFolder;
    private List workingPath;
    private Comparator comparator = new DirectoryComparator();
    private int version = 1;

    /**
     * Shared by every Directory: the registry of open instances and the queue of externally
     * refreshed folder data.
     */
    private final static Directories directories = new Directories();
    private final static RefreshedFolders refreshedFolders = new RefreshedFolders();

    static {
        // Hands both shared objects to a FolderRefresher created once, when the class is
        // initialized.
        new FolderRefresher(directories, refreshedFolders);
    }
}
