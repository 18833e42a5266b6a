/*
 * Declares portal user checks that extend RdbmsPortal: whether a user is an admin, which user ids
 * belong to a group, and whether a user has a named activity right.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataException;

import java.util.Set;

/**
 * Database capabilities for Portal User objects.
 */
public interface RdbmsPortalUsers
  extends RdbmsPortal
  {
  public boolean isAdminPortalUser(int id)
    throws DataException;
  
  public Set getPortalUserIdsByGroup(int id)
    throws DataException;

  public boolean hasActivityRight(String activityId, int userId)
    throws DataException;
  
  
  }
