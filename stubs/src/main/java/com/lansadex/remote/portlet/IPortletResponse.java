// Stand-in for the portal's portlet request library (outside product, not available): the settings
// a portlet gives back to the portal.
package com.lansadex.remote.portlet;

public interface IPortletResponse
{
    void setSettingValue(SettingType type, String name, String value);

    void removeSettingValue(SettingType type, String name);
}
