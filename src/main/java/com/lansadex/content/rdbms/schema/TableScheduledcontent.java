/*
 * For schemas older than version 75, builds the schedule-to-content link table from association
 * rows, after the base class update has run.
 */
package com.lansadex.content.rdbms.schema;

import com.lansadex.content.rdbms.connection.RdbmsConnection;

class TableScheduledcontent extends Table {

  /**
   * Populates this table with the information from PCSASSOCIATIONS.
   */
  void update(RdbmsConnection schemaConnection) throws Exception {
    super.update(schemaConnection);

    if (schema.currentVersion < 75) {
      println("    Populating PCSSCHEDULEDCONTENT ...");
      StringBuffer update = new StringBuffer();
      update.append("INSERT INTO PCSSCHEDULEDCONTENT ");
      update.append("(SCHEDULEID, CONTENTID) ");
      update.append("SELECT OWNERID, ITEMID ");
      update.append("FROM PCSASSOCIATIONS, PCSDIRECTORY ");
      update.append("WHERE MEMBERID = ").append(0).append(" ");
      // Rows are kept only when MEMBERID is 0, KEYID is -1 and the owner, joined through
      // DIRECTORYID, has ITEMTYPE 4. OWNERID becomes SCHEDULEID and ITEMID becomes CONTENTID.
      update.append("AND KEYID = ").append(-1).append(" ");
      update.append("AND DIRECTORYID=OWNERID ");
      update.append("AND ITEMTYPE = ").append(4);

      schemaConnection.getStatement().executeUpdate(update.toString());
    }
  }
}
