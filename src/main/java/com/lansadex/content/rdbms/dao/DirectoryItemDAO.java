package com.lansadex.content.rdbms.dao;

import com.lansadex.content.Names;
import com.lansadex.content.rdbms.RdbmsApi;
import com.lansadex.content.rdbms.schema.Fields;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

/**
 * A row of PCSDIRECTORY: the directory entry every folder, type, item, account and other content
 * has. Its content DAO (getContent) has the same id. Its dates are kept in whole seconds, as the
 * JDBC statements write them (Fields.prepareDate).
 */
public class DirectoryItemDAO extends DAOSupport {

    public static class Id extends DAOId {
        public Id() {
        }

        public Id(int id) {
            super(id);
        }

        public Id(String s) {
            super(s);
        }
    }

    private int id;
    private String uuid;
    private int folderId;
    private int type;
    private String name;
    private String canonical;
    private Integer metaId;
    private Integer metaVersion;
    private Date createdDate;
    private Integer createdUserId;
    private Date modifiedDate;
    private Integer modifiedUserId;
    private Integer ownerId;
    private Date publishedDate;
    private String publishedUrl;
    private String publishedTransferUrl;
    private Integer publishedUserId;
    /**
     * A new item starts at version 1.
     */
    private int version = 1;
    private int attributes;
    private int size = -1;
    private String targeting;
    private int expired;
    private Integer cardId;
    private Integer sectionId;
    private int dataSize;
    private byte[] dataBytes;

    public DirectoryItemDAO(int id) {
        this.id = id;
    }

    /**
     * Looks the item up; a missing one throws JDOObjectNotFoundException.
     */
    public static DirectoryItemDAO get(PersistenceManager pm, int id) {
        return (DirectoryItemDAO) getObject(pm, new Id(id));
    }

    static Object getObject(PersistenceManager pm, Object oid) {
        try {
            return pm.getObjectById(oid, true);
        }
        catch (JDOObjectNotFoundException e) {
            // The id's string form is the message and the original exception the cause.
            throw new JDOObjectNotFoundException(String.valueOf(oid), new Throwable[] { e }, oid);
        }
    }

    public DirectoryContentDAO getContent() {
        // The content has the item's id. An item without content throws
        // JDOObjectNotFoundException.
        return (DirectoryContentDAO) getObject(getPersistenceManager(), new DirectoryContentDAO.Id(id));
    }

    /**
     * The item's meta item (an item's content type), or null when it has none.
     */
    public DirectoryItemDAO getMetaItem() {
        int meta = getMetaId();
        // A NULL meta id reads as -1, and neither -1 nor 0 names an item. A meta id whose item is
        // missing gives null too.
        return meta <= 0 ? null : (DirectoryItemDAO) getReference(new Id(meta));
    }

    public boolean isMarkedDeleted() {
        // The item keeps the mark itself rather than asking an owner.
        return (getAttributes() & DAODirectoryAttributes.DELETED) != 0;
    }

    public void setMarkedDeleted() {
        // Only sets the bit; the other attributes are kept.
        setAttributes(getAttributes() | DAODirectoryAttributes.DELETED);
    }

    /**
     * A column the schema or its seed records may leave NULL reads as -1.
     */
    static int toInt(Integer value) {
        // For example, a NULL meta id reads as -1.
        return value == null ? -1 : value.intValue();
    }

