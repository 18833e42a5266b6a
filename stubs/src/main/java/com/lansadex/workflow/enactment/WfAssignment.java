// Stand-in for the workflow server's assignment (outside product, not available): a resource that
// may do a running activity (potential) or has taken it (accepted).
package com.lansadex.workflow.enactment;

import com.lansadex.workflow.resource.WorkflowResource;

import java.io.Serializable;

public class WfAssignment implements Serializable
{
    public enum State { POTENTIAL, ACCEPTED }

    private final WorkflowResource assignee;
    private final State state;

    public WfAssignment(WorkflowResource assignee, State state)
    {
        this.assignee = assignee;
        this.state = state;
    }

    public WorkflowResource getAssignee()
    {
        return assignee;
    }

    public State getState()
    {
        return state;
    }
}
