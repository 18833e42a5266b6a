/*
 * Sets TYPEID on existing templates from association rows. Each association with MEMBERID 0 whose
 * owner is a directory entry of ITEMTYPE 1 is read. Its ITEMID is written as the TYPEID of the
 * template whose TEMPLATEID equals the OWNERID.
 */
package com.lansadex.content.rdbms.schema;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

class TableTemplates extends Table {

  /**
   * Assigns typeIds for existing templates.
   * @param context The InitializerContext that provides access to the context of the
   * current initialization.
   */
  public void assignTypeId(InitializerContext context) throws Exception {
    StringBuffer prepareUpdate = new StringBuffer();
    prepareUpdate.append("UPDATE PCSTEMPLATES ");
    prepareUpdate.append("SET TYPEID = ? ");
    prepareUpdate.append("WHERE TEMPLATEID = ? ");
    // The update is prepared on the schema connection while the query runs on the context's
    // statement, so reading and writing use separate statements.
    PreparedStatement prepared = schema.schemaConnection.prepareStatement(prepareUpdate.toString());

    StringBuffer query = new StringBuffer();
    query.append("SELECT ITEMID, OWNERID ");
    query.append("FROM PCSASSOCIATIONS, PCSDIRECTORY ");
    query.append("WHERE MEMBERID = ").append(0).append(" ");
    query.append("AND DIRECTORYID = OWNERID ");
    query.append("AND ITEMTYPE = ").append(1);

    ResultSet resultSet = context.statement.executeQuery(query.toString());

    // One update per association row. If an owner has several such associations, the template
    // keeps the ITEMID of the last row read, and a row with no matching template updates nothing.
    while (resultSet.next()) {
      int typeId = resultSet.getInt(1);
      int templateId = resultSet.getInt(2);

      prepared.setInt(1, typeId);
      prepared.setInt(2, templateId);
      prepared.executeUpdate();
    }

    resultSet.close();
    prepared.close();
  }
}
