// Stand-in for the workflow server's process instance (outside product, not available): one run of
// a linear definition, with its context data and one activity instance per definition activity.
package com.lansadex.workflow.enactment;

import com.lansadex.hydrogen.identifier.ObjectId;
import com.lansadex.hydrogen.identifier.Uuid;
import com.lansadex.workflow.definition.Activity;
import com.lansadex.workflow.definition.LinearWorkflowProcess;
import com.lansadex.workflow.definition.WorkflowProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WfProcess implements WfExecutionObject
{
    private final Key id;
    private final String name;
    private final ObjectId creatorId;
    private State state = State.OPEN_NOT_RUNNING_NOT_STARTED;
    private ProcessData context = new ProcessData();
    private final WfActivities activities;

    public WfProcess(Key id, String name, WorkflowProcess definition, ObjectId creatorId)
    {
        this.id = id;
        this.name = name;
        this.creatorId = creatorId;
        List list = new ArrayList();
        for (Iterator i = LinearWorkflowProcess.list(definition).iterator(); i.hasNext(); )
            list.add(new WfActivity(new WfActivity.Key(Uuid.Factory.newObjectId().toString()), id, list.size() + 1,
                (Activity) i.next()));
        activities = new WfActivities(list);
    }

    public Key getId()
    {
        return id;
    }

    public ObjectId getCreatorId()
    {
        return creatorId;
    }

    public State getState()
    {
        return state;
    }

    public void setState(State state)
    {
        this.state = state;
    }

    public ProcessData getContext()
    {
        return context;
    }

    public void setContext(ProcessData context)
    {
        this.context = context;
    }

    public WfActivities getActivities()
    {
        return activities;
    }

    public WfActivity getActivity(WfActivity.Key key)
    {
        for (Iterator i = activities.iterator(); i.hasNext(); )
        {
            WfActivity activity = (WfActivity) i.next();
            if (activity.getId().equals(key)) return activity;
        }
        return null;
    }

    public static class Key extends ObjectId
    {
        public Key(String id)
        {
            super(id);
        }
    }
}
