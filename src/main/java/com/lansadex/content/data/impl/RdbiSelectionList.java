/*
 * Models a selection list stored in a relational database as an ordered list of items, each with
 * an integer id, a uuid string and a value. The list is backed by a DbEnumeration that is keyed by
 * directory id and loaded lazily the first time it is needed. Callers read and replace copies of
 * the item list, and the dbInsert, dbSelect, dbUpdate and dbDelete methods move the enumeration to
 * and from the enumerations API. Export writes every entry under body/entries, and import merges
 * the entries by uuid. The nested DirectoryClass either builds a new list or wraps enumeration
 * content that has already been loaded.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.EnumeratedType;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.SelectionList;
import com.lansadex.content.data.SelectionListToolbox;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.DbEnumeration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

class RdbiSelectionList
    extends RdbiDirectoryObject
    implements SelectionList {

    /**
     * Holds -1 until a constructor sets it; every select and delete in this class uses it as the
     * database key.
     */
    private int dbDirId = -1;
    /**
     * A null value here and in dbEnumeration means the row has not been loaded yet;
     * createDbDirItem and createDbEnumeration fill them on demand.
     */
    private DbDirectoryItem dbDirItem = null;
    private DbEnumeration dbEnumeration = null;

    public RdbiSelectionList(OwningSite owner)
        throws DataException {
        // A new list gets a fresh DbEnumeration whose id comes from the owner's generator, with
        // hasRep set to false.
        this(owner, false, new DbEnumeration(owner.generateUniqueIdValue()));
    }

    private RdbiSelectionList(OwningSite owner, boolean hasRep, DbEnumeration dbEnumeration)
        throws DataException {
        // The call to the id constructor must come first, so the enumeration and its item are
        // stored afterwards; with them cached, no select is needed later.
        this(owner, hasRep, dbEnumeration.directoryItem.directoryId);
        this.dbDirItem = dbEnumeration.directoryItem;
        this.dbEnumeration = dbEnumeration;
    }

    /**
     * Leaves both caches null, so the first access selects by directoryId.
     */
    RdbiSelectionList(OwningSite owner, boolean hasRep, int directoryId) {
        super(owner, hasRep);
        this.dbDirId = directoryId;
    }

    // Folderable methods -------------------------------------------

    public String getTypeKey()
        throws DataException {
        return this.getUniqueId().uniqueString();
    }

    // SelectionList methods ----------------------------------------

    public List getItemList()
        throws DataException {
        // Returns new Item wrappers copied from the stored entries, so editing the returned list
        // or its items leaves the stored data unchanged until setItemList is called.
        createDbEnumeration();
        return duplicateItemList(dbEnumeration.entries);
    }

    public void setItemList(List newList)
        throws DataException {
        // The enumeration must be loaded before entries is assigned, because dbEnumeration may
        // still be null; loading it now also stops a later lazy select from replacing the new
        // entries.
        createDbEnumeration();
        checkModifyOk();
        dbEnumeration.entries = duplicateItemList(newList);
        markModified();
    }

    // EnumeratedType methods ------------------------------------

    public EnumeratedType.Item createItem(String value)
        throws DataException {
        // The item is not added to the list; the caller has to include it in a list passed to
        // setItemList.
        RdbiUniqueId uniqueId = new RdbiUniqueId(getOwner().generateUniqueIdValue());
        return new Item(uniqueId,value);
    }
    /**
     * Creates a new list through the site toolbox and copies the directory attributes; each item
     * is then rebuilt from its value alone, so the copy's items get new ids and uuids.
     */
    public Folderable copy() throws DataException {
    	SelectionListToolbox toolbox= getSite().getSelectionListToolbox();
    	SelectionList copy = toolbox.createSelectionList();
    	SelectionList list = this;
    	RdbiDirectoryObject.copyDirectoryObject(list,copy);
    	List itemList = list.getItemList();
    	ArrayList newList = new ArrayList(itemList.size());
    	Iterator items = itemList.iterator();
    	while(items.hasNext()) {
    		EnumeratedType.Item item = (EnumeratedType.Item)items.next();
    		EnumeratedType.Item newItem = copy.createItem(item.getValue());
    		newList.add(newItem);
    	}
    	copy.setItemList(newList);
    	return copy;    	
    }
    // Exportable Methods --------------------------------------------

    /* (non-Javadoc)
     * @see com.lansadex.content.data.Exportable#exportDocument()
     */
    public Document exportDocument()
        throws DataException {
        Document document = super.exportDocument();
        Element eObject = document.getRootElement();
        Element eBody = eObject.addElement("body");
        Element eEntries = eBody.addElement("entries");
        // Loads the enumeration first, so a list loaded lazily or partially can be exported.
        createDbEnumeration();
        // When there are no entries, the export still contains an empty entries element.
        if (dbEnumeration.entries != null) {
            for (Iterator i=dbEnumeration.entries.iterator(); i.hasNext();) {
                DbEnumeration.Entry dbEntry = (DbEnumeration.Entry)i.next();
                Element eEntry = eEntries.addElement("entry");
                addExportAttribute(eEntry,"uuid",dbEntry.uuid);
                addExportElement(eEntry,"value",dbEntry.value);
            }
        }
        return document;
    }

    /* (non-Javadoc)
     * @see com.lansadex.content.data.Importable#importDocument(org.dom4j.Document)
     */
    public void importDocument(Document document)
        throws DataException {
        // finish runs only when parsing succeeds, while close runs in every case.
        Importer importer = new Importer(document);
        try {
            Element eObject = document.getRootElement();
            Element eBody = eObject.element("body");
            if (eBody != null) {
                Element eEntries = eBody.element("entries");
                if (eEntries != null) {
                    // Iterate through entries and if we find ones we match
                    // on uuid then update them, graft over any new ones
                    createDbEnumeration();
                    // Indexes the current entries by uuid, so an imported entry with a matching
                    // uuid keeps its existing database id.
                    Map dbEntries = new HashMap();
                    if (dbEnumeration.entries != null) {
                        for (Iterator i=dbEnumeration.entries.iterator(); i.hasNext();) {
                            DbEnumeration.Entry dbEntry = (DbEnumeration.Entry)i.next();
                            dbEntries.put(dbEntry.uuid,dbEntry);
                        }
                    }
                    // Rebuilds the list in document order, so any existing entry whose uuid does
                    // not appear in the document is dropped.
                    dbEnumeration.entries = new ArrayList();
                    for (Iterator i=eEntries.elementIterator(); i.hasNext();) {
                        Element eEntry = (Element)i.next();
                        String uuid = eEntry.attributeValue("uuid");
                        // An entry without a uuid gets a newly generated one, so it never matches
                        // and is treated as new.
                        if (uuid == null) {
                            uuid = ContentSystem.generateUUID();
                        }
                        String value = eEntry.elementText("value");
                        DbEnumeration.Entry dbEntry = (DbEnumeration.Entry)dbEntries.get(uuid);
                        // A new entry without a value is skipped; a matched entry without a value
                        // keeps its old value, so an entry with uuid "u1" and no value leaves u1's
                        // value unchanged.
                        if (dbEntry == null) {
                            if (value == null) {
                                continue;
                            }
                            dbEntry = new DbEnumeration.Entry();
                            // Ids for imported entries come from the site rep's generator, whereas
                            // createItem uses the owner's generator.
                            dbEntry.id = getSiteRep().generateUniqueIdValue();
                            dbEntry.uuid = uuid;
                        }
                        if (value != null) {
                            dbEntry.value = value;
                        }
                        dbEnumeration.entries.add(dbEntry);
                    }
                }
            }
            importer.finish();
        } finally {
            importer.close();
        }
    }

    // DbObjectRep methods ------------------------------------------

    public void dbInsert()
        throws DataException {
        createDbEnumeration();
        getRdbmsApi().getEnumerations().insert(dbEnumeration);
    }

    public void dbSelect()
        throws DataException {
        // Unlike createDbEnumeration, this always reloads, replacing both caches, and turns the
        // raw entries into Item wrappers.
        dbEnumeration = (DbEnumeration) getRdbmsApi().getEnumerations().select(dbDirId);
        dbDirItem = dbEnumeration.directoryItem;
        dbEnumeration.entries = duplicateItemList(dbEnumeration.entries);
    }

    public void dbUpdate()
        throws DataException {
        createDbEnumeration();
        getRdbmsApi().getEnumerations().update(dbEnumeration);
    }

    public void dbDelete()
        throws DataException {
        // Deletes by id alone, without loading the enumeration.
        getRdbmsApi().getEnumerations().delete(dbDirId);
    }

    public void dbErase()
        throws DataException {
        // Loads the enumeration before the superclass erase runs.
        createDbEnumeration();
        super.dbErase();
    }

    // RdbiDirectoryRep methods -------------------------------------

    public void load(boolean partial)
        throws DataException {
        super.load(partial);
        // A partial load skips the enumeration, which is still loaded lazily on its first use.
        if (!partial) {
            createDbEnumeration();
        }
    }
    public DbDirectoryContent getDbDirectoryContent()
        throws DataException {
        createDbEnumeration();
        return dbEnumeration;
    }

    public DbDirectoryItem getDbDirectoryItem()
        throws DataException {
        createDbDirItem();
        return dbDirItem;
    }

    public int getDbDirectoryId()
        throws DataException {
        // Needs no database access, since the id is fixed at construction.
        return dbDirId;
    }

    // DbClient methods ---------------------------------------------

    protected int computeSize()
        throws DataException {
        // The size is the total character length of all item values; for example, "red" and "blue"
        // give 7.
        int size = 0;
        Iterator itemIter = getItemList().iterator();
        while (itemIter.hasNext()) {
            Item item = (Item) itemIter.next();
            size += item.getValue().length();
        }
        return size;
    }

    // Other SelectionList specific methods -------------------------

    public Item lookupItem(int id)
        throws DataException {
        Item foundItem = null;
        List itemList = getItemList();

        Iterator itemIter = itemList.iterator();
        // Stops at the first item whose id matches and returns null when none does.
        while (foundItem == null && itemIter.hasNext()) {
            Item currItem = (Item) itemIter.next();
            if (currItem.id == id) {
                foundItem = currItem;
            }
        }
        return foundItem;
    }

    public Item lookupItem(String value)
        throws DataException {
        Item foundItem = null;
        List itemList = getItemList();

        Iterator itemIter = itemList.iterator();
        while (foundItem == null && itemIter.hasNext()) {
            Item currItem = (Item) itemIter.next();
            // Uses an exact, case-sensitive match; when values repeat, the first item in list
            // order wins.
            if (currItem.value.equals(value)) {
                foundItem = currItem;
            }
        }
        return foundItem;
    }

