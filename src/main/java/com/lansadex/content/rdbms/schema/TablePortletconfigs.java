/*
 * Copies portlet class ids from the PTMIGRATION table into PCSPORTLETCONFIGS, keyed by portlet id.
 * PTMIGRATION is read over a separate portal database connection. Only the pass with context type
 * 0 does anything.
 */
package com.lansadex.content.rdbms.schema;

import com.lansadex.content.rdbms.impl.PortalConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class TablePortletconfigs extends Table {

  public void assignClassId(InitializerContext context) throws Exception {
    if (context.type == 0) {
      println("    Assigning class ids...");
      PortalConnection portaldb = new PortalConnection();
      // The finally block closes the portal connection whether or not a query or update throws.
      try {
        portaldb.open();
        PreparedStatement update = schema.schemaConnection.prepareStatement(
            "UPDATE PCSPORTLETCONFIGS SET PORTLETCLASSID = ? WHERE PORTLETID = ?");

        ResultSet resultSet = portaldb.createStatement().executeQuery(
            "SELECT CLASSID, OBJECTID FROM PTMIGRATION ");
        // Rows with other class ids are read and skipped; each kept row updates every config whose
        // PORTLETID equals its OBJECTID.
        while (resultSet.next()) {
          int classId = resultSet.getInt(1);
          int objectId = resultSet.getInt(2);
          // Only portlets of class 43 or 61 get their class id assigned
          if (classId == 43 || classId == 61) {
            System.out.println("classId = " + classId);
            System.out.println("objectId = " + objectId);

            update.setInt(1, classId);
            update.setInt(2, objectId);
            update.executeUpdate();
          }
        }
        resultSet.close();
        update.close();
      }
      finally {
        portaldb.close();
      }
    }
  }

}
