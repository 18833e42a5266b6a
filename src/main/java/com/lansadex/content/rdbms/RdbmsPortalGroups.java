/*
 * Declares portal group queries that extend RdbmsPortal: a user's group ids or groups, the group
 * ids inherited from a parent PortalId, and the groups that hold a named activity right.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.util.portal.PortalId;

import java.util.Set;

/**
 * Database capabilities for Portal Group objects.
 */
public interface RdbmsPortalGroups
  extends RdbmsPortal
  {

  public Set selectGroupIds(PortalId userId)
    throws DataException;

  public Set selectGroups(PortalId userId)
    throws DataException;

  public Set selectInheritedGroupIds(PortalId parent)
    throws DataException;

  public Set selectGroupsByActivityRight(String activityRight)
    throws DataException;
  }
