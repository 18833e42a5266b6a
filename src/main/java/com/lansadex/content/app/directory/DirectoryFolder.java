/*
 * Holds one folder's tree state: level, open flag, loaded contents list, a has-subfolders flag and
 * an id index of its children. Callers' state changes forward to the owning Directory, which
 * checks whether this instance is the registered one and writes state through update or copy. A
 * replacement instance built during a refresh takes over its predecessor's state and re-parents
 * the children so their levels follow.
 */
package com.lansadex.content.app.directory;

import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.error.DataException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DirectoryFolder extends DirectoryItem {
    /**
     * Header constructor: level -1 stops ancestor walks above the root, and being open lets path
     * normalization pass the root.
     */
    protected DirectoryFolder(Directory owner) {
        super(owner);
        level = -1;
        open = true;
    }

    /**
     * Inheriting open flag and contents from the replaced instance keeps expanded branches across
     * refreshes; existing children are re-pointed at this new container.
     */
    DirectoryFolder(DirectoryFolder container, Folder folder, DirectoryFolder folder0) throws DataException {
        super(container, folder);
        level = container.level + 1;
        if (folder0 != null) {
            open = folder0.open;
            subfolders = folder0.subfolders;
            contents = folder0.contents;
            items = folder0.items;
            if (contents != null) {
                Iterator iter = contents.iterator();
                while (iter.hasNext()) {
                    DirectoryItem item = (DirectoryItem)iter.next();
                    item.update(this);
                }
            }
        }
    }

    /**
     * Mirrors the registered instance onto a stale one; lists and maps are shared by reference,
     * not duplicated.
     */
    synchronized void copy(DirectoryFolder folder) {
        super.copy(folder);
        level = folder.level;
        open = folder.open;
        subfolders = folder.subfolders;
        contents = folder.contents;
        items = folder.items;
    }

    synchronized void update(List contents) {
        update(open, contents);
    }

    /**
     * Recomputes the subfolder flag and the id index from the new list, which must not be null.
     */
    synchronized void update(boolean open, List contents) {
        this.open = open;
        this.contents = contents;
        this.subfolders = folders(contents);
        this.items = map(contents);
    }

    /**
     * Re-parents this folder and recomputes levels down through loaded subfolders.
     */
    synchronized void update(DirectoryFolder container) {
        super.update(container);
        update();
    }

    private void update() {
        level = container.level + 1;
        if (contents != null) {
            Iterator iter = contents.iterator();
            while (iter.hasNext()) {
                DirectoryItem item = (DirectoryItem)iter.next();
                if (item instanceof DirectoryFolder) {
                    DirectoryFolder folder = (DirectoryFolder)item;
                    folder.update();
                }
            }
        }
    }

    private boolean folders(List contents) {
        Iterator iter = contents.iterator();
        while (iter.hasNext()) {
            if (iter.next() instanceof DirectoryFolder) {
                return true;
            }
        }
        return false;
    }

    private HashMap map(List contents) {
        HashMap items = new HashMap(contents.size());
        Iterator iter = contents.iterator();
        while (iter.hasNext()) {
            DirectoryItem item = (DirectoryItem)iter.next();
            items.put(item.id, item);
        }
        return items;
    }

    public int getCategory() {
        return DirectoryCategory.FOLDER;
    }

    /**
     * Fetches the backend folder from the site by id on each call instead of holding it.
     */
    public Object getData() throws DataException {
        Site site = owner.getSite();
        return site.getUniqueFolder(site.makeUniqueId(id));
    }

    public synchronized int getLevel() {
        return level;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    /**
     * Names starting with a dot count as hidden; an empty name would throw.
     */
    public synchronized boolean isHidden() {
        return getName().charAt(0) == '.';
    }

    /**
     * Sections are the root's direct children, at level 1.
     */
    public synchronized boolean isSection() {
        return getLevel() == 1;
    }

    public synchronized boolean hasFolders() {
        return subfolders;
    }

    public synchronized List getContents() {
        return contents;
    }

    /**
     * False for a folder never read, since items stays null until update.
     */
    public synchronized boolean containsItem(String id) {
        return items != null && items.containsKey(id);
    }

    public synchronized DirectoryItem getItem(String id) throws DoesNotExistException {
        DirectoryItem item = null;
        if (items != null) {
            item = (DirectoryItem)items.get(id);
        }
        if (item == null) {
            throw new DoesNotExistException("com.lansadex.content.app.directory.DirectoryFolder.getItem(String): Item not found: " + id);
        }
        return item;
    }

    /**
     * Public operations pass external=true so the owner normalizes the working path and bumps the
     * version; package callers pass false to defer both.
     */
    public void open() throws DataException {
        open(true);
    }

    void open(boolean external) throws DataException {
        owner.openFolder(this, external);
    }

    public void close() throws DataException {
        close(true);
    }

    void close(boolean external) throws DataException {
        owner.closeFolder(this, external);
    }

    public void toggle() throws DataException {
        toggle(true);
    }

    void toggle(boolean external) throws DataException {
        owner.toggleFolder(this, external);
    }

    public void setWorking() throws DataException {
        setWorking(true);
    }

    void setWorking(boolean external) throws DataException {
        owner.setWorkingFolder(this, external);
    }

    /**
     * Compares ids, not instances, so a stale copy of the working folder still reports true.
     */
    public boolean isWorking() {
        return owner.getWorkingFolder().getId().equals(id);
    }

    public void refresh() throws DataException {
        refresh(true);
    }

    void refresh(boolean external) throws DataException {
        owner.refreshFolder(this, external);
    }

    /**
     * The public no-argument form re-reads even when already loaded.
     */
    public void readContents() throws DataException {
        readContents(true, true);
    }

    public void readContents(boolean readAlways) throws DataException {
        readContents(readAlways, true);
    }

    void readContents(boolean readAlways, boolean external) throws DataException {
        owner.readContents(this, readAlways, external);
    }

    /**
     * -1 for the header, 0 for the root, one more per nesting step.
     */
    protected int level;
    protected boolean open = false;
    /**
     * Assumed true until contents are read.
     */
    protected boolean subfolders = true;
    protected List contents = null;
    protected HashMap items = null;
}
