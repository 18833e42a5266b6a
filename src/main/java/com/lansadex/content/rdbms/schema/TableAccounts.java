package com.lansadex.content.rdbms.schema;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.rdbms.impl.PortalConnection;
import com.lansadex.content.util.portal.PortalUUID;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 *	This class provides methods to initialize and update the PCSACCOUNTS table.
 */
class TableAccounts
  extends Table
{

/**
 *	Updates the PCSACCOUNTS table to version 92.
 * 	<br>
 *	Replaces account directory UUIDs with the original portal UUIDs.
 *
 *	@exception Exception       Thrown from the executeUpdate method of the SQL statement.
 */
public void updateToVersion92(Statement statement) throws Exception
  {
  // skip for schemas at version 75 or earlier
  if (schema.currentVersion <= 75) return;

  println("    Updating account uuids...");

  // Holds one account row while the directory and portal databases are queried in turn.
  class Account
    {
    int id;
    int type;
    String uuid;
    int portalId;
    String portalUuid;
    }

  // Preload the information about the existing account records.
  List accounts = new LinkedList();

  // Load the accounts
  ResultSet rs = statement.executeQuery
    (
    "SELECT ACCOUNTID, DOMAINACCOUNTID, ITEMTYPE, UUID " +
    "FROM PCSACCOUNTS, PCSDIRECTORY " +
    "WHERE ACCOUNTID = DIRECTORYID"
    );
  // All rows are read first so the result set is closed before the portal connection is opened and
  // the updates run.
  while (rs.next())
    {
    Account account = new Account();
    account.id = rs.getInt(1);
    account.portalId = rs.getInt(2);
    account.type = rs.getInt(3);
    account.uuid = rs.getString(4);
    accounts.add(account);
    }
  rs.close();

  // Lookup the original portal UUIDs
  PortalConnection portalConnection = new PortalConnection();
  try
    {
    portalConnection.open();
    PreparedStatement portalStatement = portalConnection.prepareStatement
      (
      "SELECT UUID FROM PTMIGRATION " +
      "WHERE CLASSID = ? " +
      "AND OBJECTID = ? " +
      "AND NOT UUID = ?"
      );
    Iterator accountIterator = accounts.iterator();
    while (accountIterator.hasNext())
      {
      Account account = (Account)accountIterator.next();
      // Item type 5 maps to portal class id 1; every other type maps to class id 2.
      int classId = account.type == 5 ? 1 : 2;
      String uuid = PortalUUID.toString(account.uuid);
      portalStatement.setInt(1, classId);
      portalStatement.setInt(2, account.portalId);
      // The NOT UUID condition skips portal rows that already hold the account's current UUID.
      portalStatement.setString(3, uuid);
      rs = portalStatement.executeQuery();
      if (rs.next())
        {
        account.portalUuid = rs.getString(1);
        }
      else
        {
        // Accounts with no differing portal UUID are dropped and keep their current UUID.
        accountIterator.remove();
        }
      rs.close();
      }
    portalStatement.close();
    }
  finally
    {
    portalConnection.close();
    }

  // Assign a random uuid to all accounts that will be rebuilt.
  Iterator idIterator = accounts.iterator();
  // Every kept account first gets a temporary random UUID so that swapping UUIDs between accounts
  // cannot collide on a unique UUID index in the second pass.
  while (idIterator.hasNext())
    {
    Account account = (Account)idIterator.next();
    String uuid = ContentSystem.generateUUID();
    statement.executeUpdate
      (
      "UPDATE PCSDIRECTORY SET UUID = '" + uuid + "' " +
      "WHERE DIRECTORYID = " + account.id
      );
    }

  // Assign the original portal uuids
  Iterator uuidIterator = accounts.iterator();
  // Second pass writes the portal UUIDs once no kept row still holds an old value.
  while (uuidIterator.hasNext())
    {
    Account account = (Account)uuidIterator.next();
    String uuid = PortalUUID.toContentString(account.portalUuid);
    statement.executeUpdate
      (
      "UPDATE PCSDIRECTORY SET UUID = '" + uuid + "' " +
      "WHERE DIRECTORYID = " + account.id
      );
    }
  }

/**
 *	Updates the PCSACCOUNTS table to version 75.
 * 	<br>
 *	Fills in the DEFAULTROLEID column.
 *
 *	@exception Exception       Thrown from the methods that are invoked.
 */
public void updateToVersion75(Statement statement) throws Exception
  {
  println("    Assigning default role id...");

  // UPDATE PCSACCOUNTS SET DEFAULTROLEID = ? WHERE ACCOUNTID = ?
  StringBuffer prepareUpdate = new StringBuffer();
  prepareUpdate.append("UPDATE PCSACCOUNTS ");
  prepareUpdate.append("SET DEFAULTROLEID = ? ");
  prepareUpdate.append("WHERE ACCOUNTID = ?");
  // Runs on the schema connection while the result set stays open on the separate statement.
  PreparedStatement update = schema.schemaConnection.prepareStatement(prepareUpdate.toString());
  // SELECT OWNERID, ITEMID FROM PCSASSOCIATIONS, PCSDIRECTORY WHERE MEMBERID = 2 AND KEYID = -1 AND DIRECTORYID=OWNERID AND ITEMTYPE = 5
  StringBuffer query = new StringBuffer();
  query.append("SELECT OWNERID, ITEMID ");
  query.append("FROM PCSASSOCIATIONS, PCSDIRECTORY ");
  query.append("WHERE MEMBERID = ").append(2).append(" ");
  query.append("AND KEYID = ").append(-1).append(" ");
  query.append("AND DIRECTORYID=OWNERID ");
  query.append("AND ITEMTYPE = ").append(5);
  ResultSet resultSet = statement.executeQuery(query.toString());
  while (resultSet.next())
    {
    // Column 1 is OWNERID, the account; column 2 is ITEMID, the role it is associated with.
    int accountId = Fields.decodeInteger(resultSet, 1);
    int defaultRoleId = Fields.decodeInteger(resultSet, 2);
    // execute the update
    update.setInt(1, defaultRoleId);
    update.setInt(2, accountId);
    update.executeUpdate();
    }
  resultSet.close();
  update.close();
  }

}
