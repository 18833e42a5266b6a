// Stand-in for the workflow server's activity instance (outside product, not available): one step
// of a running process, carrying its definition's name, attributes and result signature.
package com.lansadex.workflow.enactment;

import com.lansadex.hydrogen.identifier.ObjectId;
import com.lansadex.workflow.definition.Activity;
import com.lansadex.workflow.definition.ResultSignature;

import java.util.Collections;

public class WfActivity implements WfExecutionObject
{
    private final Key id;
    private final WfProcess.Key containerId;
    private final int displayOrder;
    private final Activity definition;
    private State state = State.OPEN_NOT_RUNNING_NOT_STARTED;
    private WfAssignments assignments = new WfAssignments(Collections.EMPTY_LIST);

    public WfActivity(Key id, WfProcess.Key containerId, int displayOrder, Activity definition)
    {
        this.id = id;
        this.containerId = containerId;
        this.displayOrder = displayOrder;
        this.definition = definition;
    }

    public Key getId()
    {
        return id;
    }

    public WfProcess.Key getContainerId()
    {
        return containerId;
    }

    public int getDisplayOrder()
    {
        return displayOrder;
    }

    public Activity getDefinition()
    {
        return definition;
    }

    public String getName()
    {
        return definition.getName();
    }

    public Object getExtendedAttribute(String name)
    {
        return definition.getExtendedAttribute(name);
    }

    public ResultSignature getResultSignature()
    {
        return definition.getResultSignature();
    }

    public State getState()
    {
        return state;
    }

    public void setState(State state)
    {
        this.state = state;
    }

    public WfAssignments getAssignments()
    {
        return assignments;
    }

    public void setAssignments(WfAssignments assignments)
    {
        this.assignments = assignments;
    }

    public static class Key extends ObjectId
    {
        public Key(String id)
        {
            super(id);
        }
    }
}
