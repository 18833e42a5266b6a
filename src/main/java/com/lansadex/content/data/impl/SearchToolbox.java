/*
 * Declares searches that return lists of content items or folders, matched by name pattern, text
 * value, owning account, or being in workflow within given folders. The two-argument variants
 * narrow content item matches to one content type.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.data.Account;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.error.DataException;

import java.util.List;

/**
 * Interface that defines methods for accessing DbContentItems and Folders with
 * particular sets of properties.
 */
public interface SearchToolbox
{
    List getContentItemsByName(String pattern)
            throws DataException;
    List getContentItemsByName(ContentType contentType, String pattern)
            throws DataException;
    List getContentItemsByTextValue(String pattern)
            throws DataException;
    List getContentItemsByTextValue(ContentType contentType, String pattern)
            throws DataException;
    List getContentItemsByAccount(Account account)
            throws DataException;
    List getContentItemsByAccount(ContentType contentType, Account account)
            throws DataException;
    /**
     * Takes a list of folder objects and returns the content items in workflow within them.
     */
    List getContentItemsInWorkflowByFolders(List folders)
            throws DataException;
    List getFoldersByName(String pattern)
            throws DataException;
}
