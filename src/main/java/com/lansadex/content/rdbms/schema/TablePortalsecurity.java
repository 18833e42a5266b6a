/*
 * When upgrading from schema version 84 or 85, seeds PCSPORTALSECURITY with one row per distinct
 * CONTENTID found in PCSPORTALMAPPEDSECURITY, after the base class update has run.
 */
package com.lansadex.content.rdbms.schema;

import com.lansadex.content.rdbms.connection.RdbmsConnection;

class TablePortalsecurity extends Table {

  /**
   * Populates the PCSPORTALSECURITY table with information from the
   * PCSPORTALMAPPEDSECURITY table
   */
  void update(RdbmsConnection schemaConnection) throws Exception {
    super.update(schemaConnection);

    if (schema.currentVersion < 86 && schema.currentVersion >= 84) {
      println("    Populate PCSPORTALSECURITY...");

      StringBuffer update = new StringBuffer();
      update.append("INSERT INTO PCSPORTALSECURITY ");
      update.append("(CONTENTID, REVISION, LOADID, LOADCOUNT) ");
      // Each new row starts with REVISION, LOADID and LOADCOUNT set to 0; DISTINCT turns a content
      // id mapped several times into a single row.
      update.append("SELECT DISTINCT CONTENTID, 0, 0, 0 ");
      update.append("FROM PCSPORTALMAPPEDSECURITY ");

      schemaConnection.getStatement().executeUpdate(update.toString());
    }
  }
}
