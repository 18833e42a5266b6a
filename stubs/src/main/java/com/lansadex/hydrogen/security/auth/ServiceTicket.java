// Stand-in for the workflow client library's session ticket (outside product, not available): the
// workflow user a connection acts as.
package com.lansadex.hydrogen.security.auth;

import com.lansadex.hydrogen.identifier.ObjectId;
import com.lansadex.hydrogen.identifier.Uuid;

import java.io.Serializable;

public class ServiceTicket implements Serializable
{
    private final ObjectId id = Uuid.Factory.newObjectId();
    private final ObjectId userId;

    public ServiceTicket(ObjectId userId)
    {
        this.userId = userId;
    }

    public ObjectId getUserId()
    {
        return userId;
    }

    public String toString()
    {
        return "ticket " + id + " of user " + userId;
    }
}
