package com.lansadex.content.rdbms.schema;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class TableItems extends Table {

  void create(Statement statement) throws Exception {}

  /**
   * Type ids are read from PCSDIRECTORY and its archived counterpart separately, because each set
   * decides which active or archived item tables are dropped.
   */
  void delete(Statement statement) throws Exception {
    // Drop all PCSITEM<typeid> and PCSITEM<typeid>A tables
    Iterator i = getTypeIds(statement).iterator();

    while (i.hasNext()) {
      Integer typeId = (Integer)i.next();
      String tableName = Tables.itemTableName(typeId.intValue());
      schema.deleteTable(statement, tableName);
    }

    i = getArchivedTypeIds(statement).iterator();

    while (i.hasNext()) {
      Integer typeId = (Integer)i.next();
      String tableName = Tables.archivedName(Tables.itemTableName(typeId.intValue()));
      schema.deleteTable(statement, tableName);
    }
  }

  void update(Statement statement) throws Exception {
    // Drop all PCSITEM<typeid> and PCSITEM<typeid>A tables if the current version
    // is an old version and we are re-creating the schema for the newest version
    if (schema.currentVersion < 75 && schema.latestVersion >= 75) {
      delete(statement);
    }
  }

  protected Set getTypeIds(Statement statement) throws Exception {
    return getTypeIds(statement, "PCSDIRECTORY");
  }

  protected Set getArchivedTypeIds(Statement statement) throws Exception {
    return getTypeIds(statement, Tables.archivedName("PCSDIRECTORY"));
  }

  /**
   * Returns an empty set when the vendor reports error code 2 for this query. Any other SQL
   * failure is rethrown, and the result set is always closed.
   */
  protected Set getTypeIds(Statement statement, String tableName) throws Exception {
    Set ids = new HashSet();
    ResultSet resultSet = null;

    try {
      resultSet = statement.executeQuery(new StringBuffer().append(
        "SELECT DIRECTORYID FROM ").append(tableName).append(" ").append(
        "WHERE ITEMTYPE=").append(2).toString());

      while (resultSet.next()) {
        ids.add(new Integer(resultSet.getInt(1)));
      }
    } catch (SQLException e) {
      // Ignore only the vendor error mapped to code 2; rethrow anything else
      if (vendor.getErrorCode(5, e) != 2) {
        throw e;
      }
    } finally {
      if (resultSet != null) {
        resultSet.close();
      }
    }
    return ids;
  }
}
