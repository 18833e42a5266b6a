/*
 * Folder bean that adds a root flag, the ids of associated portlets and the path as an array to
 * the CSObject fields.
 */
package com.lansadex.content.service.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates folder information and associated portlet ids
 * 
 */
public class CSFolder extends CSObject implements Serializable {
    private boolean _isRoot;

    private ArrayList _portletIdList = new ArrayList();

    private String[] _pathArr;

    public boolean isRoot() {
        return _isRoot;
    }

    public void setIsRoot(boolean isRoot) {
        _isRoot = isRoot;
    }

    /**
     * Returns the live list, so edits made by the caller change this folder.
     */
    public ArrayList getAssociatedPortletIdList() {
        return _portletIdList;
    }

    public void setAssociatedPortletIdList(List idList) {
        // Copies the given list, so later changes to idList are not seen here. A null idList
        // throws NullPointerException.
        _portletIdList = new ArrayList(idList);
    }

    public String[] getPathArray() {
        return _pathArr;
    }

    public void setPathArray(String[] pathArray) {
        // The array is stored as given, not copied.
        _pathArr = pathArray;
    }

}
