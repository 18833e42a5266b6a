/*
 * Answers each search by asking the site's RdbmsApi for a set of directory ids, then turning those
 * ids into objects through getFolderableObjects. Typed arguments are cast to their Rdbi
 * implementations to obtain directory ids, so callers must pass objects from this data layer.
 * Every result list passes through a ContainerFilter built on the site root folder before it is
 * returned.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.data.Account;
import com.lansadex.content.data.ContainerFilter;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.RdbmsApi;
import com.lansadex.util.Filters;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Implementation of SearchToolbox methods
 */
class SearchToolboxRep implements SearchToolbox
{
    protected final RdbiSiteRep site;
    protected final RdbmsApi rdbmsApi;

    public SearchToolboxRep(RdbiSiteRep site)
    {
        this.site = site;
        // The RdbmsApi is captured once at construction, and every query uses this instance.
        this.rdbmsApi = site.getRdbmsApi();
    }

    public List getContentItemsByName(String pattern)
        throws DataException
    {
        return getFolderableObjects(rdbmsApi.getContentItems().selectContentItemIdsByName(pattern));
    }

    public List getContentItemsByName(ContentType contentType, String pattern)
        throws DataException
    {
        // Throws ClassCastException if contentType is not an RdbiContentType; the same holds for
        // the other content type casts.
        int contentTypeDid = ((RdbiContentType) contentType).getDbDirectoryId();
        return getFolderableObjects(rdbmsApi.getContentItems().selectContentItemIdsByName(contentTypeDid, pattern));
    }

    public List getContentItemsByTextValue(String pattern)
        throws DataException
    {
        return getFolderableObjects(rdbmsApi.getContentItems().selectContentItemIdsByTextValue(pattern));
    }

    public List getContentItemsByTextValue(ContentType contentType, String pattern)
        throws DataException
    {
        int contentTypeDid = ((RdbiContentType) contentType).getDbDirectoryId();
        return getFolderableObjects(rdbmsApi.getContentItems().selectContentItemIdsByTextValue(contentTypeDid, pattern));
    }

    public List getContentItemsByAccount(Account account)
        throws DataException
    {
        // The account must be an RdbiAccountObject so that its directory id can drive the query.
        int accountDid = ((RdbiAccountObject) account).getDbDirectoryId();
        return getFolderableObjects(rdbmsApi.getContentItems().selectContentItemIdsByAccountId(accountDid));
    }

    public List getContentItemsByAccount(ContentType contentType, Account account)
        throws DataException
    {
        int contentTypeDid = ((RdbiContentType) contentType).getDbDirectoryId();
        int accountDid = ((RdbiAccountObject) account).getDbDirectoryId();
        return getFolderableObjects(rdbmsApi.getContentItems().selectContentItemIdsByAccountId(contentTypeDid, accountDid));
    }

    public List getContentItemsInWorkflowByFolders(List folders)
        throws DataException
    {
        // Folders are reduced to a set of Integer directory ids, so a folder listed twice is
        // queried once.
        Set folderDids = getFolderableObjectIds(folders);
        Set contentItemDids = rdbmsApi.getContentItems().selectContentItemIdsInWorkflowByFolderIds(folderDids);
        return getFolderableObjects(contentItemDids);
    }

    public List getFoldersByName(String pattern)
        throws DataException
    {
        return getFolderableObjects(rdbmsApi.getFolders().selectFolderIdsByName(pattern));
    }

    private Set getFolderableObjectIds(Collection folderableObjects)
        throws DataException
    {
        Set ids = new HashSet();
        for (Iterator i = folderableObjects.iterator() ; i.hasNext() ; ) {
            // Each element must be an RdbiDirectoryObject. Ids are boxed as Integer so the set
            // compares them by value.
            ids.add(new Integer(((RdbiDirectoryObject) i.next()).getDbDirectoryId()));
        }
        return ids;
    }

    private List getFolderableObjects(Set directoryIds)
        throws DataException
    {
        // site.getUniqueObjects resolves the ids to objects. The filter's return value is unused
        // and the same list is returned, so the filtering acts on this list in place.
        List objects = site.getUniqueObjects(directoryIds);
        Filters.filter(objects, new ContainerFilter(site.getRootFolder()));
        return objects;
    }



}
