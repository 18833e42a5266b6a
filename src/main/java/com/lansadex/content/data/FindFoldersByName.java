/*
 * Wraps a folder-name search as an Operator: the site is resolved when it is built, and execute
 * returns whatever the site's search toolbox finds for the pattern.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.impl.SearchToolbox;
import com.lansadex.content.data.impl.SiteRep;
import com.lansadex.util.Operator;

/**
 * Operator for finding folders by name.
 */
public class FindFoldersByName
    implements Operator
{
    final private SiteRep siteRep;
    final private String pattern;

    public FindFoldersByName (Site site, String pattern)
    {
        if (site == null)
            throw new IllegalArgumentException ("site == null");
        if (pattern == null)
            throw new IllegalArgumentException ("pattern == null");
        
        // A site that is not a SiteRep fails here with ClassCastException.
        this.siteRep = (SiteRep) site;
        this.pattern = pattern;
    }

    public FindFoldersByName (ContentType contentType, String pattern)
    {
        if (contentType == null)
            throw new IllegalArgumentException ("contentType == null");
        if (pattern == null)
            throw new IllegalArgumentException ("pattern == null");
        
        // The content type only supplies its site; it is not stored and does not narrow the folder
        // search.
        this.siteRep = (SiteRep) contentType.getSite ();
        this.pattern = pattern;
    }

    public Object execute ()
        throws Exception
    {
        SearchToolbox searchToolbox = siteRep.getSearchToolbox ();
        return searchToolbox.getFoldersByName (pattern);
    }
}