    public int getId() { return id; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public int getFolderId() { return folderId; }

    /**
     * Also sets the section: a folder directly under the content root is its own section, any
     * other item there has none (-1), a deeper item has its parent's. A folder moved to another
     * section takes the items under it along (the folder closure gives its subfolders).
     */
    public void setFolderId(int folderId) {
        this.folderId = folderId;
        PersistenceManager pm = getPersistenceManager();
        // Reads type, so set the type before the folder id. A parent other than -1 or the root is
        // looked up through this item's persistence manager and must exist. For example, folder 42
        // moved under the root gets section 42, while a non-folder there gets -1.
        int section = folderId == -1 ? -1 : folderId != RdbmsApi.SystemIds.ROOT_FOLDER ? get(pm, folderId).getSectionId()
            : type == 0 ? id : -1;
        // A new folder has nothing under it yet, so only an existing folder whose section changes
        // updates others.
        if (section != getSectionId() && type == 0 && !isNew()) {
            // Holds the folder and every folder beneath it, from the folder closure.
            Set folders = new HashSet();
            folders.add(Integer.valueOf(id));
            Query query = pm.newQuery(FolderInFolderDAO.class, "parentId == folder");
            query.declareParameters("int folder");
            for (Object child : (Collection) query.execute(Integer.valueOf(id))) {
                folders.add(Integer.valueOf(((FolderInFolderDAO) child).getChildId()));
            }
            // This also matches the subfolders' own rows, whose parent is in the set. The moved
            // folder's own row is set below.
            query = pm.newQuery(DirectoryItemDAO.class, "folders.contains(folderId)");
            query.declareParameters("java.util.Set folders");
            // Written straight to the field, so the rows are not recomputed through setFolderId.
            for (Object item : (Collection) query.execute(folders)) {
                ((DirectoryItemDAO) item).sectionId = Integer.valueOf(section);
            }
        }
        // A missing section is stored as -1, not NULL.
        sectionId = Integer.valueOf(section);
    }

    public int getSectionId() { return toInt(sectionId); }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getName() { return name; }

    /**
     * Also sets the canonical name the name queries match.
     */
    public void setName(String name) {
        this.name = name;
        // A null name gives a null canonical name.
        this.canonical = name == null ? null : Names.translate(name);
    }

    public int getMetaId() { return toInt(metaId); }
    public void setMetaId(int metaId) { this.metaId = Integer.valueOf(metaId); }
    public int getMetaVersion() { return toInt(metaVersion); }
    void setMetaVersion(int metaVersion) { this.metaVersion = Integer.valueOf(metaVersion); }
    public Date getCreatedDate() { return createdDate; }
    public void setCreatedDate(Date createdDate) { this.createdDate = Fields.normalizeDate(createdDate); }
    public int getCreatedUserId() { return toInt(createdUserId); }
    public void setCreatedUserId(int createdUserId) { this.createdUserId = Integer.valueOf(createdUserId); }
    public Date getModifiedDate() { return modifiedDate; }
    public void setModifiedDate(Date modifiedDate) { this.modifiedDate = Fields.normalizeDate(modifiedDate); }
    public int getModifiedUserId() { return toInt(modifiedUserId); }
    public void setModifiedUserId(int modifiedUserId) { this.modifiedUserId = Integer.valueOf(modifiedUserId); }
    public int getOwnerId() { return toInt(ownerId); }
    public void setOwnerId(int ownerId) { this.ownerId = Integer.valueOf(ownerId); }
    public Date getPublishedDate() { return publishedDate; }
    public void setPublishedDate(Date publishedDate) { this.publishedDate = Fields.normalizeDate(publishedDate); }
    public String getPublishedUrl() { return publishedUrl; }
    public void setPublishedUrl(String publishedUrl) { this.publishedUrl = publishedUrl; }
    public String getPublishedTransferUrl() { return publishedTransferUrl; }
    public void setPublishedTransferUrl(String url) { this.publishedTransferUrl = url; }
    public int getPublishedUserId() { return toInt(publishedUserId); }
    public void setPublishedUserId(int publishedUserId) { this.publishedUserId = Integer.valueOf(publishedUserId); }
    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }
    public int getAttributes() { return attributes; }
    public void setAttributes(int attributes) { this.attributes = attributes; }
    public int getSize() { return size; }
    public void setSize(int size) { this.size = size; }
    public String getTargeting() { return targeting; }
    public void setTargeting(String targeting) { this.targeting = targeting; }
    public int getExpired() { return expired; }
    public void setExpired(int expired) { this.expired = expired; }
    public int getCardId() { return toInt(cardId); }
    public void setCardId(int cardId) { this.cardId = Integer.valueOf(cardId); }
    public int getDataSize() { return dataSize; }
    public void setDataSize(int dataSize) { this.dataSize = dataSize; }
    public byte[] getDataBytes() { return dataBytes; }
    public void setDataBytes(byte[] dataBytes) { this.dataBytes = dataBytes; }
}
