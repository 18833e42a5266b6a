package com.lansadex.content.rdbms.dao;

/**
 * A portlet's configuration in one community (item type 21, PCSCOMMPORTLETCONFIGS).
 */
public class CommPortletConfigDAO extends DirectoryContentDAO {

    /**
     * -1 marks the community, portlet and portlet item as not yet set. The page id starts at 0
     * instead.
     */
    private int communityId = -1;
    private int portletId = -1;
    private int portletItemId = -1;
    private int pageId;

    public CommPortletConfigDAO(int id) {
        super(id);
    }

    public int getCommunityId() { return communityId; }
    public void setCommunityId(int communityId) { this.communityId = communityId; }
    public int getPortletId() { return portletId; }
    public void setPortletId(int portletId) { this.portletId = portletId; }
    public int getPortletItemId() { return portletItemId; }
    public void setPortletItemId(int portletItemId) { this.portletItemId = portletItemId; }
    public int getPageId() { return pageId; }
    public void setPageId(int pageId) { this.pageId = pageId; }
}
