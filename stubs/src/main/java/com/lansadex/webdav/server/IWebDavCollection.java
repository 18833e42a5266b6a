// Stand-in for the WebDAV server library's collection interface (outside product, not available).
package com.lansadex.webdav.server;

import com.lansadex.webdav.error.WebDavInsufficientPrivilegesException;
import com.lansadex.webdav.error.WebDavOperationNotSupportedException;
import com.lansadex.webdav.error.WebDavResourceAlreadyExistsException;
import com.lansadex.webdav.error.WebDavResourceNotFoundException;

import java.io.InputStream;
import java.util.Collection;

public interface IWebDavCollection extends IWebDavResource
{
    IWebDavFile addFile(String name, InputStream inputStream, int length, String contentType,
            String characterEncoding) throws WebDavInsufficientPrivilegesException,
            WebDavResourceAlreadyExistsException;

    IWebDavCollection createSubCollection(String name)
            throws WebDavInsufficientPrivilegesException, WebDavResourceAlreadyExistsException;

    IWebDavResource getChildResource(String name) throws WebDavInsufficientPrivilegesException,
            WebDavResourceNotFoundException, WebDavOperationNotSupportedException;

    Collection getChildResourceList();

    IWebDavLock lockNullResource(String resourceName, boolean isExclusive, boolean isInfiniteLength, long timeout,
            boolean isInfiniteDepth, String owner)
            throws WebDavInsufficientPrivilegesException, WebDavOperationNotSupportedException;

    boolean isRoot();
}
