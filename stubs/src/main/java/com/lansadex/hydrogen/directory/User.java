// Stand-in for the workflow server directory's user (outside product, not available): only its key.
package com.lansadex.hydrogen.directory;

import com.lansadex.hydrogen.identifier.ObjectId;

public interface User
{
    public static class Key extends ObjectId
    {
        public Key(ObjectId id)
        {
            super(id.toString());
        }
    }
}
