// Stand-in for the workflow server's client (outside product, not available). It reaches no
// server over the network: getInstance hands back the one client of this JVM, over the in-memory
// workflow server (RemoteWorkflowService) and its directory.
package com.lansadex.workflow.remote;

import com.lansadex.hydrogen.directory.RemoteDirectoryService;
import com.lansadex.hydrogen.security.auth.ServiceTicket;
import com.lansadex.workflow.exceptions.ConnectionException;

import java.util.HashMap;
import java.util.Map;

public class RemoteWorkflowClient
{
    private static final RemoteWorkflowClient instance = new RemoteWorkflowClient();

    private final RemoteWorkflowService service = new RemoteWorkflowService();
    private final RemoteDirectoryService directory = new RemoteDirectoryService();
    private final Map names = new HashMap();

    private RemoteWorkflowClient()
    {
    }

    public static RemoteWorkflowClient getInstance()
    {
        return instance;
    }

    /**
     * Opens a session as the portal user; the first connection loads the definitions file.
     */
    public ServiceTicket connect(int portalUserId) throws ConnectionException
    {
        return service.connect(portalUserId);
    }

    public void disconnect(ServiceTicket ticket)
    {
        service.disconnect(ticket);
    }

    public RemoteWorkflowService getWorkflowService()
    {
        return service;
    }

    public RemoteDirectoryService getRemoteDirectoryService()
    {
        return directory;
    }

    /**
     * Binds a name to a value in the server's naming context.
     */
    public synchronized void bindName(String name, String value)
    {
        names.put(name, value);
    }
}
