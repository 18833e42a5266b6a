/*
 * Read-only view of a portal access-list row. It exposes the class id, object id and access level
 * taken directly from the wrapped DbPortalAccessListEntry.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.data.PortalAccessListEntry;
import com.lansadex.content.rdbms.DbPortalAccessListEntry;

public class RdbiPortalAccessListEntry implements PortalAccessListEntry {

  public RdbiPortalAccessListEntry(
      DbPortalAccessListEntry dbPortalAccessListEntry) {
    this.dbPortalAccessListEntry = dbPortalAccessListEntry;
  }

  public int getClassId() {
    return dbPortalAccessListEntry.classId;
  }

  /**
   * The object id comes from the row's id field.
   */
  public int getObjectId() {
    return dbPortalAccessListEntry.id;
  }

  public int getAccessLevel() {
    return dbPortalAccessListEntry.accessLevel;
  }
  
  private final DbPortalAccessListEntry dbPortalAccessListEntry;
}
