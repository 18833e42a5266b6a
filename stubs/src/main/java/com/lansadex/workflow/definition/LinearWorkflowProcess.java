// Stand-in for the workflow server's linear-process view of a definition (outside product, not
// available). A linear process opens with its start activity, done by the process's creator; the
// stages set here follow it.
package com.lansadex.workflow.definition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LinearWorkflowProcess
{
    private List activities;

    public LinearWorkflowProcess(WorkflowProcess definition)
    {
        activities = list(definition);
    }

    public static List list(WorkflowProcess definition)
    {
        List list = new ArrayList();
        for (Iterator i = definition.getActivities().iterator(); i.hasNext(); )
            list.add(i.next());
        return list;
    }

    public void setActivities(List stages)
    {
        List kept = new ArrayList(activities.subList(0, Math.min(1, activities.size())));
        kept.addAll(stages);
        activities = kept;
    }

    public Activities getActivities()
    {
        return new Activities(activities);
    }
}
