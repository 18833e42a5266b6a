/*
 * A serializable holder for a package's portlet parent folder and a folder map. It is stored as a
 * keyed attribute on a portlet config.
 */
package com.lansadex.content.app;

import com.lansadex.content.data.Folder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PackageSettings implements Serializable
{
    public PackageSettings()
    {
        folders = new HashMap();        
    }
    public Folder getPortletParentFolder()
    {
        return portletParentFolder;
    }
    public void setPortletParentFolder(Folder folder)
    {
        this.portletParentFolder = folder;
    }
    
    public Map getFolderMap()
    {
        // The getter hands back a new HashMap, while setFolderMap keeps the passed map itself.
        return new HashMap(folders);
    }    
    
    public void setFolderMap(Map folders)
    {
        this.folders = folders;
    }    

    private Folder portletParentFolder;  
    private Map folders = null;
    
    final static private long serialVersionUID = -6238594542405503564L;
}
