/*
 * Reads portal data from the site's relational store and returns it through the PortalToolbox
 * interface. Most methods pass one query to the portal API reached through
 * site.getRdbmsApi().getPortal() and return its result unchanged. The ACL and property methods
 * wrap each database row in an Rdbi wrapper type. The mappable property type filter is a static
 * set, built on first use and shared by all instances. The two identifier methods read the same
 * property bag and take identifiers from one of its sections, turning any failure into a
 * DataException.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.data.PortalToolbox;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.rdbms.DbPortalAccessListEntry;
import com.lansadex.content.rdbms.DbPortalPropertyEntry;
import com.lansadex.content.util.portal.PortalId;
import com.lansadex.content.util.portal.PortalObjectPropertiesPBagHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PortalToolboxRep implements PortalToolbox {
	
	/**
	 * Set once by the constructor; every query in this class goes through it.
	 */
	private final RdbiSiteRep site;
	
	public PortalToolboxRep(RdbiSiteRep site) {
		this.site = site;
		TRACE("PortalToolboxRep");
	}

	public PortalId getPortalId(String portalObjectUUIDString) throws DataException {
		return site.getRdbmsApi().getPortal().selectPortalId(portalObjectUUIDString);
	}
	
	public String getPortalUUID(PortalId portalId) throws DataException {
		return site.getRdbmsApi().getPortal().selectPortalUUID(portalId);		
	}	
	
	public Set getCommunitiesForGadgetId(int gadgetId) throws DataException {
		return site.getRdbmsApi().getPortal().selectCommunitiesForGadgetId(gadgetId);
	}	
	
	/**
	 * Each DbPortalAccessListEntry from the query is wrapped in an RdbiPortalAccessListEntry and
	 * added to a new set, so an empty query result gives an empty set.
	 */
	public Set getGadgetACLByGadgetId(int gadgetId) throws DataException {
		
		Set portalAccessListEntries = new HashSet();

		Set dbAccessListEntries =
			site.getRdbmsApi().getPortal().selectGadgetACLByGadgetId(
				gadgetId);
	
		Iterator iterDbAccessListEntries = dbAccessListEntries.iterator();
		while (iterDbAccessListEntries.hasNext()) {
			portalAccessListEntries.add(
				new RdbiPortalAccessListEntry(
					(DbPortalAccessListEntry) iterDbAccessListEntries.next()));
		}
		
		return portalAccessListEntries;
	}
	
	public Set getPortalObjectACL(PortalId portalId) throws DataException{
		//Return an empty Set instead of a null if no ACL entries are found...
		Set dbACL = site.getRdbmsApi().getPortal().selectPortalObjectACL(portalId);
		// The set is sized to the query result, since each row maps to exactly one wrapper.
		Set acl = new HashSet(dbACL.size());
		for(Iterator iter = dbACL.iterator();iter.hasNext();){
			acl.add(new RdbiPortalAccessListEntry((DbPortalAccessListEntry)iter.next()));
		}
		return acl;
	}

	public String getGadgetNameByGadgetId(int gadgetId) throws DataException {
		return site.getRdbmsApi().getPortal().selectGadgetNameById(gadgetId);
		
	}
	public String getCommunityNameById(int communityId) throws DataException{
		return site.getRdbmsApi().getPortal().selectCommunityNameById(communityId);		
	}

	
	public String getAdminFolderNameById(int folderId) throws DataException{
		return site.getRdbmsApi().getPortal().selectAdminFolderNameById(folderId);		
	}
	
	public String getPortalSOAPEndpointURL() throws DataException {
		//The endpoint URL is read from portal server config id 63
		String url = site.getRdbmsApi().getPortal().selectPortalServerConfigValueById(63);
		// A missing config value becomes a DataNotFoundException, so callers get either a non-null
		// URL or an exception.
		if (url == null) {
			throw new DataNotFoundException("The SOAP API Endpoint URL is null");
		}			
		return url;
	}	
	
	public Map getMappablePortalProperties(Locale locale) throws DataException {
		
		// This must run before the query below, which passes the static type set as its filter.
		initMappablePortalPropertyTypes();
		
		// Only the language code is passed, so Locale.CANADA_FRENCH sends "fr"; a null locale
		// sends null.
		String locale_i18n_string = (locale != null) ? locale.getLanguage() : null ;
		
        Set dbProperties = site.getRdbmsApi().getPortal().selectPortalProperties(
        		false,
                locale_i18n_string, 
        		mappablePortalPropertyTypes);
        
        Map properties = new HashMap(dbProperties.size());
        
        Iterator entries = dbProperties.iterator();
        while( entries.hasNext() ) {
            DbPortalPropertyEntry entry = (DbPortalPropertyEntry) entries.next();
            // Entries are keyed by their numeric id as an Integer; if two entries share an id, the
            // later one replaces the earlier.
            properties.put(new Integer(entry.id), new RdbiPortalPropertyEntry(entry));
        }
        
    	return properties;
	
	}
	
	public List getPortalOtherTypeMapIdentifiers() throws DataException{
		try {
			String ptPropertyBag = site.getRdbmsApi().getPortal().selectPortalObjectProperties(1, 0);
			// The identifiers are copied into a new ArrayList, so the caller gets a list it can
			// change.
			List idList = new ArrayList(PortalObjectPropertiesPBagHelper.getIdentifiersBySectionId(ptPropertyBag, 1005));
			return idList;
		} catch (Throwable t) {
			 DataException de =new DataException("ContentTypePortalDocumentIdLookUpError", null);
			 de.setCause(t);
			 throw de;
		}
	}

	public boolean hasPortalOtherTypeMapIdentifier(String pri) throws DataException{
		
		// A null or blank identifier counts as present without reading the property bag; for
		// example, "  " returns true.
		if (pri == null || pri.trim().length() == 0)
		{
			return true;
		} else {
			try {
				String ptPropertyBag = site.getRdbmsApi().getPortal().selectPortalObjectProperties(1, 0);
				return PortalObjectPropertiesPBagHelper.getIdentifiersBySectionId(ptPropertyBag, 1005).contains(pri);
				
			} catch (Throwable t) {
				 DataException de =new DataException("ContentTypePortalDocumentIdLookUpError", null);
				 de.setCause(t);
				 throw de;
			}
		}
	}
	
	
	
	/**
	 * The three lifecycle hooks below are empty and do no setup or upgrade.
	 */
	protected void doClassInitialization() {
	}
	
	protected void doClassUpgrade() {
	}
	
	protected void doInstanceInitialization() {
	}
	
    private static final Log LOG = LogFactory.getLog(RdbiWorkflowItemRemote.class);

	/**
	 * Writes only when debug logging is on, with a "PortalToolbox:" prefix on the message.
	 */
	public static void TRACE(String text) {
        if( LOG.isDebugEnabled() ) {
            LOG.debug("PortalToolbox:"+text);
        }
	}

    private static Set mappablePortalPropertyTypes = null;
    
    private static void initMappablePortalPropertyTypes() {
        
        // The set is filled only on the first call; later calls reuse the same static set.
        if(mappablePortalPropertyTypes == null) {
            
        	// Portal property type ids that can be mapped
        	mappablePortalPropertyTypes = new HashSet(4);
            mappablePortalPropertyTypes.add(new Integer(3));
            mappablePortalPropertyTypes.add(new Integer(5));
            mappablePortalPropertyTypes.add(new Integer(7));
            mappablePortalPropertyTypes.add(new Integer(8));
            
        }
        
    }
	
	
	/**
	 * Despite its name, this does not log: every call throws a RuntimeException with the message
	 * prefixed by "Portal Toolbox INTERNAL ERROR: ".
	 */
	public static void logError(String error) {
		throw new RuntimeException("Portal Toolbox INTERNAL ERROR: "+error );
	}
	
		
}
