// Stand-in for the portal remote API's search result set (outside product, not available).
package com.lansadex.remote.prc.search;

import java.util.Enumeration;

public interface ISearchResultSet
{
    Enumeration getResults();
}
