/*
 * Wraps a name-pattern search as an Operator: each constructor rejects nulls and resolves the
 * SiteRep up front, and execute passes the pattern to that site's search toolbox.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.impl.SearchToolbox;
import com.lansadex.content.data.impl.SiteRep;
import com.lansadex.util.Operator;

/**
 * Operator for finding content items by name. The <code>contentType</code>
 * parameter is optional. It allows you to limit the search to a particular
 * content type.
 */
public class FindContentItemsByName
    implements Operator
{
    private final SiteRep siteRep;
    private final ContentType contentType;
    private final String pattern;

    public FindContentItemsByName (Site site, String pattern)
    {
        if (site == null)
            throw new IllegalArgumentException ("site == null");
        if (pattern == null)
            throw new IllegalArgumentException ("pattern == null");
        
        // The cast fails with ClassCastException when the operator is built, not when it runs, if
        // the site is not a SiteRep.
        this.siteRep = (SiteRep) site;
        this.contentType = null;
        this.pattern = pattern;
    }

    public FindContentItemsByName
        (ContentType contentType, String pattern)
    {
        if (contentType == null)
            throw new IllegalArgumentException ("contentType == null");
        if (pattern == null)
            throw new IllegalArgumentException ("pattern == null");
        
        // The site comes from the content type, so the search runs in the site that owns that
        // type.
        this.siteRep = (SiteRep) contentType.getSite ();
        this.contentType = contentType;
        this.pattern = pattern;
    }

    public Object execute ()
        throws Exception
    {
        SearchToolbox searchToolbox = siteRep.getSearchToolbox ();
        // contentType is null only when the Site constructor was used, which selects the untyped
        // toolbox call.
        if (contentType == null)
            return searchToolbox.getContentItemsByName (pattern);
        else
            return searchToolbox.getContentItemsByName (contentType, pattern);
    }
}
