/*
 * Records where a portlet is configured for a community: the community id, page id, portlet id and
 * the content item it shows, all kept in a DbCommPortletConfig row. The db hooks read and write
 * that row in the comm-portlet-config table by directory id. exportDocument writes the community,
 * item and portlet as UUIDs under a body element. importDocument maps those UUIDs back to local
 * ids and names the object from them, so the document refers to other objects by UUID rather than
 * by numeric id.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.data.CommunityPortletConfig;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.PortletConfig;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbCommPortletConfig;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.util.portal.CommunityId;
import com.lansadex.content.util.portal.PortletId;

/**
 * CommPortletConfig is the <code>PortletConfig</code> implementation for Communities.
 */
public class RdbiCommPortletConfig extends RdbiDirectoryObject implements CommunityPortletConfig
{
    public RdbiCommPortletConfig(OwningSite owner) throws DataException
    {
        // A new config takes a fresh id from the owner and passes hasRep false.
        this(owner, false, new DbCommPortletConfig(owner.generateUniqueIdValue()));
    }

    public RdbiCommPortletConfig(OwningSite owner, boolean hasRep, DbCommPortletConfig dbCommPortletConfig) throws DataException
    {
        super(owner, hasRep);

        this.dbCommPortletConfig = dbCommPortletConfig;
    }

    public DbDirectoryContent getDbDirectoryContent() throws DataException
    {
        return dbCommPortletConfig;
    }

    public ContentItem getItem() throws DataException
    {
        // Looks the item up by its stored directory id; the cast throws if that id names something
        // other than a content item.
        return (RdbiContentItem) getOwner().getDirectoryObject(dbCommPortletConfig.portletItemId);
    }

    public void setItem(ContentItem item) throws DataException
    {
        // Only RdbiContentItem instances are accepted, and only their directory id is stored.
        RdbiContentItem val = (RdbiContentItem) item;
        dbCommPortletConfig.portletItemId = val.getDbDirectoryId();
    }

    public void dbInsert() throws DataException
    {
        getRdbmsApi().getCommPortletConfigs().insert(dbCommPortletConfig);
    }

    public void dbSelect() throws DataException
    {
        // Replaces the whole row object with a fresh select, dropping any unsaved changes.
        dbCommPortletConfig = (DbCommPortletConfig) getRdbmsApi().getCommPortletConfigs().
                select(dbCommPortletConfig.directoryItem.directoryId);
    }

    public void dbUpdate() throws DataException
    {
        getRdbmsApi().getCommPortletConfigs().update(dbCommPortletConfig);
    }

    public void dbDelete() throws DataException
    {
        getRdbmsApi().getCommPortletConfigs().delete(dbCommPortletConfig.directoryItem.directoryId);
    }

    public CommunityId getCommunityId() throws DataException
    {
        return new CommunityId(dbCommPortletConfig.communityId);
    }

    public String getCommunityName() throws DataException
    {
        return getRdbmsApi().getPortal().selectCommunityNameById(dbCommPortletConfig.communityId);
    }

    public int getPageId() throws DataException
    {
        return dbCommPortletConfig.pageId;
    }

    public PortletConfig getPortletConfig() throws DataException
    {
        // Resolves the portlet config through the site's portlet toolbox by the stored portlet id.
        PortletId pid = new PortletId(dbCommPortletConfig.portletId);
        return getSite().getPortletToolbox().getPortletConfig(pid);
    }

    public org.dom4j.Document exportDocument() throws DataException {
        org.dom4j.Document document =  super.exportDocument(); 
        org.dom4j.Element eObject = document.getRootElement();

        org.dom4j.Element eBody = eObject.addElement("body");

        // Export the UUID of the owning community.
        addExportElement(eBody, "communityUuid", getCommunityId().getUUID());
        
        // Export the UUID of the associated item.
        ContentItem item = getItem();
        addExportElement(eBody, "itemUuid", item.getUUID());
        // Adds the item to the document's references as well as naming it by UUID.
        addExportReference(document, item, true);
        
        // Export the UUID of the associated portlet config.
        PortletConfig portletConfig = getPortletConfig();
        addExportElement(eBody, "portletUuid", portletConfig.getPortletId().getUUID());
        
        return document;
    }
    
    public void importDocument(org.dom4j.Document document) throws DataException {
        // The importer is closed in every case, but finish is reached only when every step
        // succeeds.
        Importer importer = new Importer(document);
        try {
            org.dom4j.Element eObject = document.getRootElement();
            org.dom4j.Element eBody = eObject.element("body");

            // Import the portlet UUID.
            String uuid = importStringElement(eBody, "portletUuid", "");
            // The portlet UUID is turned into the local portlet's object id through the portal
            // toolbox.
            dbCommPortletConfig.portletId = getSite().getPortalToolbox().getPortalId(uuid).objectId;
            
            // Import the item UUID.
            uuid = importStringElement(eBody, "itemUuid", "");
            // The item must already exist in this site under that UUID; its local id is stored.
            RdbiDirectoryObject item = (RdbiDirectoryObject) getSiteRep().getUniqueObject(uuid);
            dbCommPortletConfig.portletItemId = item.getId();

            // Import the community UUID.
            uuid = importStringElement(eBody, "communityUuid", "");
            dbCommPortletConfig.communityId = getSite().getPortalToolbox().getPortalId(uuid).objectId;
            
            // Set this objects name to be the Portlet ID - Community ID.
            setName(dbCommPortletConfig.portletId + "-" + dbCommPortletConfig.communityId);

            importer.finish();
        } finally {
            importer.close();
        }
    }
    
    /**
     * Package-private row that dbSelect replaces and every other member reads or writes.
     */
    DbCommPortletConfig dbCommPortletConfig = null;

    static public class DirectoryClass extends RdbiDirectoryClass {
        @Override
        public Class getInterface() {
            return CommunityPortletConfig.class;
        }

        @Override
        public RdbiDirectoryObject createObject(RdbiSiteRep siteRep) throws DataException {
            // New configs get a fresh id; getObject below instead wraps a stored row with hasRep
            // true.
            return new RdbiCommPortletConfig(siteRep);
        }

        @Override
        public RdbiDirectoryObject getObject(RdbiSiteRep siteRep, DbDirectoryContent dbDirectoryContent) throws DataException {
            return new RdbiCommPortletConfig(siteRep, true, (DbCommPortletConfig)dbDirectoryContent);
        }
    }
}
