/*
 * Carries what SectionSecurityClient.updatePage fills in (sorted accounts, portal object maps,
 * offered roles, the secured flag and the shortcut object's id and name) and hands it out through
 * getters for rendering.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.util.portal.PortalId;

import java.util.List;

public class SectionSecurityPage extends PortalPage
{
    List users;
    List portalObjects;
    List roles;
    
    /**
     * Used by the factory's createHttpPage to build a page that carries only a message.
     */
    public SectionSecurityPage(String message)
    {
        super(message);
    }

    public SectionSecurityPage(HttpClient client)
    {
        super(client);
    }
    
    public List getRoles()
    {
        return roles;
    }
    
    public List getUsers()
    {
        return users;
    }

    public List getPortalObjects()
    {
        return portalObjects;
    }

    public boolean isSecured()
    {
        return isSecured;
    }

    public PortalId getShortcutObjectId()
    {
        return shortcutObjectId;
    }

    public String getShortcutObjectName()
    {
        return shortcutObjectName;
    }

    boolean isSecured = false;
    PortalId shortcutObjectId;
    String shortcutObjectName;

}
