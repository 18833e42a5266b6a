package com.lansadex.content.rdbms.util;

import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.RdbmsApi;
import com.lansadex.content.rdbms.connection.RdbmsConnection;
import com.lansadex.content.rdbms.impl.RdbmsContext;
import com.lansadex.content.rdbms.impl.Utility;
import com.lansadex.content.rdbms.schema.Fields;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Read-only consistency check of the content directory tables; each problem is reported through
 * error or errors and the checks keep going.
 */
public class DbCheckData extends DbTask
{
	public static void main(String[] args)
	{
		new DbCheckData().executeMain(args);
	}

	protected void doExecute() throws Exception
	{
		// The shared statement is reused by every check, so a result set must be closed before the
		// next query runs on it.
		connection = getConnection();
		statement = connection.open();

		checkDirectory();
		checkFolderTree();
		checkSectionIds();
		checkBinarySizes();
		checkUUIDs();
	}

	private void checkDirectory() throws Exception
	{
		println("Checking directory...");

		// Lower bound for plausible dates, encoded the same way as the column values so it can be
		// compared directly in SQL.
		String date_2000_1_1 = Fields.encodeDate(new GregorianCalendar(2000, 0, 1).getTime());

		checkCount("SELECT COUNT(*) FROM PCSDIRECTORY WHERE DIRECTORYID < 1", "DIRECTORYID values are less than 1");
		// Item 3 is the system folder at the top of the tree, so it is the one row allowed a
		// FOLDERID outside the directory.
		checkCount("SELECT COUNT(*) FROM PCSDIRECTORY WHERE FOLDERID NOT IN (SELECT DIRECTORYID FROM PCSDIRECTORY) AND DIRECTORYID <> 3", "FOLDERID values are not in the directory");
		checkCount("SELECT COUNT(*) FROM PCSDIRECTORY WHERE FOLDERID IN (SELECT DIRECTORYID FROM PCSDIRECTORY WHERE ITEMTYPE <> 0)", "FOLDERID values refer to directory items that are not folders (ITEMTYPE != 0)");
		checkCount("SELECT COUNT(*) FROM PCSDIRECTORY WHERE ITEMTYPE NOT BETWEEN 0 AND 21", "ITEMTYPE values are not between 0 and 21");
		// An ITEMMETAID of -1 means no meta item, so it is excluded from the reference check.
		checkCount("SELECT COUNT(*) FROM PCSDIRECTORY WHERE ITEMMETAID NOT IN (SELECT DIRECTORYID FROM PCSDIRECTORY) AND ITEMMETAID <> -1", "ITEMMETAID values are not in the directory");

		// Only these item types may carry an ITEMMETAID; the two queries below check both
		// directions of that rule.
		String metaItemTypes = "3, 11";
		ResultSet resultSet = statement.executeQuery("SELECT DIRECTORYID FROM PCSDIRECTORY WHERE ITEMMETAID <> -1 AND ITEMTYPE NOT IN (" + metaItemTypes + ")");
		while (resultSet.next())
		{
			error("Unexpected ITEMMETAID for DIRECTORYID=" + resultSet.getInt(1));
		}
		resultSet.close();

		resultSet = statement.executeQuery("SELECT DIRECTORYID FROM PCSDIRECTORY WHERE ITEMMETAID = -1 AND ITEMTYPE IN (" + metaItemTypes + ")");
		while (resultSet.next())
		{
			error("Missing ITEMMETAID for DIRECTORYID=" + resultSet.getInt(1));
		}
		resultSet.close();

		checkCount("SELECT COUNT(*) FROM PCSDIRECTORY WHERE CREATEDDATE IS NULL", "CREATEDDATE values are null");
		checkCount("SELECT COUNT(*) FROM PCSDIRECTORY WHERE CREATEDDATE < " + date_2000_1_1 + " " + "AND CREATEDDATE IS NOT NULL", "CREATEDDATE values are earlier than 2000-01-01");
		checkCount("SELECT COUNT(*) FROM PCSDIRECTORY WHERE CREATEDDATE > " + Fields.encodeDate(new Date()) + " " + "AND CREATEDDATE IS NOT NULL", "CREATEDDATE values are later than now");
		checkCount("SELECT COUNT(*) FROM PCSDIRECTORY WHERE MODIFIEDDATE IS NULL", "MODIFIEDDATE values are null");
		checkCount("SELECT COUNT(*) FROM PCSDIRECTORY WHERE MODIFIEDDATE < " + date_2000_1_1 + " " + "AND MODIFIEDDATE IS NOT NULL", "MODIFIEDDATE values are earlier than 2000-01-01");
		checkCount("SELECT COUNT(*) FROM PCSDIRECTORY WHERE MODIFIEDDATE > " + Fields.encodeDate(new Date()) + " " + "AND MODIFIEDDATE IS NOT NULL", "MODIFIEDDATE values are later than now");
		checkCount("SELECT COUNT(*) FROM PCSDIRECTORY WHERE MODIFIEDDATE < CREATEDDATE AND MODIFIEDDATE IS NOT NULL AND CREATEDDATE IS NOT NULL", "MODIFIEDDATE values are less than the CREATEDDATE");

		checkCount("SELECT COUNT(*) FROM PCSDIRECTORY WHERE REVISION < 1", "REVISION values are less than 1");
		checkCount("SELECT COUNT(*) FROM PCSDIRECTORY WHERE VERSION < 1", "VERSION values are less than 1");
		checkCount("SELECT COUNT(*) FROM PCSDIRECTORY WHERE ATTRIBUTES NOT BETWEEN 0 AND 31", "ATTRIBUTES values are not between 0 and 31");
		checkCount("SELECT COUNT(*) FROM PCSDIRECTORY WHERE ITEMSIZE < -1", "ITEMSIZE values are less than -1");
	}

