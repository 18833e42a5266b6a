package com.lansadex.content.data.impl;

import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentItemToolbox;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.FilePropertyValue;
import com.lansadex.content.data.ImagePropertyValue;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.util.DataEditor;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.RdbmsApi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Creates content items, already open for editing, and file and image values. Items of the system
 * types (file, image, text, log, null) get their main value as property 0.
 */
class ContentItemToolboxRep extends AbstractToolboxRep implements ContentItemToolbox, RdbiVersionContent {

    public ContentItemToolboxRep(RdbiSiteRep site) {
        super(site);
    }

    protected void doClassInitialization() {}

    protected void doClassUpgrade() {}

    protected void doInstanceInitialization() {}

    public ContentItem createContentItem(ContentType type) throws DataException {
        RdbiContentItem item = new RdbiContentItem(site, (RdbiContentType) type);
        // The item is returned open for editing; the caller must save or close it.
        item.edit();
        return item;
    }

    public ContentItem createFileContentItem(FilePropertyValue file) throws DataException {
        return createSystemContentItem(RdbmsApi.SystemIds.FILE_TYPE, file);
    }

    public ContentItem createImageContentItem(ImagePropertyValue image) throws DataException {
        return createSystemContentItem(RdbmsApi.SystemIds.IMAGE_TYPE, image);
    }

    public ContentItem createTextContentItem(String text) throws DataException {
        return createSystemContentItem(RdbmsApi.SystemIds.TEXT_TYPE, text);
    }

    public ContentItem createLogContentItem(String text) throws DataException {
        return createSystemContentItem(RdbmsApi.SystemIds.LOG_TYPE, text);
    }

    /**
     * The null type has no properties, so the item holds no value.
     */
    public ContentItem createNullContentItem() throws DataException {
        // The null type is looked up by its fixed system id.
        return createContentItem((ContentType) site.getUniqueObject(site.makeUniqueId(RdbmsApi.SystemIds.NULL_TYPE)));
    }

    public FilePropertyValue createFilePropertyValue() {
        return new RdbiFilePropertyValue(site);
    }

    public ImagePropertyValue createImagePropertyValue() {
        return new RdbiImagePropertyValue(site);
    }

    public boolean addToContentTypeCollection(ContentItem item) throws DataException {
        return updateContentTypeCollection(item, true);
    }

    public boolean removeFromContentTypeCollection(ContentItem item) throws DataException {
        return updateContentTypeCollection(item, false);
    }

    /**
     * The item as of the version: the active item, or the item archived under the version.
     */
    public RdbiDirectoryObject getContent(RdbiVersion version) {
        DbDirectoryItem item = version.getDbVersion().content;
        // An archived version reads the item as of its version number; any other version reads the
        // current item.
        return version instanceof RdbiArchivedVersion ? new RdbiContentItem(site, item.directoryId, item.version) : new RdbiContentItem(site, item.directoryId);
    }

    /**
     * A new item of the archived item's type, open for editing, to restore a deleted item into.
     */
    public RdbiDirectoryObject createContent(RdbiArchivedVersion version) throws DataException {
        // The type comes from the archived item's meta id, so the new item has the deleted item's
        // type.
        return (RdbiDirectoryObject) createContentItem((ContentType) site.getUniqueObject(site.makeUniqueId(version.getDbVersion().content.itemMetaId)));
    }

    private ContentItem createSystemContentItem(int typeId, Object value) throws DataException {
        ContentItem item = createContentItem((ContentType) site.getUniqueObject(site.makeUniqueId(typeId)));
        // Property 0 holds the main value; setting it needs the item open, which createContentItem
        // has already done.
        item.setPropertyValue(0, value);
        return item;
    }

    /**
     * Adds the item to, or removes it from, the collection that its type names for automatic
     * insertion (ContentType.getAutoInsertItem and getAutoInsertProperty), and saves the holder of
     * that collection. Returns false, changing nothing, when the type names no collection, when
     * the item is already in it (add) or when it is not in it (remove).
     */
    private boolean updateContentTypeCollection(ContentItem item, boolean add) throws DataException {
        ContentType type = item.getContentType();
        ContentItem insertItem = type.getAutoInsertItem();
        StructuredType.Property insertProperty = type.getAutoInsertProperty();
        if (insertItem == null || insertProperty == null) {
            return false;
        }

        // The property is found by uuid in the holder's own type, so a reordering of that type's
        // properties does not matter.
        int index = ((ContentType) insertItem.getType()).getPropertyIndex(insertProperty.getUUID());
        // The holder is opened for editing here; finally closes it even on an early false return
        // or on an exception.
        DataEditor editor = new DataEditor(insertItem);
        try {
            Collection values = (Collection) insertItem.getPropertyValue(index);
            // A null collection counts as empty. The list is copied, so the holder's value changes
            // only through setPropertyValue.
            List newValues = (values == null) ? new ArrayList() : new ArrayList(values);
            boolean found = false;
            for (Iterator i = newValues.iterator(); i.hasNext(); ) {
                // Entries match by id, not identity. On remove every matching entry is dropped,
                // duplicates included.
                if (((ContentItem) i.next()).equalIds(item)) {
                    found = true;
                    if (!add) {
                        i.remove();
                    }
                }
            }
            // Add with a match, or remove with none, changes nothing: the editor is closed
            // unsaved. Add with no match gives false == true, so the item is appended.
            if (found == add) {
                return false;
            }
            if (add) {
                newValues.add(item);
            }
            insertItem.setPropertyValue(index, newValues);
            editor.save();
            return true;
        }
        finally {
            editor.close();
        }
    }
}
