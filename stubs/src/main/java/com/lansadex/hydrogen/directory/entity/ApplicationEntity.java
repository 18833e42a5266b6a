// Stand-in for the workflow server directory's application entity (outside product, not
// available): the fields of an application record.
package com.lansadex.hydrogen.directory.entity;

import com.lansadex.hydrogen.directory.Application;
import com.lansadex.hydrogen.directory.Product;
import com.lansadex.hydrogen.directory.User;
import com.lansadex.hydrogen.util.DateTime;

public class ApplicationEntity implements Application
{
    private Key id;
    private String name;
    private String description;
    private String host;
    private String url;
    private Product.Key product;
    private DateTime created;
    private User.Key createdBy;
    private DateTime lastModified;
    private User.Key lastModifiedBy;

    public Key getId()
    {
        return id;
    }

    public void setId(Key id)
    {
        this.id = id;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setProduct(Product.Key product)
    {
        this.product = product;
    }

    public void setCreated(DateTime created)
    {
        this.created = created;
    }

    public void setCreatedBy(User.Key user)
    {
        this.createdBy = user;
    }

    public void setLastModified(DateTime modified)
    {
        this.lastModified = modified;
    }

    public void setLastModifiedBy(User.Key user)
    {
        this.lastModifiedBy = user;
    }
}
