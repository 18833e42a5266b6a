// Stand-in for the portal's portlet request library (outside product, not available): the levels of
// portlet settings.
package com.lansadex.remote.portlet;

public enum SettingType
{
    Admin, CommunityPortlet, Portlet, User
}
