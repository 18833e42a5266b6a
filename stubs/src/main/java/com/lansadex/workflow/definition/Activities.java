// Stand-in for the workflow server's activity list of a definition (outside product, not
// available), in process order.
package com.lansadex.workflow.definition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class Activities implements Serializable
{
    private final List activities;

    public Activities(Collection activities)
    {
        this.activities = new ArrayList(activities);
    }

    public Iterator iterator()
    {
        return activities.iterator();
    }
}
