package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataException;

import java.util.Map;

/**
 * Denotes the interface used to access security objects (ACLs) in the data 
 * layer tier.
 */
public interface RdbmsSecurities
  extends RdbmsContent
  {
  /**
   * Maps accounts to their permissions for the given security id.
   */
  public Map getACL(int securityId)
    throws DataException;

  public void setACL(int securityId, Map accountToPermissionsMap)
    throws DataException;

  public Map getPortalSecurityMap(int securityId)
    throws DataException;

  /**
   * A separate map from the ACL, keyed by workspace policy, stored under the same security id.
   */
  public void setPortalSecurityMap(int securityId, Map workspacePolicyMap)
    throws DataException;
  }
