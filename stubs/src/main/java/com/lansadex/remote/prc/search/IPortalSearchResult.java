// Stand-in for the portal remote API's search result entry (outside product, not available).
package com.lansadex.remote.prc.search;

public interface IPortalSearchResult
{
    int getObjectID();

    String getName();
}
