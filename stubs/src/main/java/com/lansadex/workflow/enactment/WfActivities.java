// Stand-in for the workflow server's activity list of a process instance (outside product, not
// available), in display order from 1.
package com.lansadex.workflow.enactment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class WfActivities implements Serializable
{
    private final List activities;

    public WfActivities(Collection activities)
    {
        this.activities = new ArrayList(activities);
    }

    public int size()
    {
        return activities.size();
    }

    public WfActivity getAtDisplayOrder(int order)
    {
        return order < 1 || order > activities.size() ? null : (WfActivity) activities.get(order - 1);
    }

    public WfActivities getActivitiesInState(WfExecutionObject.State state)
    {
        List inState = new ArrayList();
        for (Iterator i = activities.iterator(); i.hasNext(); )
        {
            WfActivity activity = (WfActivity) i.next();
            if (activity.getState() == state) inState.add(activity);
        }
        return new WfActivities(inState);
    }

    public WfActivity first()
    {
        return getAtDisplayOrder(1);
    }

    public Iterator iterator()
    {
        return activities.iterator();
    }
}
