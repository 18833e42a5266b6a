package com.lansadex.content.data;

import com.lansadex.content.data.impl.SiteRep;
import com.lansadex.util.Operator;

import java.util.ArrayList;
import java.util.List;

/**
 * Operator for finding content items that are in a workflow. All
 * selected folders must be stored in the same site; the site of the first
 * folder is used for the search.
 */
public class FindContentItemsInWorkflowByFolders implements Operator
{
    private final List /* <Folder> */ folders;

    public FindContentItemsInWorkflowByFolders (List folders)
    {
        // Null is rejected up front; the list is kept by reference, not copied.
        if (folders == null)
            throw new NullPointerException ();
        this.folders = folders;
    }

    public Object execute () throws Exception
    {
        // An empty list yields an empty result without touching any site.
        if (folders.size () == 0)
            return new ArrayList ();
        // Only the first folder's site is used, so all folders must share it.
        SiteRep siteRep = (SiteRep) ((Folder) folders.get (0)).getSite ();
        return siteRep.getSearchToolbox ()
            .getContentItemsInWorkflowByFolders (folders);
    }
}
