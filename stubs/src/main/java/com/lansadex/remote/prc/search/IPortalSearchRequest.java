// Stand-in for the portal remote API's search request (outside product, not available).
package com.lansadex.remote.prc.search;

import com.lansadex.remote.prc.ObjectClass;

public interface IPortalSearchRequest
{
    void setObjectTypesToSearch(ObjectClass[] classes);

    void setQuery(IFilterClause query);

    ISearchResponse execute() throws SearchException;
}
