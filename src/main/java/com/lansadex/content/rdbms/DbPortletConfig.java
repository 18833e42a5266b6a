/*
 * Holds a portlet configuration as directory content, places it in the system portlet-configs
 * folder, and copies its portlet ids and community-config flag to and from a PortletConfigDAO.
 * Both assign methods let the superclass handle the shared directory fields first, then copy this
 * class's own fields. validate checks the ids only when VALIDATE is on. validate(expected)
 * compares each field with a reference object and throws IllegalArgumentException at the first
 * mismatch.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.rdbms.dao.PortletConfigDAO;

public class DbPortletConfig extends DbDirectoryContent {
    public int portletItemId = -1; // the id of the portlet config when viewed as a portlet in the portlet folder.
    public String portletName = "";
    public int portletFolderId = -1;
    public int portletId = -1;
    public int portletClassId = -1;
    public boolean allowCommunityConfig = false;

    public DbPortletConfig() {
        this(-1);
    }

    public DbPortletConfig(int dirId) {
        super(dirId, DbDirectoryItem.Types.PORTLET_CONFIG);
        // The folder is set after super, so every new config lands in the portlet-configs folder
        // whatever the superclass chose.
        directoryItem.folderId = RdbmsApi.SystemIds.PORTLETCONFIGS_FOLDER;
    }

    public DbPortletConfig(DbDirectoryItem item) {
        super(item);
        // This overwrites the folder id on the caller's item itself, so the passed-in item is
        // changed too.
        item.folderId = RdbmsApi.SystemIds.PORTLETCONFIGS_FOLDER;
    }

    public void assignToDAO(Object daoObject, DAOContext ctx) throws Exception {
                                        // get the DAO-specific implementation
        super.assignToDAO(daoObject, ctx);
        // The superclass has already written its fields by this point, so a DAO of another type
        // fails here with ClassCastException after that partial copy.
        PortletConfigDAO daoInstance = (PortletConfigDAO) daoObject;

        // Copy values
        daoInstance.setPortletFolderId(portletFolderId);
        daoInstance.setPortletId(portletId);
        daoInstance.setPortletClassId(portletClassId);
        daoInstance.setPortletItemId(portletItemId);
        daoInstance.setAllowCommunityConfig(allowCommunityConfig);
    }

    public void assignFromDAO(Object daoObject, DAOContext ctx) throws Exception {
                                        // get the DAO-specific implementation
        super.assignFromDAO(daoObject, ctx);
        PortletConfigDAO daoInstance = (PortletConfigDAO) daoObject;

        // Copy values

        portletId = daoInstance.getPortletId();
        portletClassId = daoInstance.getPortletClassId();
        portletFolderId = daoInstance.getPortletFolderId();
        portletItemId = daoInstance.getPortletItemId();
        allowCommunityConfig = daoInstance.isAllowCommunityConfig();
    }

    public void validate() throws IllegalArgumentException {
        // With VALIDATE off the method returns at once and skips the superclass checks as well.
        if (!VALIDATE) return;
        if (!validId(portletItemId)) throw new IllegalArgumentException("Invalid portletItemId: this=" + this);
        if (!validId(portletId)) throw new IllegalArgumentException("Invalid portletId: this=" + this);
        if (!validId(portletClassId)) throw new IllegalArgumentException("Invalid portletClassId: this=" + this);
        // Only the folder id may hold the null id; the other three must pass validId.
        if (!validOrNullId(portletFolderId)) throw new IllegalArgumentException("Invalid portletFolderId: this=" + this);

        super.validate();
    }

    public void validate(DbObject expected) throws IllegalArgumentException {
        super.validate(expected);
        // The superclass comparison runs first; an expected object that is not a DbPortletConfig
        // then fails this cast with ClassCastException.
        DbPortletConfig e = (DbPortletConfig) expected;

        if (portletItemId != e.portletItemId) throw new IllegalArgumentException("portletItemId != expected.portletItemId: this=" + this + ", expected=" + expected);
        if (portletId != e.portletId) throw new IllegalArgumentException("portletId != expected.portletId: this=" + this + ", expected=" + expected);
        if (portletClassId != e.portletClassId) throw new IllegalArgumentException("portletClassId != expected.portletClassId: this=" + this + ", expected=" + expected);
        if (portletFolderId != e.portletFolderId) throw new IllegalArgumentException("portletFolderId != expected.portletFolderId: this=" + this + ", expected=" + expected);
        if (allowCommunityConfig != e.allowCommunityConfig) throw new IllegalArgumentException("allowCommunityConfig != expected.allowCommunityConfig: this=" + this + ", expected=" + expected);
        if (!equal(portletName, e.portletName)) throw new IllegalArgumentException("portletName != expected.portletName: this=" + this + ", expected=" + expected);
    }
}
