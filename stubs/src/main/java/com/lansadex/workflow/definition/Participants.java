// Stand-in for the workflow server's participant list (outside product, not available): one
// participant per resource, in the order added.
package com.lansadex.workflow.definition;

import com.lansadex.workflow.resource.WorkflowResource;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Participants implements Serializable
{
    private final Map participants = new LinkedHashMap();

    public Participant newParticipant(WorkflowResource resource)
    {
        Participant participant = new Participant(resource);
        participants.put(resource.getResourceId(), participant);
        return participant;
    }

    public boolean isEmpty()
    {
        return participants.isEmpty();
    }

    public Collection values()
    {
        return participants.values();
    }

    public Iterator iterator()
    {
        return participants.values().iterator();
    }
}
