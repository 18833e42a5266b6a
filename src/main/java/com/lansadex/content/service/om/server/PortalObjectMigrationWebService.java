/*
 * Exposes folder migration through IMigrationProvider by turning remote name/value properties and
 * portal object ids into MigrationItem lists, which MigrationServer exports or imports as user 1.
 * Export logs in a content session, which sets the site used for folder lookups, and closes it
 * afterwards. One per-instance status field, guarded by the instance monitor, blocks a new export
 * while one is in progress and records whether the last run succeeded or failed.
 */
package com.lansadex.content.service.om.server;

import com.lansadex.content.app.Application;
import com.lansadex.content.app.Session;
import com.lansadex.content.app.User;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.PortletConfig;
import com.lansadex.content.data.PortletToolbox;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.service.om.MigrationItem;
import com.lansadex.content.service.om.ObjectMigrationException;
import com.lansadex.content.service.om.client.MigrationSession;
import com.lansadex.content.util.portal.PortletId;
import com.lansadex.remote.ServiceException;
import com.lansadex.remote.migration.IMigrationProvider;
import com.lansadex.remote.migration.MigrationStatus;
import com.lansadex.remote.util.NamedValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PortalObjectMigrationWebService implements IMigrationProvider {

	public static String VALUE_YES = "1";
	public static String VALUE_NO = "0";
	public static String FOLDER_ID_SUFFIX = "_ID";
	public static String FOLDER_META_SUFFIX = "_META";
	public static String FOLDER_CONTENT_SUFFIX = "_CONTENT";
	public static String FOLDER_SUB_SUFFIX = "_SUB";
	/**
	 * Returned by exportPackage when no items were selected; importPackage returns 0 without
	 * importing when packageData equals this value.
	 */
	public String NO_CONTENT_UUID = "";

	private static final Log log = LogFactory.getLog(PortalObjectMigrationWebService.class);

	/**
	 * Holds the export id of the latest successful export; both export and import reset it to null
	 * first.
	 */
	private String currentMigrationUUID;

	private MigrationStatus currentStatus = MigrationStatus.NONE;

	Session csSession;

	Site site;

	
	/**
	 * Marks the instance IN_PROGRESS, logs in, builds items from the folder properties plus the
	 * folders of exported portlets, then exports them and returns the export id; any exception
	 * sets FAILED and is rethrown as ServiceException.
	 */
	public String exportPackage(NamedValue[] properties, int[] classIDs, int[] IDs)
			throws ServiceException {
		MigrationStatus previousStatus;
		// Reading and setting the status in one synchronized block makes the check-and-mark
		// atomic, so two concurrent exports cannot both pass the IN_PROGRESS test.
		synchronized (this) {
			previousStatus = this.getStatus();
			if (previousStatus == MigrationStatus.IN_PROGRESS)
				throw new ServiceException("Content Server Export has failed: Migration operation already in progress", new ObjectMigrationException("Migration operation already in progress"));
			this.setCurrentStatus(MigrationStatus.IN_PROGRESS);
		}
		try {
			// Must run before item collection, because getAssociatedMigrationItems, getUUID and
			// getName read the site it sets.
			initialize();

			currentMigrationUUID = null;
			// administrator user
			int userId = 1;
			MigrationSession session = new MigrationSession(userId);

			// get the migration items
			List migrationItems = getMigrationItems(properties);
			// add associated folders
			List assocItems = getAssociatedMigrationItems(classIDs, IDs);
			if (assocItems.size() > 0) {
				migrationItems.addAll(assocItems);
			}
			if (migrationItems.size() == 0) {
				// Nothing was exported, so the status from before this call is restored instead of
				// recording SUCCESS.
				this.setCurrentStatus(previousStatus);
				return NO_CONTENT_UUID;
			}
			MigrationServer migrationService = new MigrationServer();
			currentMigrationUUID = migrationService.exportItems(session, migrationItems);
			this.setCurrentStatus(MigrationStatus.SUCCESS);
			return currentMigrationUUID;
		} catch (Exception e) {
			this.setCurrentStatus(MigrationStatus.FAILED);
			log.error("Content Server Export has failed",e);
			throw new ServiceException("Content Server Export has failed: "+ e.getMessage(), e);
		}
		finally
		{
			// Ends the administrator session on every path, including the empty and failing ones.
			closeSession();
		}

	}

	private boolean checkNoContent(NamedValue[] properties, int[] ids)
	{
		if(properties.length == 0) return true;
		return false;
	}
	
	private void closeSession() {
		if (csSession != null)
			csSession.end();
	}

	/**
	 * Logs in as user 1 and keeps the session for closeSession and the site for folder and portlet
	 * lookups.
	 */
	private void initialize() throws Exception {

		csSession = User.login(1, "Administrator");
		Application cs = new Application(csSession);
		site = cs.getSite();
	}

	private synchronized void setCurrentStatus(MigrationStatus status) {
		currentStatus = status;
	}

	private synchronized MigrationStatus getCurrentStatus() {
		return currentStatus;
	}

	/**
	 * Collect the folders associated with the portlets exported
	 * 
	 * @param classIDs the class ids of the exported objects
	 * @param ids the ids of the exported objects
	 * @return List of MigrationItem
	 */
	private List getAssociatedMigrationItems(int[] classIDs, int[] ids) {
		// Treats classIDs and ids as parallel arrays, ids[i] belonging to classIDs[i]; each
		// portlet with a folder yields an item migrating content, metadata and subfolders, and a
		// lookup that throws DataException is logged at debug and skipped.
		ArrayList assocItems = new ArrayList();
		PortletToolbox pToolbox = site.getPortletToolbox();
		for (int i = 0; i < classIDs.length; i++) {
			// 43 is the portlet class id
			if (classIDs[i] == 43) {
				int id = ids[i];
				PortletId pid = new PortletId(id);
				// get the portlet
				try {
					PortletConfig pcfg = pToolbox.getPortletConfig(pid);
					Folder folder = pcfg.getFolder();
					if (folder != null) {
						MigrationItem item = new MigrationItem(folder.getUUID());
						item.setMigrateContent(true);
						item.setMigrateMetadata(true);
						item.setMigrateSubfolders(true);
						assocItems.add(item);
					}
				} catch (DataException e) {
					log.debug("No associated folder for portlet=" + id, e);
				}
			}
		}
		return assocItems;
	}

	private List getMigrationItems(NamedValue[] properties) throws Exception {
		// Properties go into a map first, so a repeated name keeps its last value; FOLDERIDS must
		// be present whenever properties is non-empty. For example FOLDERIDS="12, 15" with
		// 12_META="1" and 15_SUB="1" gives item 12 with only metadata and item 15 with only
		// subfolders.
		List migrationItems = new ArrayList();
		if (properties == null || properties.length == 0)
			return migrationItems;
		// make this into a map
		HashMap nvMap = new HashMap();
		for (int i = 0; i < properties.length; i++) {
			NamedValue nv = properties[i];
			nvMap.put(nv.getName(), nv.getValue());
		}
		boolean migrateMetadata = false;
		boolean migrateContent = false;
		boolean migrateSubfolders = false;
		String folderIDs = (String) nvMap.get("FOLDERIDS");
		ArrayList folders = split(folderIDs, ",");
		for (int i = 0; i < folders.size(); i++) {
			String folderID = (String) folders.get(i);
			migrateMetadata = getFolderMeta(folderID, nvMap);
			migrateContent = getFolderContent(folderID, nvMap);
			migrateSubfolders = getFolderSubfolder(folderID, nvMap);
			// The id is turned into a unique id to find the folder, and the item stores that
			// folder's UUID; getName then looks the folder up again by that UUID.
			MigrationItem item = new MigrationItem(getUUID(folderID));
			item.setMigrateContent(migrateContent);
			item.setMigrateMetadata(migrateMetadata);
			item.setMigrateSubfolders(migrateSubfolders);
			item.setName(getName(item.getUUID()));
			migrationItems.add(item);
		}
		return migrationItems;
	}

	private String getName(String uuid) throws Exception {
		Folder f = (Folder) site.getUniqueObject(uuid);
		return f.getName();
	}

	private String getUUID(String id) throws Exception {
		Folder f = (Folder) site.getUniqueObject(site.makeUniqueId(id));
		return f.getUUID();
	}

	/**
	 * StringTokenizer skips empty tokens, so "12,,15" yields two ids, each trimmed of surrounding
	 * spaces.
	 */
	private ArrayList split(String str, String delim) {
		ArrayList l = new ArrayList();
		StringTokenizer st = new StringTokenizer(str, delim);
		while (st.hasMoreTokens()) {
			String element = st.nextToken().trim();
			l.add(element);
		}
		return l;
	}

	/**
	 * Only the exact value "1" counts as yes; the value is not trimmed, so " 1", any other value
	 * or a missing key reads as false.
	 */
	private boolean getFolderMeta(String folderID, HashMap nvMap) {
		String key = folderID + FOLDER_META_SUFFIX;
		String val = (String) nvMap.get(key);
		if (val == null) {
			return false;
		} else if (val.equals(VALUE_YES)) {
			return true;
		} else {
			return false;
		}
	}

	private boolean getFolderContent(String folderID, HashMap nvMap) {
		String key = folderID + FOLDER_CONTENT_SUFFIX;
		String val = (String) nvMap.get(key);
		if (val == null) {
			return false;
		} else if (val.equals(VALUE_YES)) {
			return true;
		} else {
			return false;
		}
	}

	private boolean getFolderSubfolder(String folderID, HashMap nvMap) {
		String key = folderID + FOLDER_SUB_SUFFIX;
		String val = (String) nvMap.get(key);
		if (val == null) {
			return false;
		} else if (val.equals(VALUE_YES)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the comparison for the first OVERWRITEFOLDERS entry with a non-null value, after
	 * trimming; later duplicates are not consulted.
	 */
	private boolean getOverwriteFlag(NamedValue[] properties) {
		for (int i = 0; i < properties.length; i++) {
			NamedValue nv = properties[i];
			if (nv.getName().equals("OVERWRITEFOLDERS")) {
				String overwriteStr = nv.getValue();
				if (overwriteStr != null) {
					overwriteStr = overwriteStr.trim();
					return overwriteStr.equals(VALUE_YES);
				}
			}
		}
		return false;
	}

	/**
	 * Imports the export named by packageData as user 1; it reads the status but does not set
	 * IN_PROGRESS, and opens no content session here.
	 */
	public int importPackage(NamedValue[] properties, String packageData)
			throws ServiceException {
		String exportID = packageData;
		if (exportID.equals(NO_CONTENT_UUID))
			return 0;
		try {
			if (this.getStatus() == MigrationStatus.IN_PROGRESS)
				throw new ObjectMigrationException("Migration operation already in progress");
			// get the overwrite flag
			boolean overwriteFlag = getOverwriteFlag(properties);
			currentMigrationUUID = null;
			// administrator user
			int userId = 1;
			MigrationSession session = new MigrationSession(userId);
			MigrationServer migrationService = new MigrationServer();
			// An empty exclusions list, so nothing in the export is excluded.
			migrationService.importItems(session, packageData, new ArrayList() {
			}, overwriteFlag);
			this.setCurrentStatus(MigrationStatus.SUCCESS);
			return 0;
		} catch (Exception e) {
			this.setCurrentStatus(MigrationStatus.FAILED);
			throw new ServiceException("Content Server Import has failed", e);
		}

	}

	public MigrationStatus getStatus() {
		return getCurrentStatus();
	}

}
