package com.lansadex.content.rdbms.schema;

import com.lansadex.content.rdbms.connection.RdbmsConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class TableFolderinfolder extends Table {

  private static final Log log = LogFactory.getLog(TableFolderinfolder.class);

  void update(RdbmsConnection schemaConnection) throws Exception {
    super.update(schemaConnection);

    // The table is populated only when it was newly created by this update.
    if (isNew(tableDef, 0, tableDef.getVersion())) {
      println("    Populate PCSFOLDERINFOLDER...");
      populateValues(schemaConnection);
    }
  }

  /**
   * Populates the PCSFOLDERINFOLDER table with the current versions
   * of all folders.  This builds a Map of folderId -> parentId mappings
   * and generates a record for each of the higher generation parents
   * as well.
   * @param schemaConnection The connection used to read PCSDIRECTORY.
   * @throws java.sql.SQLException
   */
  private void populateValues(RdbmsConnection schemaConnection) throws SQLException {

    // Get current DIRECTORY data
    ResultSet folderResults = schemaConnection.getStatement().executeQuery(
      "SELECT DIRECTORYID, FOLDERID FROM PCSDIRECTORY WHERE ITEMTYPE = 0");

    // Prepare statement to insert FOLDERINFOLDER record
    PreparedStatement prepared = schema.schemaConnection.prepareStatement(
      "INSERT INTO PCSFOLDERINFOLDER (CHILDID, PARENTID) VALUES (?, ?)");

    // Keyed by child, so each folder keeps a single parent; a later row for the same child
    // replaces the earlier one.
    Map folders = new HashMap();     // folderId => parentId

    // Populate mappings from current DIRECTORY table
    while ( folderResults.next() ) {
      int child = folderResults.getInt(1);
      int parent = folderResults.getInt(2);
      // A folder may be recorded as its own parent; skip it so no self-referencing
      // parent chain is generated
      if ( parent > 0 && child != parent ) {
        folders.put(new Integer(child), new Integer(parent));
      }
    }
    folderResults.close();

    // Generate record for all generations
    Iterator itr = folders.entrySet().iterator();
    while ( itr.hasNext() ) {
      Map.Entry entry = (Map.Entry)itr.next();

      Integer child = (Integer)entry.getKey();

      Integer parent = (Integer)entry.getValue();

      // Walks up the ancestor chain, writing one row per ancestor. For example, with 3 under 2
      // under 1, child 3 gets rows (3,2) and (3,1). A cycle longer than one folder would loop
      // forever.
      while ( parent != null ) {
        prepared.setInt(1, child.intValue());
        prepared.setInt(2, parent.intValue());
        prepared.executeUpdate();

        parent = (Integer)folders.get(parent);
      }
    }

    prepared.close();
  }
}
