// Stand-in for the workflow client library's object id (outside product, not available): a uuid
// string; ids are equal when their strings are, whatever kind of key holds them.
package com.lansadex.hydrogen.identifier;

import java.io.Serializable;

public class ObjectId implements Serializable
{
    private final String uuid;

    public ObjectId(String uuid)
    {
        if (uuid == null) throw new IllegalArgumentException("null id");
        this.uuid = uuid;
    }

    public boolean equals(Object o)
    {
        return o instanceof ObjectId && uuid.equals(((ObjectId) o).uuid);
    }

    public int hashCode()
    {
        return uuid.hashCode();
    }

    public String toString()
    {
        return uuid;
    }
}
