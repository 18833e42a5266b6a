// Stand-in for the portal remote API's new document (outside product, not available): save() stores
// it and gives its id.
package com.lansadex.remote.prc;

public interface IRemoteDocument
{
    void setOverrideName(String name);

    void setOverrideDescription(String description);

    void setType(String namespace, String identifier);

    void setLanguage(String language);

    int save() throws NoSuchObjectException, PortalException;
}