public String lookupStringForId(int id)
    throws DataException {
    Item item = lookupItem(id);
    if(item==null)
       return null;
       return item.getValue();
}

public int lookupIdForString(String value)
    throws DataException {
    // Returns -1 as the not-found result.
    int id = -1;
    Item item = lookupItem(value);
    if(item!=null)
       id = item.id;
    return id;
}
    // local methods (Rdbi layer only) -------------------------------------

    protected void createDbDirItem()
        throws DataException {
        if (null == dbDirItem) {
            dbDirItem = (DbDirectoryItem) getRdbmsApi().getDirectory().select(dbDirId);
        }
    }

    protected void createDbEnumeration()
        throws DataException {
        if (null == dbEnumeration) {
            // Also takes the directory item from the loaded enumeration, so the two caches refer
            // to the same record.
            dbEnumeration = (DbEnumeration) getRdbmsApi().getEnumerations().select(dbDirId);
            dbDirItem = dbEnumeration.directoryItem;
        }
    }

    /** Make a copy of a list so that the copy can be added to or removed from w/o
     *  affecting the original. Also used to copy db-to-db and db-to-impl.
     */
    private List duplicateItemList(List oldList) {
        // A null list becomes an empty one, so getItemList never returns null.
        if (oldList == null) {
            return new ArrayList();
        }
        List newList = new ArrayList(oldList.size());
        for (java.util.Iterator iter = oldList.iterator(); iter.hasNext();) {
            newList.add(new Item((DbEnumeration.Entry) iter.next()));
        }
        return newList;
    }

