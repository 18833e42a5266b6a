// Stand-in for the portal remote API's object query row (outside product, not available).
package com.lansadex.remote.prc;

public interface IObjectQueryRow
{
    int getID();

    String getName();

    int getParentFolderID();
}
