// Stand-in for the portal remote API's object manager (outside product, not available).
package com.lansadex.remote.prc;

public interface IObjectManager
{
    IObjectQuery queryObjects();
}
