// Stand-in for the portal remote API's filter clause (outside product, not available): statements
// that must all hold.
package com.lansadex.remote.prc.search;

import com.lansadex.remote.prc.Operator;

public interface IFilterClause
{
    void addStatement(PortalField field, Operator operator, int value);
}