/**
 * Extends the database entry type, so items can be stored directly in the enumeration's entries.
 */
public class Item
    extends DbEnumeration.Entry
    implements Unique, EnumeratedType.Item
{
    /**
     * Used for new items: the id comes from the unique id's code and the uuid is freshly
     * generated.
     */
    public Item(RdbiUniqueId uniqueId, String value) {
        this.id = uniqueId.getIdCode();
        this.uuid = ContentSystem.generateUUID();
        this.value = value;
    }

    /**
     * Copies the three fields, so the new item and the source entry can change independently.
     */
    public Item(DbEnumeration.Entry dbEnumEntry) {
        this.id = dbEnumEntry.id;
        this.uuid = dbEnumEntry.uuid;
        this.value = dbEnumEntry.value;
    }

    // Unique methods ------------------------------

    public int getId()
        throws DataException {
        return this.id;
    }

    public Unique.Id getUniqueId()
        throws DataException {
        // Wraps the integer id in a new RdbiUniqueId on each call.
        return new RdbiUniqueId(this.id);
    }

    public boolean equalIds(Unique unique)
        throws DataException {
        return getUniqueId().equals(unique.getUniqueId());
    }

    public String getUUID() throws DataException {
        return this.uuid;
    }

    public void setUUID(String uuid) throws DataException {
        this.uuid = uuid;
    }

    // Item methods --------------------------------

    public String getValue() {
        return this.value;
    }

    public void setValue(String newValue) {
        this.value = newValue;
    }
}


    // Directory generic methods ------------------------------------

    public static class DirectoryClass
        extends RdbiDirectoryClass {

        public Class getInterface() {
            // Looks up the interface class once and caches it in the static field for later calls.
            return (selectionListClass == null
                ? (selectionListClass = classForName("com.lansadex.content.data.SelectionList"))
                : selectionListClass);
        }

        public RdbiDirectoryObject createObject(RdbiSiteRep siteRep)
            throws DataException {
            return new RdbiSelectionList(siteRep);
        }

        public RdbiDirectoryObject getObject(RdbiSiteRep siteRep, DbDirectoryContent content)
            throws DataException {
            // Wraps enumeration content that has already been loaded, with hasRep set to true; the
            // content must be a DbEnumeration or the cast fails.
            return new RdbiSelectionList(siteRep, true, (DbEnumeration) content);
        }
    }

    static Class selectionListClass = null;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Rethrows a missing class as the unchecked NoClassDefFoundError with the same
            // message, so callers need not handle a checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }



}
