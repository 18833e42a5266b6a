package com.lansadex.content.data.impl;

import com.lansadex.content.data.CommunityPortletConfig;
import com.lansadex.content.data.PortletConfig;
import com.lansadex.content.data.PortletToolbox;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.error.DataCommPortletNotFoundException;
import com.lansadex.content.data.error.DataDatabaseException;
import com.lansadex.content.data.error.DataDuplicateCommunityConfigException;
import com.lansadex.content.data.error.DataDuplicatePortletException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataPortletNotFoundException;
import com.lansadex.content.rdbms.DbCommPortletConfig;
import com.lansadex.content.rdbms.DbPortletConfig;
import com.lansadex.content.rdbms.RdbmsApi;
import com.lansadex.content.util.portal.CommunityId;
import com.lansadex.content.util.portal.PortletId;

import java.net.URL;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A portal portlet has at most one portlet config, and one community config for each community
 * and page (position) it is customized for.
 */
class PortletToolboxRep extends AbstractToolboxRep implements PortletToolbox {

    public PortletToolboxRep(RdbiSiteRep site) {
        super(site);
    }

    protected void doClassInitialization() {}

    protected void doClassUpgrade() {}

    protected void doInstanceInitialization() {}

    /**
     * Returns a new config, open for editing and named by the portlet id. A config left without
     * its item, or deleted, is replaced; any other config of the portlet is a duplicate.
     */
    public PortletConfig createPortletConfig(PortletId portletId) throws DataException {
        try {
            // Throws DataPortletNotFoundException when the portlet has no config; the catch below
            // lets creation go on.
            PortletConfig existing = getPortletConfig(portletId);
            if (!existing.isDeleted() && existing.getItem() != null) {
                throw new DataDuplicatePortletException(portletId);
            }
            // The stale config's row is deleted before its replacement gets a new id.
            site.getRdbmsApi().getPortletConfigs().delete(((RdbiPortletConfig) existing).getDbDirectoryId());
        }
        catch (DataPortletNotFoundException e) {
            // the portlet has no config yet
        }

        // The new config takes a fresh id from the site.
        DbPortletConfig dbConfig = new DbPortletConfig(site.generateUniqueIdValue());
        dbConfig.portletId = portletId.objectId;
        dbConfig.portletClassId = portletId.classId;
        RdbiPortletConfig config = new RdbiPortletConfig(site, false, dbConfig);
        config.edit();
        // Named by the portlet object id alone, e.g. portlet 42 gives "42".
        config.setName(Integer.toString(portletId.objectId));
        // All portlet configs are kept in the system portlet config folder.
        config.setContainer(new RdbiFolder(config.getOwner(), RdbmsApi.SystemIds.PORTLETCONFIGS_FOLDER));
        return config;
    }

    /**
     * Returns a new config, open for editing; the caller sets its item.
     */
    public CommunityPortletConfig createCommunityPortletConfig(PortletId portletId, CommunityId communityId, int position) throws DataException {
        try {
            // Finding a config means the portlet is already customized for this community and
            // page.
            getCommunityPortletConfig(portletId, communityId, position);
            throw new DataDuplicateCommunityConfigException(communityId);
        }
        catch (DataCommPortletNotFoundException e) {
            // the portlet is not yet customized for this community and page
        }

        DbCommPortletConfig dbConfig = new DbCommPortletConfig(site.generateUniqueIdValue());
        dbConfig.portletId = portletId.objectId;
        dbConfig.communityId = communityId.objectId;
        dbConfig.pageId = position;
        RdbiCommPortletConfig config = new RdbiCommPortletConfig(site, false, dbConfig);
        config.edit();
        // Name made of portlet, community and page, e.g. 42, 7 and 3 give "42-7-3".
        config.setName(portletId.objectId + "-" + communityId.objectId + "-" + position);
        config.setContainer(new RdbiFolder(config.getOwner(), RdbmsApi.SystemIds.PORTLETCONFIGS_FOLDER));
        return config;
    }

    public PortletConfig getPortletConfig(PortletId portletId) throws DataException {
        DbPortletConfig dbConfig;
        try {
            dbConfig = site.getRdbmsApi().getPortletConfigs().selectPortletConfigByPortletId(portletId.objectId);
        }
        catch (DataDatabaseException e) {
            // the select reads its first row unchecked, so a portlet without config ends here
            if (e.getCause() instanceof NoSuchElementException) {
                throw new DataPortletNotFoundException(portletId);
            }
            throw e;
        }
        // true marks a config read from the database, unlike the new ones created above.
        return new RdbiPortletConfig(site, true, dbConfig);
    }

    public CommunityPortletConfig getCommunityPortletConfig(PortletId portletId, CommunityId communityId, int position) throws DataException {
        // Scans every community config of the portlet; the first one matching community and page
        // wins.
        Iterator configs = site.getRdbmsApi().getCommPortletConfigs().selectByPortletId(portletId.objectId).iterator();
        while (configs.hasNext()) {
            DbCommPortletConfig dbConfig = (DbCommPortletConfig) configs.next();
            // Only the object id of each id is compared; the portlet's class id is not checked.
            if (dbConfig.communityId == communityId.objectId && dbConfig.pageId == position) {
                return new RdbiCommPortletConfig(site, true, dbConfig);
            }
        }
        throw new DataCommPortletNotFoundException(portletId, communityId);
    }

    /**
     * Returns the last published URL of the item the portlet shows in that community and page:
     * the community config's item, else the portlet config's item.
     */
    public URL getURL(PortletId portletId, CommunityId communityId, int position) throws DataException {
        Publishable item;
        try {
            // A community config whose item is null falls back the same way as a missing config.
            item = getCommunityPortletConfig(portletId, communityId, position).getItem();
        }
        catch (DataCommPortletNotFoundException e) {
            // getPortletConfig throws DataPortletNotFoundException itself when the portlet has no
            // config either.
            item = getPortletConfig(portletId).getItem();
        }
        if (item == null) {
            // A second lookup of the portlet config can happen when the first one also gave a null
            // item.
            item = getPortletConfig(portletId).getItem();
        }
        if (item == null) {
            // With no item from either config, the portlet counts as not found.
            throw new DataPortletNotFoundException(portletId);
        }
        return item.getLastPublishedUrl();
    }
}
