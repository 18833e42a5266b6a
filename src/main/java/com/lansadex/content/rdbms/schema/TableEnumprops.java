package com.lansadex.content.rdbms.schema;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 *	This class provides methods to initialize and update the PCSENUMPROPS table.
 */

class TableEnumprops
  extends Table
{

/**
 *	Initializes the enum ids for active or archived properties if necessary.
 *
 *	@param context             The initialization context.
 *	@exception Exception       The methods called can throw exceptions.
 */
public void assignEnumIds(InitializerContext context) throws Exception
  {
  // Type 0 updates PCSENUMPROPS; any other type updates the archived PCSENUMPROPSA.
  if ( context.type == 0)
    {
    assignActiveEnumIds(context.statement);
    }
  else
    {
    assignArchivedEnumIds(context.statement);
    }
  }

/**
 *	Assigns the unique enumerations ids to the active enumeration properties.
 *
 *	@exception Exception       Thrown from the executeUpdate method of the SQL statement.
 */
public void assignActiveEnumIds(Statement statement) throws Exception
  {
  println("    Updating active enumeration properties...");
  // UPDATE PCSENUMPROPS SET ENUMID = ? WHERE PROPID = ?
  StringBuffer prepareUpdate = new StringBuffer();
  prepareUpdate.append("UPDATE PCSENUMPROPS ");
  prepareUpdate.append("SET ENUMID = ? ");
  prepareUpdate.append("WHERE PROPID = ? ");
  PreparedStatement prepared = schema.schemaConnection.prepareStatement(prepareUpdate.toString());
  // SELECT ITEMID, KEYID FROM PCSASSOCIATIONS, PCSDIRECTORY WHERE MEMBERID = 0 AND DIRECTORYID = OWNERID AND ITEMTYPE = 2
  StringBuffer query = new StringBuffer();
  query.append("SELECT ITEMID, KEYID ");
  query.append("FROM PCSASSOCIATIONS, PCSDIRECTORY ");
  query.append("WHERE MEMBERID = ").append(0).append(" ");
  query.append("AND DIRECTORYID = OWNERID ");
  query.append("AND ITEMTYPE = ").append(2);
  // the result set has all of the enums and enum props that require updates
  ResultSet resultSet = statement.executeQuery(query.toString());
  while (resultSet.next()) 
  	{
	  // set the parameters
	  int enumId = resultSet.getInt(1);
	  // KEYID is the property id and ITEMID is the enum it points to.
	  int propertyId = resultSet.getInt(2);
	
	  // perform the update
	  prepared.setInt(1, enumId);
	  prepared.setInt(2, propertyId);
	  // If several associations name the same property, the last row read wins.
	  prepared.executeUpdate();
  	}
  resultSet.close();
  prepared.close();
  }

/**
 *	Assigns the unique enumerations ids to the archived enumeration properties.
 *
 *	@exception Exception       Thrown from the executeUpdate method of the SQL statement.
 */
private void assignArchivedEnumIds(Statement statement) throws Exception
  {
  println("    Updating archived enumeration properties...");
  // UPDATE PCSENUMPROPSA SET ENUMID = ? WHERE PROPID = ? AND TYPEVERSION = ?
  StringBuffer prepareUpdate = new StringBuffer();
  prepareUpdate.append("UPDATE PCSENUMPROPSA ");
  prepareUpdate.append("SET ENUMID = ? ");
  prepareUpdate.append("WHERE PROPID = ? ");
  // TYPEVERSION limits the update to the archived version that owns the association.
  prepareUpdate.append("AND TYPEVERSION = ? ");
  PreparedStatement prepared = schema.schemaConnection.prepareStatement(prepareUpdate.toString());
  // SELECT ITEMID, KEYID, OWNERVERSION 
  // FROM PCSASSOCIATIONSA, PCSDIRECTORYA 
  // WHERE MEMBERID = 0 
  // AND DIRECTORYID = OWNERID 
  // AND VERSION = OWNERVERSION 
  // AND ITEMTYPE = 2
  StringBuffer query = new StringBuffer();
  query.append("SELECT ITEMID, KEYID, OWNERVERSION ");
  query.append("FROM PCSASSOCIATIONSA, PCSDIRECTORYA ");
  query.append("WHERE MEMBERID = ").append(0).append(" ");
  query.append("AND DIRECTORYID = OWNERID ");
  // Joining on VERSION = OWNERVERSION pairs each association with the directory row of the same
  // version.
  query.append("AND VERSION = OWNERVERSION ");
  query.append("AND ITEMTYPE = ").append(2);
  // the result contains all of the enums and props that need to updated
  ResultSet resultSet = statement.executeQuery(query.toString());
  while (resultSet.next()) 
  	{
	  // set the parameters
	  int enumId = resultSet.getInt(1);
	  int propId = resultSet.getInt(2);
	  int typeVersion = resultSet.getInt(3);
	
	  // perform the update
	  prepared.setInt(1, enumId);
	  prepared.setInt(2, propId);
	  prepared.setInt(3, typeVersion);
	  prepared.executeUpdate();
  	}
  resultSet.close();
  prepared.close();
  }

}
