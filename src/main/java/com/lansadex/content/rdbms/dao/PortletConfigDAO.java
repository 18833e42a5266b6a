package com.lansadex.content.rdbms.dao;

/**
 * A portlet's configuration (item type 20, PCSPORTLETCONFIGS): the portal portlet, its folder and
 * its item.
 */
public class PortletConfigDAO extends DirectoryContentDAO {

    /**
     * -1 means not set for these ids, and getPortletFolderId also gives -1 when there is no
     * folder.
     */
    private int portletId = -1;
    private int portletClassId = -1;
    private FolderDAO folder;
    private int portletItemId = -1;
    private boolean allowCommunityConfig;

    public PortletConfigDAO(int id) {
        super(id);
    }

    public int getPortletFolderId() {
        return folder == null ? -1 : folder.getId();
    }

    /**
     * Sets the folder of the given id, none for an id of 0 or less.
     */
    public void setPortletFolderId(int folderId) {
        // An id of 0 makes getPortletFolderId return -1, not 0. A positive id whose item is not a
        // FolderDAO throws ClassCastException.
        folder = folderId <= 0 ? null
            : (FolderDAO) DirectoryItemDAO.getObject(getPersistenceManager(), new DirectoryContentDAO.Id(folderId));
    }

    public int getPortletId() { return portletId; }
    public void setPortletId(int portletId) { this.portletId = portletId; }
    public int getPortletClassId() { return portletClassId; }
    public void setPortletClassId(int portletClassId) { this.portletClassId = portletClassId; }
    public int getPortletItemId() { return portletItemId; }
    public void setPortletItemId(int portletItemId) { this.portletItemId = portletItemId; }
    public boolean isAllowCommunityConfig() { return allowCommunityConfig; }
    public void setAllowCommunityConfig(boolean allow) { this.allowCommunityConfig = allow; }
}
