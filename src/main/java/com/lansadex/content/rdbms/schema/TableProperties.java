package com.lansadex.content.rdbms.schema;

import com.lansadex.content.ContentSystem;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

class TableProperties extends Table {

  /**
   *  <li>Assigns UUIDs to archived properties which already have a UUID
   *  assignment in the PCSPROPERTIES table.</li>
   *  <li>Assigns a new random UUID to all archived properties that do not have a
   *  UUID assignment in the PCSPROPERTIES table.</li>
   */
  public void updateToVersion69(Statement statement) throws Exception {
    // Step 1: Grab the UUID from the active PCSPROPERTIES for any archived PCSPROPERTIESA
    // rows that have a corresponding active row.

    println("    Assigning archived UUIDs to their active values...");

    // This correlated subquery matches an archived row to the active row with the same property
    // id. It serves both as the value source and as the existence test.
    String uuid =
      "SELECT PCSPROPERTIES.UUID FROM PCSPROPERTIES WHERE " +
      "PCSPROPERTIES.PROPERTYID = PCSPROPERTIESA.PROPERTYID";

    // Step 1 must come before step 2, because step 2 picks the rows that have no active
    // counterpart.
    statement.executeUpdate(new StringBuffer().append(
      "UPDATE PCSPROPERTIESA SET UUID = (").append(uuid).append(") ").append(
      "WHERE EXISTS (").append(uuid).append(")").toString());

    // Step 2: Assign random UUIDs to archived PCSPROPERTIESA rows that don't have a
    // corresponding active row.

    PreparedStatement update = schema.schemaConnection.prepareStatement(
      "UPDATE PCSPROPERTIESA SET UUID = ? WHERE PROPERTYID = ?");

    ResultSet rs = statement.executeQuery(new StringBuffer().append(
      "SELECT DISTINCT PROPERTYID FROM PCSPROPERTIESA ").append(
      "WHERE NOT EXISTS (").append(uuid).append(")").toString());

    // DISTINCT gives one UUID per property id, and the update then applies it to every archived
    // version of that property.
    while (rs.next()) {
      update.setString(1, ContentSystem.generateUUID());
      update.setInt(2, rs.getInt(1));
      update.execute();
    }

    rs.close();
    update.close();
  }

  /**
   * Assigns a random UUID to each property.
   *
   * @param context The InitializerContext that provides access to the context of the
   * current initialization.
   */
  public void assignUUIDs(InitializerContext context) throws Exception {
    // Type 0 means the active table; every other type means the archived one. Both paths overwrite
    // existing UUIDs with new random ones.
    if (context.type == 0) {
      assignActiveUUIDs(context.statement);
    } else {
      assignArchivedUUIDs(context.statement);
    }
  }

  private void assignActiveUUIDs(Statement statement) throws Exception {
    // Active rows are keyed by type id and property position.
    PreparedStatement prepared = schema.schemaConnection.prepareStatement(
      "UPDATE PCSPROPERTIES SET UUID = ? WHERE TYPEID = ? AND PROPERTYPOSITION = ?");

    ResultSet resultSet = statement.executeQuery(
      "SELECT TYPEID, PROPERTYPOSITION FROM PCSPROPERTIES");

    while (resultSet.next()) {
      prepared.setString(1, ContentSystem.generateUUID());
      prepared.setInt(2, resultSet.getInt(1));
      prepared.setInt(3, resultSet.getInt(2));
      prepared.executeUpdate();
    }

    resultSet.close();
    prepared.close();
  }

  private void assignArchivedUUIDs(Statement statement) throws Exception {
    // Archived rows also need the type version, so each archived property version gets its own
    // UUID.
    PreparedStatement prepared = schema.schemaConnection.prepareStatement(
      "UPDATE PCSPROPERTIESA SET UUID = ? WHERE TYPEID = ? AND TYPEVERSION = ? AND " +
      "PROPERTYPOSITION = ?");

    ResultSet resultSet = statement.executeQuery(
      "SELECT TYPEID, TYPEVERSION, PROPERTYPOSITION FROM PCSPROPERTIESA");

    while (resultSet.next()) {
      prepared.setString(1, ContentSystem.generateUUID());
      prepared.setInt(2, resultSet.getInt(1));
      prepared.setInt(3, resultSet.getInt(2));
      prepared.setInt(4, resultSet.getInt(3));
      prepared.executeUpdate();
    }

    resultSet.close();
    prepared.close();
  }

  /**
   * Initializes PROPERTYVERSION in PCSPROPERTIESA to TYPEVERSION. Nothing is done
   * for the active table.
   *
   * @param context The InitializerContext that provides access to the context of the
   * current initialization.
   */
  public void assignPropertyVersions(InitializerContext context) throws Exception {
    if ( context.type == 0 ) {
      return;
    }
    context.statement.executeUpdate("UPDATE PCSPROPERTIESA SET PROPERTYVERSION = TYPEVERSION");
  }
}
