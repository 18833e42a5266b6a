/*
 * Read-only record of a checked-in version, giving who checked it in, when and with what comment,
 * plus restore, optionally to another folder and name.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

import java.util.Date;

public interface ArchivedVersion extends Version {
  // State getters
  AccountUser getCheckinUser() throws DataException;
  Date getCheckinDate() throws DataException;
  String getCheckinComments() throws DataException;

  // Active object creation operations
  void restore() throws DataException;
  void restore(Folder targetLocation, String targetName) throws DataException;
}
