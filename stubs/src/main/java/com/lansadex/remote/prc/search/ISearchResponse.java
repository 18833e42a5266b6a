// Stand-in for the portal remote API's search response (outside product, not available).
package com.lansadex.remote.prc.search;

public interface ISearchResponse
{
    ISearchResultSet getResultSet();
}
