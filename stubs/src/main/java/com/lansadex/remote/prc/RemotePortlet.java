// Stand-in for the portal remote API's portlet object (outside product, not available): a working
// copy of a portlet of the in-memory Portal; save() stores it with its setting changes.
package com.lansadex.remote.prc;

import java.util.HashMap;
import java.util.Map;

class RemotePortlet implements IPortlet
{
    private final Portal.Entry stored;
    private int id;
    private String name;
    private String description;
    private Alignment alignment;
    /** Changed settings by community, ADMIN for the admin settings; a null value removes the setting. */
    private final Map<Integer, Map<String, String>> changes = new HashMap<>();
    private static final int ADMIN = -1;

    RemotePortlet(Portal.Entry stored)
    {
        this.stored = stored;
        id = stored.id;
        name = stored.name;
        description = stored.description;
        alignment = stored.alignment;
    }

    public int getID()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public Alignment getAlignment()
    {
        return alignment;
    }

    public void setAlignment(Alignment alignment)
    {
        this.alignment = alignment;
    }

    public String getAdminSetting(String name)
    {
        return setting(ADMIN, name);
    }

    public void addAdminSetting(String name, String value)
    {
        change(ADMIN, name, value);
    }

    public void removeAdminSetting(String name)
    {
        change(ADMIN, name, null);
    }

    public String getCommunityPortletSetting(int communityId, String name)
    {
        return setting(communityId, name);
    }

    public void addCommunityPortletSetting(int communityId, String name, String value)
    {
        change(communityId, name, value);
    }

    public void removeCommunityPortletSetting(int communityId, String name)
    {
        change(communityId, name, null);
    }

    private String setting(int scope, String name)
    {
        Map<String, String> changed = changes.get(scope);
        if (changed != null && changed.containsKey(name))
            return changed.get(name);
        return id == 0 ? null : settings(scope).get(name);
    }

    private void change(int scope, String name, String value)
    {
        changes.computeIfAbsent(scope, key -> new HashMap<>()).put(name, value);
    }

    private Map<String, String> settings(int scope)
    {
        return scope == ADMIN ? Portal.settings("admin", id) : Portal.settings("community", scope, id);
    }

    public void save()
    {
        synchronized (Portal.class)
        {
            if (id == 0)
                id = Portal.nextId();
            Portal.Entry entry = new Portal.Entry(id, name, stored.folderId, alignment);
            entry.description = description;
            entry.templateId = stored.templateId;
            Portal.portlets.put(id, entry);
        }
        for (Map.Entry<Integer, Map<String, String>> scope : changes.entrySet())
            for (Map.Entry<String, String> change : scope.getValue().entrySet())
                if (change.getValue() == null)
                    settings(scope.getKey()).remove(change.getKey());
                else
                    settings(scope.getKey()).put(change.getKey(), change.getValue());
        changes.clear();
    }
}
