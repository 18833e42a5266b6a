/*
 * Copies enumeration selections out of the association rows into their own active and archived
 * tables when the stored schema is older than version 75. After the base class update, two INSERT
 * ... SELECT statements run in turn. The first joins current associations to the directory. The
 * second joins archived associations to archived directory rows of the same owner version.
 */
package com.lansadex.content.rdbms.schema;

import com.lansadex.content.rdbms.connection.RdbmsConnection;

class TableEnumselected extends Table {

  /**
   * Populates the PCSENUMSELECTED table with the information from PCSASSOCIATIONS.
   */
  void update(RdbmsConnection schemaConnection) throws Exception {
    super.update(schemaConnection);

    // Only schemas below version 75 are migrated; at 75 or later nothing is inserted.
    if (schema.currentVersion < 75) {
      println("    Updating active enumeration selections...");
      StringBuffer update = new StringBuffer();
      update.append("INSERT INTO PCSENUMSELECTED ");
      update.append("(ITEMID, PROPERTYID, ENTRYID) ");
      update.append("SELECT OWNERID, KEYID, ITEMID ");
      update.append("FROM PCSASSOCIATIONS, PCSDIRECTORY ");
      update.append("WHERE MEMBERID = ").append(1).append(" ");
      update.append("AND DIRECTORYID=OWNERID ");
      update.append("AND ITEMTYPE = ").append(3);

      schemaConnection.getStatement().executeUpdate(update.toString());

      println("    Updating archived enumeration selections...");
      update = new StringBuffer();
      update.append("INSERT INTO PCSENUMSELECTEDA ");
      update.append("(ITEMID, ITEMVERSION, PROPERTYID, ENTRYID) ");
      update.append("SELECT DISTINCT OWNERID, OWNERVERSION, KEYID, ITEMID ");
      update.append("FROM PCSASSOCIATIONSA, PCSDIRECTORYA ");
      update.append("WHERE MEMBERID = ").append(1).append(" ");
      update.append("AND DIRECTORYID=OWNERID ");
      // Matching VERSION to OWNERVERSION pairs each archived association with the directory row of
      // that owner version, and DISTINCT drops duplicate rows the join still yields.
      update.append("AND VERSION = OWNERVERSION ");
      update.append("AND ITEMTYPE = ").append(3);

      schemaConnection.getStatement().executeUpdate(update.toString());
    }
  }
}
