/*
 * Read-only view of a portal property row. It exposes the object id, type, property name and
 * language of the wrapped DbPortalPropertyEntry.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.data.PortalPropertyEntry;
import com.lansadex.content.rdbms.DbPortalPropertyEntry;

import java.util.Locale;

public class RdbiPortalPropertyEntry implements PortalPropertyEntry {

  public RdbiPortalPropertyEntry(DbPortalPropertyEntry dbPortalPropertyEntry) {
    this.dbPortalPropertyEntry = dbPortalPropertyEntry;
  }

  public int getObjectId() {
    return dbPortalPropertyEntry.id;
  }

  public int getType() {
    return dbPortalPropertyEntry.type;
  }

  public String getPropertyName() {
    return dbPortalPropertyEntry.name;
  }
  
  /**
   * Builds a Locale from the stored language code on every call. A null code gives a null locale
   * rather than a default.
   */
  public Locale getLocale() {
    return dbPortalPropertyEntry.lang != null ? new Locale(dbPortalPropertyEntry.lang) : null;
  }

  private final DbPortalPropertyEntry dbPortalPropertyEntry;

}
