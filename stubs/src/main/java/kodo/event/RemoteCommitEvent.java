// Stand-in for the JDO implementation's remote-commit event (outside product, not available): the
// ids of the objects one commit stored or deleted.
package kodo.event;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class RemoteCommitEvent implements Serializable
{
    final ArrayList objectIds;

    public RemoteCommitEvent(Collection objectIds)
    {
        this.objectIds = new ArrayList(objectIds);
    }
}
