// Stand-in for the workflow server directory's application record (outside product, not
// available): an application (here the content server) known to the workflow server.
package com.lansadex.hydrogen.directory;

import com.lansadex.hydrogen.identifier.ObjectId;
import com.lansadex.hydrogen.util.DateTime;

import java.io.Serializable;

public interface Application extends Serializable
{
    Key getId();

    void setId(Key id);

    void setName(String name);

    void setDescription(String description);

    void setHost(String host);

    void setUrl(String url);

    void setProduct(Product.Key product);

    void setCreated(DateTime created);

    void setCreatedBy(User.Key user);

    void setLastModified(DateTime modified);

    void setLastModifiedBy(User.Key user);

    public static class Key extends ObjectId
    {
        public Key(ObjectId id)
        {
            super(id.toString());
        }
    }
}
