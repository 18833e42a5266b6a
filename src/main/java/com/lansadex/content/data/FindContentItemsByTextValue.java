/*
 * Wraps a text-value search as an Operator: both constructors reject null arguments and fix the
 * SiteRep when built, and execute forwards the pattern to that site's search toolbox.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.impl.SearchToolbox;
import com.lansadex.content.data.impl.SiteRep;
import com.lansadex.util.Operator;

/**
 * Operator for finding content items by a text value pattern. The
 * <code>contentType</code> parameter is optional. It allows you to limit the
 * search to a particular content type.
 */
public class FindContentItemsByTextValue
    implements Operator
{
    private final SiteRep siteRep;
    private final ContentType contentType;
    private final String pattern;

    public FindContentItemsByTextValue (Site site, String pattern)
    {
        if (site == null)
            throw new IllegalArgumentException ("site == null");
        if (pattern == null)
            throw new IllegalArgumentException ("pattern == null");
        
        // Casting here makes a site that is not a SiteRep fail when the operator is built.
        this.siteRep = (SiteRep) site;
        this.contentType = null;
        this.pattern = pattern;
    }

    public FindContentItemsByTextValue
        (ContentType contentType, String pattern)
    {
        if (contentType == null)
            throw new IllegalArgumentException ("contentType == null");
        if (pattern == null)
            throw new IllegalArgumentException ("pattern == null");
        
        // Taking the site from the content type keeps the search inside the site that owns that
        // type.
        this.siteRep = (SiteRep) contentType.getSite ();
        this.contentType = contentType;
        this.pattern = pattern;
    }

    public Object execute ()
        throws Exception
    {
        SearchToolbox searchToolbox = siteRep.getSearchToolbox ();
        
        // The Site constructor leaves contentType null, which selects the untyped toolbox call.
        if (contentType == null)
        {
            return searchToolbox.getContentItemsByTextValue (pattern);
        }
        else
            return searchToolbox.getContentItemsByTextValue (contentType, pattern);
    }
}