	private void checkFolderTree() throws Exception
	{
		println("Checking folder tree...");

		// Each call gives the folder name, its DIRECTORYID, its expected parent and, optionally,
		// the complete set of ids allowed inside it.
		checkSystemFolder("system", RdbmsApi.SystemIds.SYSTEM_FOLDER, -1, new int[] {4, 5, 6, 20, 30, 7, 9, 38, 39});
		checkSystemFolder("content", RdbmsApi.SystemIds.CONTENT_FOLDER, RdbmsApi.SystemIds.SYSTEM_FOLDER, new int[] {RdbmsApi.SystemIds.ROOT_FOLDER});
		checkSystemFolder("content root", RdbmsApi.SystemIds.ROOT_FOLDER, RdbmsApi.SystemIds.CONTENT_FOLDER, null);
		checkSystemFolder("security", RdbmsApi.SystemIds.SECURITY_FOLDER, RdbmsApi.SystemIds.SYSTEM_FOLDER, null);
		checkSystemFolder("schedules", RdbmsApi.SystemIds.SCHEDULES_FOLDER, RdbmsApi.SystemIds.SYSTEM_FOLDER, null);
		checkSystemFolder("workflow", RdbmsApi.SystemIds.WORKFLOW_FOLDER, RdbmsApi.SystemIds.SYSTEM_FOLDER, null);
		checkSystemFolder("definitions", RdbmsApi.SystemIds.DEFINITIONS_FOLDER, RdbmsApi.SystemIds.SYSTEM_FOLDER, null);
		checkSystemFolder("definitions", RdbmsApi.SystemIds.SETTINGS_FOLDER, RdbmsApi.SystemIds.SYSTEM_FOLDER, null);
		checkSystemFolder("portletconfigs", RdbmsApi.SystemIds.PORTLETCONFIGS_FOLDER, RdbmsApi.SystemIds.SYSTEM_FOLDER, null);
		checkSystemFolder("DefaultPropertyValueFolder", RdbmsApi.SystemIds.DEFAULT_PROPERTY_VALUE_FOLDER, RdbmsApi.SystemIds.SYSTEM_FOLDER, null);

		Set folders = new HashSet();
		Set found = new HashSet();
		// The walk starts from every folder, and "found" is cleared each time so that only the
		// current chain can show a cycle.
		ResultSet resultSet = statement.executeQuery("SELECT DIRECTORYID, FOLDERID FROM PCSDIRECTORY WHERE ITEMTYPE = 0");
		while (resultSet.next())
		{
			found.clear();
			Integer directoryId = new Integer(resultSet.getInt(1));
			Integer folderId = new Integer(resultSet.getInt(2));
			checkFolderCycle(folders, found, directoryId, folderId);
		}
		resultSet.close();

		folders = null;
		found = null;
	}

