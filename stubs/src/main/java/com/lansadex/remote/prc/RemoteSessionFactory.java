// Stand-in for the portal remote API's session factory (outside product, not available): logs a
// user in to the in-memory Portal, by name and password or by the login token the portal gave him.
package com.lansadex.remote.prc;

import java.net.URL;
import java.rmi.RemoteException;

public class RemoteSessionFactory
{
    public static IRemoteSession getExplicitLoginContext(URL endpoint, String user, String password) throws PortalException, RemoteException
    {
        int userId = Portal.login(user, password);
        return new RemoteSession(userId, Portal.loginToken(userId), endpoint.toExternalForm());
    }

    public static IRemoteSession getTokenContext(URL endpoint, String loginToken)
    {
        return new RemoteSession(Portal.userOfToken(loginToken), loginToken, endpoint.toExternalForm());
    }
}
