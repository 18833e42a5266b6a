/*
 * Declares lookups on portal objects: converting between PortalId and UUID strings, fetching
 * community and ACL sets, resolving names from numeric ids, the SOAP endpoint URL, and mappable
 * properties for a locale. Every method declares DataException.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.util.portal.PortalId;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This interface provides utility APIs for accessing portal objects.
 */

public interface PortalToolbox {
	
    /**
     * getPortalUUID and getPortalId convert in opposite directions; PortletSettings.importDocument
     * calls getPortalId to recover a numeric object id from an exported uuid.
     */
    public String getPortalUUID(PortalId objectId) throws DataException;

    public PortalId getPortalId(String uuid) throws DataException;
    
    public Set getCommunitiesForGadgetId(int gadgetId) throws DataException;
	
    public Set getGadgetACLByGadgetId(int portletConfigId) throws DataException; 
		
    public Set getPortalObjectACL(PortalId portalObjId) throws DataException;
    
    public String getGadgetNameByGadgetId(int gadgetId) throws DataException;

    public String getPortalSOAPEndpointURL() throws DataException;
    
    public String getCommunityNameById(int communityId) throws DataException;
   
    public boolean hasPortalOtherTypeMapIdentifier(String identifier) throws DataException;

    public List getPortalOtherTypeMapIdentifiers() throws DataException;
    
    public String getAdminFolderNameById(int adminFolderId) throws DataException;
    
    public Map getMappablePortalProperties(Locale loc) throws DataException;
}
