package com.lansadex.content.rdbms.dao;

import java.util.Date;

import javax.jdo.PersistenceManager;

/**
 * The one row of PCSSYSTEM: schema versions, the server holding the database, and the file
 * stores' next paths and signatures.
 */
public class SystemDAO extends DAOSupport {

    /**
     * Key class for the row's JDO identity. JDO builds and parses keys through the no-argument and
     * String constructors.
     */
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

    /** The id of the row. */
    public static final int ID = 1;

    /**
     * Has no setter and the constructor is private, so only JDO fills it, and get always asks for
     * ID.
     */
    private int id;
    private int schemaVersion;
    private int createdVersion;
    private int priorVersion;
    private Date createdDate;
    private Date updatedDate;
    private boolean privateDatabase;
    private String serverHost;
    private int serverPort;
    private String nextActiveFile;
    private String nextArchivedFile;
    private String activeFilesSignature;
    private String archivedFilesSignature;

    /**
     * Private, so code outside cannot make a second row. The one row is only reached through get.
     */
    private SystemDAO() {
    }

    /**
     * Looks up the row under the fixed key ID. Every caller shares the same row.
     */
    public static SystemDAO get(PersistenceManager pm) {
        return (SystemDAO) DirectoryItemDAO.getObject(pm, new Id(ID));
    }

    public int getId() { return id; }
    public int getSchemaVersion() { return schemaVersion; }
    public void setSchemaVersion(int schemaVersion) { this.schemaVersion = schemaVersion; }
    public int getCreatedVersion() { return createdVersion; }
    public void setCreatedVersion(int createdVersion) { this.createdVersion = createdVersion; }
    public int getPriorVersion() { return priorVersion; }
    public void setPriorVersion(int priorVersion) { this.priorVersion = priorVersion; }
    public Date getCreatedDate() { return createdDate; }
    public void setCreatedDate(Date createdDate) { this.createdDate = createdDate; }
    public Date getUpdatedDate() { return updatedDate; }
    public void setUpdatedDate(Date updatedDate) { this.updatedDate = updatedDate; }
    public boolean isPrivateDatabase() { return privateDatabase; }
    public void setPrivateDatabase(boolean privateDatabase) { this.privateDatabase = privateDatabase; }
    public String getServerHost() { return serverHost; }
    public void setServerHost(String serverHost) { this.serverHost = serverHost; }
    public int getServerPort() { return serverPort; }
    public void setServerPort(int serverPort) { this.serverPort = serverPort; }
    public String getNextActiveFile() { return nextActiveFile; }
    public void setNextActiveFile(String nextActiveFile) { this.nextActiveFile = nextActiveFile; }
    public String getNextArchivedFile() { return nextArchivedFile; }
    public void setNextArchivedFile(String nextArchivedFile) { this.nextArchivedFile = nextArchivedFile; }
    public String getActiveFilesSignature() { return activeFilesSignature; }
    public void setActiveFilesSignature(String signature) { this.activeFilesSignature = signature; }
    public String getArchivedFilesSignature() { return archivedFilesSignature; }
    public void setArchivedFilesSignature(String signature) { this.archivedFilesSignature = signature; }
}
