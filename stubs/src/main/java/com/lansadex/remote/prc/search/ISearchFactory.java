// Stand-in for the portal remote API's search factory (outside product, not available).
package com.lansadex.remote.prc.search;

public interface ISearchFactory
{
    IPortalSearchRequest createPortalSearchRequest();

    IFilterClause createAndFilterClause();
}
