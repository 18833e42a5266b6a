/*
 * Version event for an expiry. Its description comes from the localized string resource, and the
 * static insert records a new expire event through the base class insert.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.StringResource;
import com.lansadex.content.data.VersionEvent;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbAccountUser;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.DbVersionEvent;
import com.lansadex.content.rdbms.RdbmsApi;

public class RdbiExpiredEvent extends RdbiVersionEvent {

  public RdbiExpiredEvent(RdbiVersion version, DbVersionEvent dbEvent) {
    super(version, dbEvent);
  }

  /**
   * Looks up the description without a locale; if the lookup throws, it falls back to the
   * description stored on the event row.
   */
  public String getDescription() {
    try {
      return StringResource.get("VersionEventExpireDescription");
    } catch (Exception e) {
      return dbEvent.description;
    }
  }

  /**
   * Stores the description in the current locale, so later reads through getDescription may show
   * different text than the stored row.
   */
  public static void insert(RdbmsApi db, DbDirectoryItem dbItem,
      DbAccountUser dbUser) throws DataException {
    String description = StringResource.get("VersionEventExpireDescription",
        getLocale());
    // 3 is the expired event type
    insert(db, VersionEvent.Types.EXPIRE, description, dbItem, dbUser);
  }
}