	// Walks up the parent chain; "folders" holds items already verified, "found" the current chain
	private void checkFolderCycle(Set folders, Set found, Integer directoryId, Integer folderId) throws Exception
	{
		// Folders already in "folders" had their chain walked before, so each ancestor is queried
		// at most once across all starting points.
		if (!folders.contains(directoryId))
		{
			// The add fails when directoryId is already in the current chain, which means the walk
			// has looped back on itself.
			if (found.add(directoryId))
			{
				// A separate statement is used because the shared one still holds the caller's
				// open result set.
				Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery("SELECT FOLDERID FROM PCSDIRECTORY WHERE DIRECTORYID = " + folderId + " " + "AND ITEMTYPE = " + 0);
				directoryId = folderId;
				// A null folderId stops the recursion when the parent is not a folder row, for
				// example above the system folder at -1.
				folderId = null;
				if (resultSet.next())
				{
					folderId = new Integer(resultSet.getInt(1));
				}
				resultSet.close();
				statement.close();
				if (folderId != null)
				{
					checkFolderCycle(folders, found, directoryId, folderId);
				}
			}
			else
			{
				error("Folder cycle found: DIRECTORYID=" + directoryId + ", " + "members=" + new TreeSet(found));
			}
			// Marked as done even after a cycle is reported, so the same loop is not reported
			// again from another starting item.
			folders.add(directoryId);
		}
	}

	private void checkSystemFolder(String name, int directoryId, int folderId, int[] contents) throws Exception
	{
		ResultSet resultSet = statement.executeQuery("SELECT FOLDERID FROM PCSDIRECTORY WHERE DIRECTORYID = " + directoryId);
		if (resultSet.next())
		{
			int fid = resultSet.getInt(1);
			if (fid != folderId)
			{
				error("Expected FOLDERID of " + folderId + " for the " + name + " folder (DIRECTORYID=" + directoryId + ")" + " but found: " + fid);
			}
		}
		else
		{
			error("Missing the " + name + " folder (DIRECTORYID=" + directoryId + ")");
		}
		resultSet.close();

		// Only unexpected children are reported; an expected child that is missing is not flagged
		// here.
		if (contents != null)
		{
			Set expected = new HashSet();
			for (int i = 0; i < contents.length; ++i)
			{
				expected.add(new Integer(contents[i]));
			}

			Set found = new HashSet();
			resultSet = statement.executeQuery("SELECT DIRECTORYID FROM PCSDIRECTORY WHERE FOLDERID = " + directoryId);
			while (resultSet.next())
			{
				found.add(new Integer(resultSet.getInt(1)));
			}
			resultSet.close();

			Set unexpected = new HashSet(found);
			unexpected.removeAll(expected);

			Iterator i = unexpected.iterator();
			while (i.hasNext())
			{
				error("Unexpected item (DIRECTORYID=" + i.next() + ") found in the " + name + " folder (DIRECTORYID=" + directoryId + ")");
			}
		}
	}

	private void checkSectionIds() throws Exception
	{
		println("Checking section ids...");

		ResultSet rs = statement.executeQuery("SELECT DIRECTORYID, ITEMTYPE, SECTIONID, FOLDERID FROM PCSDIRECTORY");
		while (rs.next())
		{
			int index = 1;
			int itemId = rs.getInt(index++);
			int itemType = rs.getInt(index++);
			int sectionId = rs.getInt(index++);
			int folderId = rs.getInt(index++);
			
			int expectedId;
			// Items directly under the content root (1000) are their own section when they are
			// folders, and have no section otherwise.
			if (folderId == -1)
			{
				expectedId = -1;
			}
			else if (folderId == RdbmsApi.SystemIds.ROOT_FOLDER)
			{
				if (itemType == DbDirectoryItem.Types.FOLDER)
				{
					expectedId = itemId;
				}
				else
				{
					expectedId = -1;
				}
			}
			else
			{
				// Any deeper item inherits the section of its ancestor that sits directly under
				// the content root.
				expectedId = getSectionId(folderId);
			}

			if (sectionId != expectedId)
			{
				error("Invalid SECTIONID (" + sectionId + ") for DIRECTORYID=" + itemId);
			}
		}
		rs.close();
	}

	/**
	 * Walks up from folderId until a folder whose parent is 1000 is found; returns -1 if the chain
	 * ends at -1, breaks or loops back on itself first.
	 */
	private int getSectionId(int folderId) throws Exception
	{
		int sectionId = -1;
		// A separate statement is used because the caller is still iterating over the shared one.
		Statement stmt = connection.createStatement();
		Set visited = new HashSet();
		while (sectionId == -1 && folderId != -1 && visited.add(new Integer(folderId)))
		{
			int itemId = folderId;
			ResultSet rs = stmt.executeQuery("SELECT FOLDERID FROM PCSDIRECTORY WHERE DIRECTORYID = " + itemId);
			if (rs.next())
			{
				folderId = rs.getInt(1);
				if (folderId == RdbmsApi.SystemIds.ROOT_FOLDER)
				{
					sectionId = itemId;
				}
			}
			else
			{
				// A missing parent ends the loop; otherwise the walk would keep querying the same
				// id forever.
				folderId = -1;
				error("Expected folder not found: FOLDERID=" + itemId);
			}
			rs.close();
		}
		stmt.close();
		return sectionId;
	}

