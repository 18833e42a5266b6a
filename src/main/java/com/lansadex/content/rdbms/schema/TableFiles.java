/*
 * Fills derived columns of the active and archived file tables during schema initialization and
 * upgrade. assignUUIDs reads each FILEID from one table, chosen by the context type, and writes a
 * freshly generated UUID per row through a prepared update. updateToVersion75 runs the same copy
 * twice, with no suffix and with "A". Each pass reads which item-table columns hold file
 * properties from the properties table. It then copies each file's name, and for property type 4
 * its image width and height, into the matching file row.
 */
package com.lansadex.content.rdbms.schema;

import com.lansadex.content.ContentSystem;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

class TableFiles extends Table {

  /**
   * Assigns randomly generated UUIDs to file objects.
   *
   * @param context The InitializerContext that provides access to the context of the
   * current initialization.
   */
  public void assignUUIDs(InitializerContext context) throws Exception {
    // Context type 0 selects the active table; any other value selects the archived one.
    String table = context.type == 0 ? "PCSFILES" : "PCSFILESA";

    PreparedStatement prepared = schema.schemaConnection.prepareStatement(
      new StringBuffer().append("UPDATE ").append(table).append(" SET UUID = ? WHERE FILEID = ?").toString());

    ResultSet resultSet = context.statement.executeQuery(
      new StringBuffer().append("SELECT FILEID FROM ").append(table).toString());

    // Each row gets its own UUID, so a table of 10 files takes 10 separate updates, and an empty
    // table updates nothing.
    while (resultSet.next()) {
      prepared.setString(1, ContentSystem.generateUUID());
      prepared.setInt(2, resultSet.getInt(1));
      prepared.executeUpdate();
    }

    resultSet.close();
    prepared.close();
  }

  /**
   * Updates the content of the PCSFILES and PCSFILESA tables with the file names and
   * image sizes stored in the item tables.
   *
   * @param statement A Statement object for executing RDBMS queries.
   */
  public void updateToVersion75(Statement statement) throws Exception {
    println("    Updating PCSFILE...");
    updateFileAtribute75(statement, "");
    println("    Updating PCSFILEA...");
    updateFileAtribute75(statement, "A");
  }

  private void updateFileAtribute75(Statement statement, String suffix) throws SQLException {
    StringBuffer update = new StringBuffer();
    update.append("UPDATE PCSFILES").append(suffix).append(" ");
    update.append("SET FILETYPE = 0, ");
    update.append("FILENAME = ?, ");
    update.append("IMAGEWIDTH = ?, ");
    update.append("IMAGEHEIGHT = ? ");
    update.append("WHERE FILEID = ?");

    PreparedStatement prepared = schema.schemaConnection.prepareStatement(update.toString());

    // Holds one properties row: the item type whose table is read, the column name prefix, and the
    // property type.
    class Column {
      int typeId;
      String columnName;
      int propertyType;
    }

    // All matching properties are collected and their result set closed before any item table is
    // queried, because the same Statement runs those queries and executing a new query on a JDBC
    // Statement closes its open result set.
    Collection columns = new ArrayList();

    ResultSet resultSet = statement.executeQuery(new StringBuffer().append(
        "SELECT DISTINCT TYPEID, COLUMNNAME, PROPERTYTYPE FROM PCSPROPERTIES").append(suffix)
      .append(" ").append("WHERE PROPERTYTYPE IN (")
      .append(5).append(", ")
      .append(4).append(")").toString());

    while (resultSet.next()) {
      Column column = new Column();
      column.typeId = resultSet.getInt(1);
      column.columnName = resultSet.getString(2);
      column.propertyType = resultSet.getInt(3);
      columns.add(column);
    }

    resultSet.close();
    resultSet = null;

    Iterator i = columns.iterator();
    while (i.hasNext()) {
      StringBuffer query = new StringBuffer();
      Column column = (Column)i.next();

      // Column names are built from the property's prefix. For a prefix X the query reads XFILEID
      // and XFILENAME, plus XHSIZE and XVSIZE for type 4, from PCSITEM<typeId> followed by the
      // suffix.
      query.append(new StringBuffer().append("SELECT ").append(column.columnName).toString())
        .append("FILEID");
      query.append(", ").append(column.columnName).append("FILENAME");
      // Property type 4 also carries image sizes
      if (column.propertyType == 4) {
        query.append(", ").append(column.columnName).append("HSIZE");
        query.append(", ").append(column.columnName).append("VSIZE");
      }
      query.append(" FROM PCSITEM").append(column.typeId).append(suffix);

      resultSet = statement.executeQuery(query.toString());

      while (resultSet.next()) {
        int fileId = resultSet.getInt(1);
        String fileName = resultSet.getString(2);

        // Properties other than type 4 store -1 for both image dimensions.
        int imageHeight = -1;
        int imageWidth = -1;

        if (column.propertyType == 4) {
          // HSIZE is written as the width and VSIZE as the height.
          imageWidth = resultSet.getInt(3);
          imageHeight = resultSet.getInt(4);
        }

        prepared.setString(1, fileName);
        prepared.setInt(2, imageWidth);
        prepared.setInt(3, imageHeight);
        prepared.setInt(4, fileId);
        // One update per item row. A FILEID with no file row updates nothing, and a file
        // referenced from several columns keeps the values of the last row read.
        prepared.executeUpdate();
      }

      resultSet.close();
    }

    prepared.close();
  }
}
