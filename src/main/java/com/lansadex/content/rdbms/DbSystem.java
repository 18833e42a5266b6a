package com.lansadex.content.rdbms;

import com.lansadex.content.rdbms.dao.SystemDAO;

import java.util.Date;

/**
 * Internal representation of a system data row.
 * Usage rules:
 *   All data members public.
 *   May be subclassed to define additional data members.
 */
public class DbSystem extends DbObject {
	/**
	 * id is read from the DAO but never written, so the row key comes only from storage.
	 */
	public int id = 0;
	public int schemaVersion; // Schema version that the database schema is at.
	public int priorVersion; // Previous schema version that the database schema was at prior to last schema change.
	public int createdVersion; // Schema version that the database was created, and the schema has been absolutely validated at some point.
	public Date createdDate; // Timestamp of database creation.
	public Date updatedDate; // Timestamp of schema version update.  If equal to createdDate, then the schema has been absolutely validated at some point or is at the version at the time the database was created.
	public boolean privateDatabase; // If the database is intended for private use within this repository.
	public String nextActiveFile; // the next active file.
	public String nextArchivedFile; // the next archived file.
	public String activeFilesSignature; // signature of active.zip
	public String archivedFilesSignature; // signature of archived.zip
	public String serverHost; // Last server system was active in.
	/**
	 * serverPort is not copied in either direction, so it keeps its in-memory value.
	 */
	public int serverPort;

	/**
	 * Package-access method implemented by subclasses to persist DbObjects.
	 * @param daoObject DAO-specific object
	 * @param ctx DAO-specific op context (eg DbSession)
	 */
	public void assignToDAO(Object daoObject, DAOContext ctx) throws Exception {
		// Every field but id and serverPort is written; dates pass through unchanged.
		SystemDAO daoInstance = (SystemDAO) daoObject;

		daoInstance.setSchemaVersion(schemaVersion);
		daoInstance.setPriorVersion(priorVersion);
		daoInstance.setCreatedVersion(createdVersion);
		daoInstance.setCreatedDate(createdDate);
		daoInstance.setUpdatedDate(updatedDate);
		daoInstance.setPrivateDatabase(privateDatabase);
		daoInstance.setNextActiveFile(nextActiveFile);
		daoInstance.setNextArchivedFile(nextArchivedFile);
		daoInstance.setActiveFilesSignature(activeFilesSignature);
		daoInstance.setArchivedFilesSignature(archivedFilesSignature);
		daoInstance.setServerHost(serverHost);
	}
	
	/**
	 * Package-access method implemented by subclasses to retrieve persisted DbObjects.
	 * @param daoObject DAO-specific object
	 * @param ctx DAO-specific op context (eg DbSession)
	 */
	public void assignFromDAO(Object daoObject, DAOContext ctx) throws Exception {
		SystemDAO daoInstance = (SystemDAO) daoObject;
		id = daoInstance.getId();
		schemaVersion = daoInstance.getSchemaVersion();
		priorVersion = daoInstance.getPriorVersion();
		createdVersion = daoInstance.getCreatedVersion();
		createdDate = daoInstance.getCreatedDate();
		updatedDate = daoInstance.getUpdatedDate();
		privateDatabase = daoInstance.isPrivateDatabase();
		nextActiveFile = daoInstance.getNextActiveFile();
		nextArchivedFile = daoInstance.getNextArchivedFile();
		activeFilesSignature = daoInstance.getActiveFilesSignature();
		archivedFilesSignature = daoInstance.getArchivedFilesSignature();
		serverHost = daoInstance.getServerHost();
	}
}
