// Stand-in for the portal remote API's user manager (outside product, not available).
package com.lansadex.remote.prc;

public interface IUserManager
{
    int getCurrentUserID();
}
