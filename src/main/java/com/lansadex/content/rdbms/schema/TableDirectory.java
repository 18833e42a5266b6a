package com.lansadex.content.rdbms.schema;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.Names;
import com.lansadex.content.rdbms.RdbmsApi;
import com.lansadex.content.rdbms.connection.RdbmsConnection;
import com.lansadex.content.rdbms.impl.PortalConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 *	This class provides methods to create and update the PCSDIRECTORY table.
 */

class TableDirectory
  extends Table
{

/**
 *	Adds a new column if necessary.
 *
 *	@exception  Exception       SQLExceptions that occur during create are thrown here.
 */
protected void addNewColumn(RdbmsConnection schemaConnection, Definitions.Table.Column columnDef, int type, int version) throws Exception 
  {
	  // Don't add CANONICALNAME when upgrading from a version before 75
	  if (columnDef.getName().equals("CANONICALNAME")) 
	  {
		  // The CANONICALNAME column is skipped for schemas below version 75.
		  if (schema.currentVersion < 75) 
		  {
			  return;
		  }
	  }
	  
	  super.addNewColumn(schemaConnection, columnDef, type, version);
  }

/**
 *	Creates a new index if necessary.
 *
 *	@exception  Exception       SQLExceptions that occur during create are thrown here.
 */
protected void addNewIndex(Statement statement, int version, Definitions.Index indexDef) throws Exception
  {
	  // Don't add the canonical name index when upgrading from a version before 75
	  if (indexDef.getName().equals("IX_PCSDIRECTORYCANONICAL")) 
	  {
		  // The canonical-name index is skipped for the same versions as the column.
		  if (schema.currentVersion < 75) 
		  {
			  return;
		  }
	  }
	  
	  super.addNewIndex(statement, version, indexDef);
  }

/**
 *	Assigns canonical names derived from the item names.
 *
 *	@param context             The initialization context.
 *	@exception Exception       Thrown from the executeUpdate method of the SQL statement.
 */
public void assignCanonicalNames(InitializerContext context) throws Exception
  {
  PreparedStatement prepared = schema.schemaConnection.prepareStatement
    (
    "UPDATE PCSDIRECTORY " +
    "SET CANONICALNAME = ? " +
    "WHERE DIRECTORYID = ?"
    );

  ResultSet resultSet = context.statement.executeQuery
    (
    "SELECT DIRECTORYID, ITEMNAME FROM PCSDIRECTORY"
    );
  while (resultSet.next())
    {
    int directoryId = resultSet.getInt(1);
    String itemName = resultSet.getString(2);
    // Each canonical name is derived from ITEMNAME through Names.translate and written row by row.
    String canonicalName = Names.translate(itemName);
    prepared.setString(1, canonicalName);
    prepared.setInt(2, directoryId);
    prepared.executeUpdate();
    }
  resultSet.close();

  prepared.close();
  }

/**
 *	Updates the PCSDIRECTORY table to version 73.
 * 	<br>
 *	Assign predefined system Uuids.
 *
 *	@exception Exception       Thrown from the methods that are invoked.
 */
public void updateToVersion73(Statement statement) throws Exception
  {
  println("    Assigning predefined system UUIDs...");
  // Ids 1 to 1000 are probed; any id without a predefined UUID throws and is skipped.
  for (int id=1; id<=1000; id++)
    {
    String uuid;
    try
      {
      uuid = RdbmsApi.SystemIds.getPredefinedUUID(id);
      }
    catch (Throwable x)
      {
      continue;
      }
    statement.executeUpdate
      (
      "UPDATE PCSDIRECTORY " +
      "SET UUID = "+Fields.encodeName(uuid)+" " +
      "WHERE DIRECTORYID = "+id
      );
  
    // The same UUID is written to the archived rows so every version matches the active item.
    statement.executeUpdate
      (
      "UPDATE PCSDIRECTORYA " +
      "SET UUID = "+Fields.encodeName(uuid)+" " +
      "WHERE DIRECTORYID = "+id
      );
    }
  }

/**
 *	Updates the PCSDIRECTORY table to version 69.
 * 	<br>
 *	Assigns archived UUIDs to their active values.
 *
 *	@exception Exception       Thrown from the methods that are invoked.
 */
public void updateToVersion69(Statement statement) throws Exception
  {
  println("    Assigning archived UUIDs to their active values...");

  // Drop the index that would prevent us from assigning uuids
  try
    {
    // Archived versions of one item must share a UUID, which this index would reject; a failed
    // drop, such as a missing index, is ignored.
    schema.dropIndex(statement, "PCSDIRECTORYA", "IX_PCSDIRECTORYUUIDA");
    }
  catch (Exception x)
    {
    }

  // Build the SQL fragment that we will use for UUID lookups.
  String activeUuidQuery =
    "SELECT PCSDIRECTORY.UUID" +
    " FROM PCSDIRECTORY" +
    " WHERE PCSDIRECTORY.DIRECTORYID = PCSDIRECTORYA.DIRECTORYID";

  // Update archived UUIDs for which there is an active UUID
  statement.executeUpdate
    (
    "UPDATE PCSDIRECTORYA SET UUID = "+
    "("+ activeUuidQuery + ") "+
    "WHERE EXISTS "+
    "("+ activeUuidQuery + ")"
    );

  // Create uuids for the archived items that do not have corresponding active UUIDs
  PreparedStatement update = schema.schemaConnection.prepareStatement
    (
    "UPDATE PCSDIRECTORYA " +
    "SET UUID = ? " +
    "WHERE DIRECTORYID = ?"
    );
  // Archived items with no active row get a new UUID each; every version of the item gets that
  // same UUID.
  ResultSet rs = statement.executeQuery
    (
    "SELECT DISTINCT DIRECTORYID "+
    "FROM PCSDIRECTORYA "+
    "WHERE NOT EXISTS ("+activeUuidQuery+")"
    );
  while (rs.next())
    {
    update.setString(1, ContentSystem.generateUUID());
    update.setInt(2, rs.getInt(1));
    update.execute();
    }
  rs.close();
  update.close();
  } // updateToVersion69

/**
 *	Updates the PCSDIRECTORY table to version 67.
 * 	<br>
 *	Assigns portal UUIDs to the items that were migrated from portal.
 *	Right now this is only the accounts for which a UUID should already exist.
 *
 *	@exception Exception       Thrown from the methods that are invoked.
 */
public void updateToVersion67(Statement statement) throws Exception
  {
  println("    Assigning portal UUIDs to account objects...");
  PortalConnection portaldb = new PortalConnection();
  try
    {
    portaldb.open();
    PreparedStatement portal = portaldb.prepareStatement
      (
      "SELECT UUID FROM PTMIGRATION " +
      "WHERE CLASSID = ? " +
      "AND OBJECTID = ?"
      );
    PreparedStatement update = schema.schemaConnection.prepareStatement
      (
      "UPDATE PCSDIRECTORY " +
      "SET UUID = ? " +
      "WHERE DIRECTORYID = ?"
      );
    ResultSet rs = statement.executeQuery
      (
      "SELECT ACCOUNTID, DOMAINACCOUNTID, ITEMTYPE "+
      "FROM PCSACCOUNTS, PCSDIRECTORY "+
      "WHERE ACCOUNTID = DIRECTORYID "+
      "AND DOMAINID IN "+
      "(SELECT DIRECTORYID FROM PCSDIRECTORY WHERE ITEMTYPE = 16)"
      );
    while (rs.next())
      {
      int localId = rs.getInt(1);
      int portalId = rs.getInt(2);
      int accountType = rs.getInt(3);
      // Item type 5 maps to portal class id 1, others to 2, matching updateToVersion92.
      int classId = accountType==5 ? 1 : 2;
      portal.setInt(1, classId);
      portal.setInt(2, portalId);
      ResultSet portalResultSet = portal.executeQuery();
      // Accounts with no PTMIGRATION row keep their current UUID.
      if (portalResultSet.next())
        {
        String uuid = Fields.decodeName(portalResultSet, 1);
        // Keeps characters 1 to 36, a 36-character UUID; this assumes the decoded value is at
        // least 37 characters long.
        uuid = uuid.substring(1, 37);
        update.setString(1, Fields.prepareName(uuid));
        update.setInt(2, localId);
        update.executeUpdate();
        }
      portalResultSet.close();
      }
    rs.close();
    portal.close();
    update.close();

    }
  finally
    {
    portaldb.close();
    }
  } // updateToVersion67

/**
 *	Initializes the active or archived directory uuids.
 *
 *	@param context             The initialization context.
 *	@exception Exception       Thrown from the executeUpdate method of the SQL statement.
 */
public void assignUUIDs(InitializerContext context) throws Exception
  {
  // Type 0 selects the active table; every other type selects the archived table.
  if (context.type == 0)
    assignActiveUUIDs(context.statement);
  else
    assignArchivedUUIDs(context.statement);
  }

/**
 * Assigns unique identifiers to the active element UUID.
 *
 * @param statement The statement used to read the directory ids.
 */
private void assignActiveUUIDs(Statement statement) throws Exception
  {
  PreparedStatement prepared = schema.schemaConnection.prepareStatement
    (
    "UPDATE PCSDIRECTORY " +
    "SET UUID = ? " +
    "WHERE DIRECTORYID = ?"
    );

  ResultSet resultSet = statement.executeQuery
    (
    "SELECT DIRECTORYID FROM PCSDIRECTORY"
    );
  while (resultSet.next())
    {
    prepared.setString(1, ContentSystem.generateUUID());
    prepared.setInt(2, resultSet.getInt(1));
    prepared.executeUpdate();
    }
  resultSet.close();

  prepared.close();
  }

/**
 * Assigns unique identifiers to archived element UUIDs.
 *
 * @param statement The statement used to read the directory ids and versions.
 */
private void assignArchivedUUIDs(Statement statement) throws Exception
  {
  PreparedStatement prepared = schema.schemaConnection.prepareStatement
    (
    "UPDATE PCSDIRECTORYA " +
    "SET UUID = ? " +
    "WHERE DIRECTORYID = ? "+
    "AND VERSION = ?"
    );

  ResultSet resultSet = statement.executeQuery
    (
    "SELECT DIRECTORYID, VERSION FROM PCSDIRECTORYA"
    );
  while (resultSet.next())
    {
    // Each version row gets its own UUID, keyed by both id and version.
    prepared.setString(1, ContentSystem.generateUUID());
    prepared.setInt(2, resultSet.getInt(1));
    prepared.setInt(3, resultSet.getInt(2));
    prepared.executeUpdate();
    }
  resultSet.close();

  prepared.close();
  }

}
