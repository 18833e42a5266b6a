package com.lansadex.content.rdbms.dao;

import java.util.Date;

import javax.jdo.PersistenceManager;

/**
 * A row of PCSDIRECTORYA: an archived version of a directory item, copied from the active item.
 */
public class DirectoryItemDAOA extends DAOSupport {

    public static class Id extends DAOArchivedId {
        public Id() {
        }

        public Id(int id, int version) {
            super(id, version);
        }

        public Id(String s) {
            super(s);
        }
    }

    private int id;
    private int version;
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
    private Date publishedDate;
    private String publishedUrl;
    private String publishedTransferUrl;
    private Integer publishedUserId;
    /**
     * A copy of the active item's revision taken when archiving, kept apart from this row's own
     * version.
     */
    private int revision;
    private int attributes;
    private int size;
    private String targeting;
    private int expired;
    private Integer sectionId;
    private int dataSize;
    private byte[] dataBytes;

    public DirectoryItemDAOA(int id, int version) {
        this.id = id;
        this.version = version;
    }

    public static DirectoryItemDAOA get(PersistenceManager pm, int id, int version) {
        // A missing archived version throws JDOObjectNotFoundException with the id as message.
        return (DirectoryItemDAOA) DirectoryItemDAO.getObject(pm, new Id(id, version));
    }

    /**
     * Copies the active item's state; the archived version and revision are those the active item
     * had before its version was raised.
     */
    void setActive(DirectoryItemDAO active) {
        uuid = active.getUuid();
        folderId = active.getFolderId();
        type = active.getType();
        name = active.getName();
        // Recomputed from the name with the same rule as DirectoryItemDAO.setName.
        canonical = name == null ? null : com.lansadex.content.Names.translate(name);
        // The active getters turn NULL into -1, so a NULL meta id is archived as -1. The same
        // holds for the other Integer columns copied here.
        metaId = Integer.valueOf(active.getMetaId());
        metaVersion = Integer.valueOf(active.getMetaVersion());
        // Copied so that changing the active item's Date objects does not reach the archive.
        createdDate = copy(active.getCreatedDate());
        createdUserId = Integer.valueOf(active.getCreatedUserId());
        modifiedDate = copy(active.getModifiedDate());
        modifiedUserId = Integer.valueOf(active.getModifiedUserId());
        publishedDate = copy(active.getPublishedDate());
        publishedUrl = active.getPublishedUrl();
        publishedTransferUrl = active.getPublishedTransferUrl();
        publishedUserId = Integer.valueOf(active.getPublishedUserId());
        // Reads the active item's stored revision first; a new active item gives 0.
        revision = active.getRevision(true);
        // The ARCHIVED bit is added; a DELETED bit is carried over as it is.
        attributes = active.getAttributes() | DAODirectoryAttributes.ARCHIVED;
        size = active.getSize();
        targeting = active.getTargeting();
        expired = active.getExpired();
        sectionId = Integer.valueOf(active.getSectionId());
        dataSize = active.getDataSize();
        // The same array as the active item's; unlike the dates it is not copied.
        dataBytes = active.getDataBytes();
    }

    private static Date copy(Date date) {
        return date == null ? null : new Date(date.getTime());
    }

    /**
     * The archived item keeps the mark itself rather than asking an owner.
     */
    public boolean isMarkedDeleted() {
        return (attributes & DAODirectoryAttributes.DELETED) != 0;
    }

    public int getRevision(boolean load) {
        if (load) {
            // Reads the stored copy even when the item is marked deleted.
            load(DAOInitialize.DONT_CHECK_MARKED_DELETED);
        }
        return revision;
    }

    public int getId() { return id; }
    public int getVersion() { return version; }
    public String getUuid() { return uuid; }
    public int getFolderId() { return folderId; }
    public int getType() { return type; }
    public String getName() { return name; }
    public int getMetaId() { return DirectoryItemDAO.toInt(metaId); }
    public int getMetaVersion() { return DirectoryItemDAO.toInt(metaVersion); }
    public Date getCreatedDate() { return createdDate; }
    public int getCreatedUserId() { return DirectoryItemDAO.toInt(createdUserId); }
    public Date getModifiedDate() { return modifiedDate; }
    public int getModifiedUserId() { return DirectoryItemDAO.toInt(modifiedUserId); }
    public Date getPublishedDate() { return publishedDate; }
    public String getPublishedUrl() { return publishedUrl; }
    public String getPublishedTransferUrl() { return publishedTransferUrl; }
    public int getPublishedUserId() { return DirectoryItemDAO.toInt(publishedUserId); }
    public int getAttributes() { return attributes; }
    public int getSize() { return size; }
    public String getTargeting() { return targeting; }
    public int getExpired() { return expired; }
    public int getDataSize() { return dataSize; }
    public byte[] getDataBytes() { return dataBytes; }
}
