// Stand-in for the workflow server's process definition (outside product, not available): a named
// linear process, its responsibles and its activities in order.
package com.lansadex.workflow.definition;

import com.lansadex.hydrogen.identifier.ObjectId;

import java.io.Serializable;
import java.util.Collections;

public class WorkflowProcess implements Serializable
{
    public enum State { ENABLED, DISABLED }

    private final Key id;
    private String name;
    private String description;
    private State state = State.ENABLED;
    private final RedefinableHeader redefinableHeader = new RedefinableHeader();
    private Activities activities = new Activities(Collections.EMPTY_LIST);

    public WorkflowProcess(Key id, String name, String description)
    {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public Key getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public State getState()
    {
        return state;
    }

    public void setState(State state)
    {
        this.state = state;
    }

    public RedefinableHeader getRedefinableHeader()
    {
        return redefinableHeader;
    }

    public Activities getActivities()
    {
        return activities;
    }

    public void setActivities(Activities activities)
    {
        this.activities = activities;
    }

    public static class Key extends ObjectId
    {
        public Key(String id)
        {
            super(id);
        }
    }
}
