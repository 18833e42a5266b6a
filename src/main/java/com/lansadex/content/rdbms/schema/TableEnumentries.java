package com.lansadex.content.rdbms.schema;

import com.lansadex.content.ContentSystem;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 *	This class provides methods to initialize and update the PCSENUMENTRIES table.
 */

class TableEnumentries
  extends Table
{

/**
 *	Initializes the UUID column if necessary.
 *	<p>
 *	This call is used only during statement initialization.
 *
 *	@param context             The initialization context.
 *	@exception Exception       Thrown from the executeUpdate method of the SQL statement.
 */
public void assignUUIDs(InitializerContext context) throws Exception
  {
  // Each entry is keyed by ENUMID and ENTRYPOSITION and gets its own random UUID.
  PreparedStatement prepared = schema.schemaConnection.prepareStatement
    (
    "UPDATE PCSENUMENTRIES " +
    "SET UUID = ? " +
    "WHERE ENUMID = ? " +
    "AND ENTRYPOSITION = ?"
    );

  ResultSet resultSet = context.statement.executeQuery
    (
    "SELECT ENUMID, ENTRYPOSITION FROM PCSENUMENTRIES"
    );
  while (resultSet.next())
    {
    prepared.setString(1, ContentSystem.generateUUID());
    prepared.setInt(2, resultSet.getInt(1));
    prepared.setInt(3, resultSet.getInt(2));
    prepared.executeUpdate();
    }
  resultSet.close();

  prepared.close();
  }

}
