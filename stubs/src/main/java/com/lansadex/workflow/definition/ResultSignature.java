// Stand-in for the workflow server's activity result signature (outside product, not available):
// the results ("approve", "reject") an activity may end with.
package com.lansadex.workflow.definition;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class ResultSignature implements Serializable
{
    private final Set names = new LinkedHashSet();

    public void addName(String name)
    {
        names.add(name);
    }

    public boolean containsName(String name)
    {
        return names.contains(name);
    }

    public Set getNames()
    {
        return names;
    }
}
