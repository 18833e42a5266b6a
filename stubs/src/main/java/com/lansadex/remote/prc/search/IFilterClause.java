// Stand-in for the portal remote API's filter clause: statements that must all hold (outside product, not available).
package com.lansadex.remote.prc.search;

import com.lansadex.remote.prc.Operator;

public interface IFilterClause
{
    void addStatement(PortalField field, Operator operator, int value);
}
