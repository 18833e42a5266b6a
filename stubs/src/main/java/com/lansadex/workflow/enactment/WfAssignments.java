// Stand-in for the workflow server's assignment list of an activity (outside product, not
// available).
package com.lansadex.workflow.enactment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class WfAssignments implements Serializable
{
    private final List assignments;

    public WfAssignments(Collection assignments)
    {
        this.assignments = new ArrayList(assignments);
    }

    public WfAssignments getAssignmentsInState(WfAssignment.State state)
    {
        List inState = new ArrayList();
        for (Iterator i = assignments.iterator(); i.hasNext(); )
        {
            WfAssignment assignment = (WfAssignment) i.next();
            if (assignment.getState() == state) inState.add(assignment);
        }
        return new WfAssignments(inState);
    }

    public boolean isEmpty()
    {
        return assignments.isEmpty();
    }

    public int size()
    {
        return assignments.size();
    }

    public WfAssignment first()
    {
        return assignments.isEmpty() ? null : (WfAssignment) assignments.get(0);
    }

    public Iterator iterator()
    {
        return assignments.iterator();
    }
}
