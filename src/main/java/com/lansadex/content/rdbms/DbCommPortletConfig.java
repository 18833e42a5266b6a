/*
 * Directory content holding a portlet configuration for a community: community, portlet and
 * portlet item ids plus an optional page id, placed by each constructor in the portlet configs
 * system folder. Copying to and from a CommPortletConfigDAO lets the base class copy its fields
 * first and then moves the four ids. validate() checks the three required ids before the base
 * checks, while validate(other) runs the base comparison first; pageId takes part in neither.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.rdbms.dao.CommPortletConfigDAO;

public class DbCommPortletConfig extends DbDirectoryContent {
    // base class
    // -------------------------------------------------------------------------
    public DbCommPortletConfig() {
        this(-1);
    }

    public DbCommPortletConfig(final int directoryId) {
        super(directoryId, DbDirectoryItem.Types.COMMPORTLET_CONFIG);
        // Set after the base constructor runs, so this folder wins over any the base gave the new
        // item.
        directoryItem.folderId = RdbmsApi.SystemIds.PORTLETCONFIGS_FOLDER;
    }

    public DbCommPortletConfig(final DbDirectoryItem directoryItem) {
        super(directoryItem);
        // Writes through the parameter, so the caller's DbDirectoryItem is changed: any folder it
        // had is replaced by the portlet configs folder.
        directoryItem.folderId = RdbmsApi.SystemIds.PORTLETCONFIGS_FOLDER;
    }

    // DbObject required implementation
    // -------------------------------------------------------------------------
    public void assignToDAO(final Object dao, final DAOContext context) throws Exception {
        super.assignToDAO(dao, context); // base calss will assign itself

        // now assign our Atributes
        final CommPortletConfigDAO commPortletConfigDAO = (CommPortletConfigDAO)dao;

        commPortletConfigDAO.setCommunityId(communityId);
        commPortletConfigDAO.setPortletId(portletId);
        commPortletConfigDAO.setPortletItemId(portletItemId);
        commPortletConfigDAO.setPageId(pageId);
    }

    public void assignFromDAO(final Object dao, final DAOContext context) throws Exception {
        super.assignFromDAO(dao, context); // base calss will assign itself

        // now assign our attributes
        final CommPortletConfigDAO commPortletConfigDAO = (CommPortletConfigDAO)dao;
                
        communityId = commPortletConfigDAO.getCommunityId();
        portletId = commPortletConfigDAO.getPortletId();
        portletItemId = commPortletConfigDAO.getPortletItemId();
        pageId = commPortletConfigDAO.getPageId();
    }

    /**
     * Own checks come first and only then super.validate(), so a bad id is reported before any
     * base problem; with the -1 defaults, a freshly constructed config fails until portletItemId,
     * portletId and communityId are all set.
     */
    public void validate() throws IllegalArgumentException {
        if (!DbObject.VALIDATE) {
            return;
        }

        // portletItemId should be valid
        if (!validId(portletItemId)) {
            throw new IllegalArgumentException("Invalid portletItemId: this=" + this);
        }

        // portletId should be valid
        if (!validId(portletId)) {
            throw new IllegalArgumentException("Invalid portletId: this=" + this);
        }

        // communityId should be valid
        if (!validId(communityId)) {
            throw new IllegalArgumentException("Invalid communityId: this=" + this);
        }

        super.validate(); // base version validates itself
    }

    public void validate(final DbObject other) throws IllegalArgumentException {
        super.validate(other); // base version validates itself

        final DbCommPortletConfig expected = (DbCommPortletConfig)other;

        // portletItemId
        if (portletItemId != expected.portletItemId) {
            throw new IllegalArgumentException("portletItemId != expected.portletItemId: this=" + this + ", expected=" + expected);
        }

        // portletId
        if (portletId != expected.portletId) {
            throw new IllegalArgumentException("portletId != expected.portletId: this=" + this + ", expected=" + expected);
        }

        // communityId
        if (communityId != expected.communityId) {
            throw new IllegalArgumentException("communityId != expected.communityId: this=" + this + ", expected=" + expected);
        }
    }

    // -------------------------------------------------------------------------
    public int portletItemId = -1; // required
    public int portletId = -1; // required
    public int communityId = -1; // required
    /**
     * pageId defaults to 0 rather than -1 and is never validated, so a config without a page
     * passes.
     */
    public int pageId = 0; // optional


    

}
