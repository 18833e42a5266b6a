/*
 * Builds table names from the PCS prefix. An item table is PCSITEM plus a type id, so 12 gives
 * PCSITEM12, and archivedName appends A to give PCSITEM12A. A content type supplies its directory
 * id and a content item its item meta id.
 */
package com.lansadex.content.rdbms.schema;

import com.lansadex.content.rdbms.DbContentItem;
import com.lansadex.content.rdbms.DbContentType;

public class Tables {

  public final static String namePrefix = "PCS";
  public final static String itemNamePrefix = namePrefix + "ITEM";
  public final static String archivedSuffix = "A";

  public static String itemTableName(int typeId) {
    return itemNamePrefix + typeId;
  }

  public static String itemTableName(DbContentType type) {
    return itemNamePrefix + type.directoryItem.directoryId;
  }

  public static String itemTableName(DbContentItem item) {
    return itemNamePrefix + item.directoryItem.itemMetaId;
  }
  
  public static String archivedName(String name) {
    return name + archivedSuffix;
  }
  
}
