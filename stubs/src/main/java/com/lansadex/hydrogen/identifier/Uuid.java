// Stand-in for the workflow client library's uuid factory (outside product, not available).
package com.lansadex.hydrogen.identifier;

import java.util.UUID;

public final class Uuid
{
    private Uuid()
    {
    }

    public static final class Factory
    {
        private Factory()
        {
        }

        public static ObjectId newObjectId()
        {
            return new ObjectId(UUID.randomUUID().toString());
        }
    }
}
