// Stand-in for the WebDAV server library's resource interface (outside product, not available).
// Lock timeouts are in milliseconds.
package com.lansadex.webdav.server;

import com.lansadex.webdav.error.WebDavInsufficientPrivilegesException;
import com.lansadex.webdav.error.WebDavOperationNotSupportedException;
import com.lansadex.webdav.error.WebDavResourceAlreadyExistsException;
import com.lansadex.webdav.error.WebDavResourceLockedException;

import java.util.Date;

public interface IWebDavResource
{
    IWebDavResource copy(IWebDavCollection destinationCollection, String destinationName)
            throws WebDavInsufficientPrivilegesException, WebDavResourceAlreadyExistsException,
            WebDavOperationNotSupportedException;

    void delete() throws WebDavInsufficientPrivilegesException, WebDavOperationNotSupportedException;

    void move(IWebDavCollection destinationCollection, String destinationName)
            throws WebDavInsufficientPrivilegesException, WebDavResourceAlreadyExistsException,
            WebDavResourceLockedException, WebDavOperationNotSupportedException;

    void setName(String name) throws WebDavInsufficientPrivilegesException, WebDavResourceAlreadyExistsException,
            WebDavResourceLockedException, WebDavOperationNotSupportedException;

    Date getCreatedDate();

    Date getModifiedDate();

    void setModifiedDate(Date date);

    Date getLastAccessedDate() throws WebDavOperationNotSupportedException;

    String getDisplayName();

    String getName();

    String getPath();

    IWebDavCollection getParentCollection() throws WebDavInsufficientPrivilegesException;

    String getCharacterEncoding();

    String getContentLanguage() throws WebDavOperationNotSupportedException;

    String getETag();

    Object[] getProperty(String propertyName, String nameSpaceURI) throws WebDavOperationNotSupportedException;

    void setProperty(String propertyName, Object propertyValue, String namespaceURI)
            throws WebDavOperationNotSupportedException;

    void removeProperty(String propertyName, String nameSpaceURI) throws WebDavOperationNotSupportedException;

    boolean isCollection();

    boolean isEqual(IWebDavResource resource);

    boolean isHidden();

    boolean isNullResource();

    boolean isReadOnly();

    boolean isStructuredDocument() throws WebDavOperationNotSupportedException;

    boolean isPathHrefGatewayed();

    boolean isWebEditRequest();

    String postProcessURI(String pathHref);

    IWebDavLock getLock() throws WebDavOperationNotSupportedException;

    IWebDavLock lock(boolean isExclusive, boolean isInfiniteLength, long timeout, boolean isInfiniteDepth,
            String owner) throws WebDavOperationNotSupportedException, WebDavInsufficientPrivilegesException,
            WebDavResourceLockedException;

    IWebDavLock refreshLock(boolean isInfiniteLength, long timeout, String lockToken)
            throws WebDavOperationNotSupportedException;

    void unlock(String lockToken) throws WebDavInsufficientPrivilegesException;

    boolean supportsLocking();

    boolean supportsExclusiveLocking();

    boolean supportsSharedLocking();
}
