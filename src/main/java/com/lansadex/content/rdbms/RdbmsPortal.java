/*
 * Declares portal database reads over int ids, PortalId objects and UUID strings. They cover
 * portlet id checks, gadget and community names and ACLs, portal object ACLs and properties, admin
 * folder names and server config values. Every method may throw DataException.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.util.portal.PortalId;

import java.util.Set;

/**
 * Database capabilities for Portal objects.
 */
public interface RdbmsPortal
  extends RdbmsType
  {

  public Object select(int id)
    throws DataException;

  /**
   * The set form of isValidPortletId, taking a set of candidate portlet ids instead of one id.
   */
  public Set selectValidPortletIds(Set portletIds)
    throws DataException;

  public boolean isValidPortletId(int portletId)
    throws DataException;
    
  /**
   * selectPortalId and selectPortalUUID map in opposite directions between a UUID string and a
   * PortalId.
   */
  public PortalId selectPortalId(String uuid)
    throws DataException;

  public String selectPortalUUID(PortalId portalObject)
    throws DataException;

  public Set selectCommunitiesForGadgetId(int gadgetId)
    throws DataException;
    
  public Set selectGadgetACLByGadgetId(int gadgetId)
    throws DataException;

  public Set selectPortalObjectACL(PortalId portalObject)
    throws DataException;

  public String selectGadgetNameById(int gadgetId)
    throws DataException;

  public String selectCommunityNameById(int communityId)
    throws DataException;

  /**
   * Takes a flag for active entries, a domain name and a set of property names, and returns a Set.
   */
  public Set selectPortalProperties(boolean activeOnly,String domainName,Set names)
    throws DataException;


  public String selectPortalObjectProperties(int objectId,int PortalObjectTypeId)
    throws DataException;

  public String selectAdminFolderNameById(int folderId)
    throws DataException;

  public String selectPortalServerConfigValueById(int id)
    throws DataException;

  }
