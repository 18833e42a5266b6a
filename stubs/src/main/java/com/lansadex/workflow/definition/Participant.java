// Stand-in for the workflow server's participant (outside product, not available): a resource
// placed in a definition, as an activity's performer or as the process's responsible.
package com.lansadex.workflow.definition;

import com.lansadex.workflow.resource.WorkflowResource;

public class Participant extends WorkflowResource
{
    public Participant(WorkflowResource resource)
    {
        super(resource.getResourceId(), resource.getResourceType(), resource.getResourcePortalId(),
            resource.getResourceName(), resource.getResourceRealName());
    }
}
