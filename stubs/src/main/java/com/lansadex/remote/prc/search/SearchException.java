// Stand-in for the portal remote API's search error (outside product, not available).
package com.lansadex.remote.prc.search;

import java.rmi.RemoteException;

public class SearchException extends RemoteException
{
    public SearchException(String message)
    {
        super(message);
    }
}
