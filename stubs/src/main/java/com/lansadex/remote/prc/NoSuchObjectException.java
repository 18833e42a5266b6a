// Stand-in for the portal remote API's missing object error (outside product, not available).
package com.lansadex.remote.prc;

import java.rmi.RemoteException;

public class NoSuchObjectException extends RemoteException
{
    public NoSuchObjectException(String message)
    {
        super(message);
    }
}
