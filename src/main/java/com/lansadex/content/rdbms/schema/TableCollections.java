package com.lansadex.content.rdbms.schema;

import com.lansadex.content.rdbms.connection.RdbmsConnection;

/**
 *	This class provides methods to initialize and update the PCSCOLLECTIONS table.
 */

class TableCollections
  extends Table
{

/**
 *	Converts the PCSCOLLECTIONS (and PCSCOLLECTIONSA) tables.
 * 	<br>
 *	For versions before 75, the PCSCOLLECTIONS tables are populated from the associations.
 *
 *	@exception Exception       The super class can throw an exception.
 */
void update(RdbmsConnection schemaConnection) throws Exception
  {
  // The superclass table update runs first so the PCSCOLLECTIONS tables exist before they are
  // filled.
  super.update(schemaConnection);

  // build the insert sql
  StringBuffer update = new StringBuffer();
  // fill in pcscollections
  if (schema.currentVersion < 75)
    {
    println("    Populate PCSCOLLECTIONS...");
    update.append("INSERT INTO PCSCOLLECTIONS ");
    update.append("(ITEMID, PROPERTYID, REFERENCEDID, REFERENCEDPOSITION) ");
    update.append("SELECT OWNERID, KEYID, ITEMID, ITEMPOSITION ");
    update.append("FROM PCSASSOCIATIONS, PCSDIRECTORY ");
    update.append("WHERE MEMBERID = ").append(0).append(" ");
    update.append("AND DIRECTORYID=OWNERID ");
    update.append("AND ITEMTYPE = ").append(3);
    // Uses the connection's shared statement; no result set is open on it.
    schemaConnection.getStatement().executeUpdate(update.toString());
    // reset the update object
    update = new StringBuffer();
    // fill in pcscollectionsa
    println("    Populate PCSCOLLECTIONSA...");
    update.append("INSERT INTO PCSCOLLECTIONSA ");
    update.append("(ITEMID, ITEMVERSION, PROPERTYID, REFERENCEDID, REFERENCEDPOSITION) ");
    // DISTINCT collapses duplicate association rows so each archived reference is inserted once.
    update.append("SELECT DISTINCT OWNERID, OWNERVERSION, KEYID, ITEMID, ITEMPOSITION ");
    update.append("FROM PCSASSOCIATIONSA, PCSDIRECTORYA ");
    update.append("WHERE MEMBERID = ").append(0).append(" ");
    update.append("AND DIRECTORYID=OWNERID ");
    update.append("AND VERSION = OWNERVERSION ");
    update.append("AND ITEMTYPE = ").append(3);
    schemaConnection.getStatement().executeUpdate(update.toString());
    }
  }

}
