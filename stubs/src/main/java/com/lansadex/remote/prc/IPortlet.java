// Stand-in for the portal remote API's portlet (outside product, not available): its changes are
// kept once save() is called.
package com.lansadex.remote.prc;

public interface IPortlet
{
    int getID();

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    Alignment getAlignment();

    void setAlignment(Alignment alignment);

    String getAdminSetting(String name);

    void addAdminSetting(String name, String value);

    void removeAdminSetting(String name);

    String getCommunityPortletSetting(int communityId, String name);

    void addCommunityPortletSetting(int communityId, String name, String value);

    void removeCommunityPortletSetting(int communityId, String name);

    void save();
}
