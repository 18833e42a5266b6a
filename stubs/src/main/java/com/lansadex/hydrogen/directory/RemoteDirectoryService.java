// Stand-in for the workflow server's directory service (outside product, not available): the
// applications registered with the in-memory workflow server, kept by id; callers get copies.
package com.lansadex.hydrogen.directory;

import com.lansadex.workflow.remote.RemoteWorkflowService;

import java.util.HashMap;
import java.util.Map;

public class RemoteDirectoryService
{
    private final Map applications = new HashMap();

    public synchronized Application findApplicationByUuid(String uuid)
    {
        return (Application) RemoteWorkflowService.copy(applications.get(uuid));
    }

    public synchronized void insertApplication(Application application)
    {
        if (applications.containsKey(application.getId().toString()))
            throw new IllegalStateException("application exists: " + application.getId());
        applications.put(application.getId().toString(), RemoteWorkflowService.copy(application));
    }

    public synchronized void updateApplication(Application application)
    {
        if (!applications.containsKey(application.getId().toString()))
            throw new IllegalStateException("no application " + application.getId());
        applications.put(application.getId().toString(), RemoteWorkflowService.copy(application));
    }
}
