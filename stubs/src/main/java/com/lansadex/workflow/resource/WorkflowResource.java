// Stand-in for the workflow server's resource (outside product, not available): a portal user or
// group, or a role, that activities are assigned to.
package com.lansadex.workflow.resource;

import com.lansadex.hydrogen.identifier.ObjectId;

import java.io.Serializable;

public class WorkflowResource implements Serializable
{
    private final ObjectId resourceId;
    private final ResourceType resourceType;
    private final int resourcePortalId;
    private final String resourceName;
    private final String resourceRealName;

    public WorkflowResource(ObjectId resourceId, ResourceType resourceType, int resourcePortalId, String resourceName,
        String resourceRealName)
    {
        this.resourceId = resourceId;
        this.resourceType = resourceType;
        this.resourcePortalId = resourcePortalId;
        this.resourceName = resourceName;
        this.resourceRealName = resourceRealName;
    }

    public ObjectId getResourceId()
    {
        return resourceId;
    }

    public ResourceType getResourceType()
    {
        return resourceType;
    }

    public int getResourcePortalId()
    {
        return resourcePortalId;
    }

    public String getResourceName()
    {
        return resourceName;
    }

    public String getResourceRealName()
    {
        return resourceRealName;
    }
}