	private void checkBinarySizes() throws Exception
	{
		println("Checking binary field sizes...");

		Utility utility = RdbmsContext.content().getVendor().getUtility();
		// Columns per row: table, id column, optional version column (null when the id alone
		// identifies the row), stored size column and binary column.
		String[][] tables =
			{
				{
					"PCSDIRECTORY", "DIRECTORYID", null, "DATASIZE", "DATABYTES"
				},
				{
					"PCSDIRECTORYA", "DIRECTORYID", "VERSION", "DATASIZE", "DATABYTES"
				},
				{
					"PCSFILES", "FILEID", null, "FILESIZE", "FILEDATA"
				},
				{
					"PCSFILESA", "FILEID", null, "FILESIZE", "FILEDATA"
				},
				{
					"PCSTEMPLATES", "TEMPLATEID", null, "COMPILEDREPSIZE", "COMPILEDREP"
				},
				{
					"PCSTEMPLATESA", "TEMPLATEID", "TEMPLATEVERSION", "COMPILEDREPSIZE", "COMPILEDREP"
				}
			};

		for (int i = 0; i < tables.length; ++i)
		{
			String[] table = tables[i];
			int index = 0;
			String tableName = table[index++];
			String idName = table[index++];
			String versionName = table[index++];
			String sizeName = table[index++];
			String fieldName = table[index++];

			String where = "";
			// In the file tables, only rows with a null FILEPATH are checked, since those are the
			// rows whose data is held in the binary column.
			if (tableName.startsWith("PCSFILES"))
			{
				where = " WHERE FILEPATH IS NULL";
			}
			
			ResultSet resultSet = statement.executeQuery("SELECT " + idName + ", " + (versionName == null ? "" : (versionName + ", ")) + sizeName + ", " + fieldName + " " + "FROM " + tableName + where);
			while (resultSet.next())
			{
				index = 1;
				int id = resultSet.getInt(index++);
				// Version is reported only when the table has one; the column index then moves
				// forward by one.
				int version = (versionName == null ? 0 : resultSet.getInt(index++));
				int expected = resultSet.getInt(index++);
				int actual = utility.getBinaryBytes(resultSet, index++).size();
				// A stored size of -1 is accepted for an empty field
				if (actual != expected && !(expected == -1 && actual == 0))
				{
					error("Expected size (" + expected + ") for " + tableName + "." + fieldName + " does not equal actual number of bytes " + "read (" + actual + ") for " + idName + "=" + id + (versionName == null ? "" : " and " + versionName + "=" + version));
				}
			}
		}
	}

	private void checkUUIDs() throws Exception
	{
		println("Checking UUIDs...");

		// For each public String constant NAME_UUID, the matching int constant NAME gives the
		// DIRECTORYID that UUID must have.
		Field[] fields = RdbmsApi.SystemIds.class.getFields();
		for (int i = 0; i < fields.length; ++i)
		{
			Field field = fields[i];
			if (field.getType() == String.class)
			{
				String name = field.getName();
				if (name.endsWith("_UUID"))
				{
					String value = (String) field.get(null);
					name = name.substring(0, name.length() - "_UUID".length());
					Field idField;

					try
					{
						idField = RdbmsApi.SystemIds.class.getField(name);
					}
					catch (NoSuchFieldException x)
					{
						// A UUID constant with no matching id constant is skipped.
						continue;
					}

					int idValue = idField.getInt(null);
					checkCount("SELECT COUNT(*) FROM PCSDIRECTORY WHERE UUID = '" + value + "' " + "AND DIRECTORYID <> " + idValue, "PCSDIRECTORY predefined system UUID value (" + value + ") " + "has an unexpected system id value (" + idValue + ")");
				}
			}
		}
	}

	private void checkCount(String query, String message) throws Exception
	{
		ResultSet resultSet = statement.executeQuery(query);
		// COUNT(*) always returns one row, so next() is not checked.
		resultSet.next();
		checkCount(resultSet.getInt(1), message);
		resultSet.close();
	}

	private void checkCount(int count, String message) throws Exception
	{
		// The count goes first in the message, for example "2 REVISION values are less than 1".
		errors(count, count + " " + message);
	}

	private RdbmsConnection connection;
	private Statement statement;
}
