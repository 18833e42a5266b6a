// Stand-in for the portal remote API's object query result (outside product, not available).
package com.lansadex.remote.prc;

public interface IObjectQuery
{
    int getRowCount();

    IObjectQueryRow getRow(int index);
}
