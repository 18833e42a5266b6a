/*
 * Gives WebDAV resources default behaviour that subclasses override. Unsupported properties and
 * operations throw WebDavOperationNotSupportedException, locking is reported as unsupported, and
 * the encoding, ETag and read-only values are fixed. The class holds the request flags and the
 * portal user id handed over by subclass constructors. postProcessURI uses them to rewrite hrefs
 * through a portal gateway when the request is gatewayed.
 */
package com.lansadex.content.service.webdav;

import com.lansadex.content.management.MBeanServerStartup;
import com.lansadex.content.mbeans.portal.PortalConnectorImplMBean;
import com.lansadex.content.util.portal.PortalGateway;
import com.lansadex.webdav.error.WebDavInsufficientPrivilegesException;
import com.lansadex.webdav.error.WebDavInternalException;
import com.lansadex.webdav.error.WebDavOperationNotSupportedException;
import com.lansadex.webdav.error.WebDavResourceLockedException;
import com.lansadex.webdav.server.IWebDavLock;

import java.util.Date;

public abstract class WebDavResourceBase
{
    private boolean isRequestGatewayed;
    private boolean isWebEditRequest;
    /**
     * 0 when the passport had no content-server session.
     */
    private int portalUserId;
    
    public WebDavResourceBase(boolean isRequestGatewayed, boolean isWebEditRequest, int portalUserId) {
        this.isRequestGatewayed = isRequestGatewayed;
        this.isWebEditRequest = isWebEditRequest;
        this.portalUserId = portalUserId;
    }

    public String getCharacterEncoding()
    {
        // No character encoding is reported for any resource.
        return null;
    }

    public String getContentLanguage() throws WebDavOperationNotSupportedException
    {
        throw new WebDavOperationNotSupportedException("The content language property is not supported by the content server");
    }

    /**
     * Every resource reports the same empty ETag.
     */
    public String getETag()
    {
        return "";
    }

    public Date getLastAccessedDate() throws WebDavOperationNotSupportedException
    {
        throw new WebDavOperationNotSupportedException("The lastaccessed property is not supported.");
    }

    /**
     * No lock is ever reported, in line with supportsLocking returning false.
     */
    public IWebDavLock getLock() throws WebDavOperationNotSupportedException
    {
        return null;
    }

    public Object[] getProperty(String propertyName, String nameSpaceURI) throws WebDavOperationNotSupportedException
    {
        // The message names both the property and its namespace; getting, removing and setting
        // properties all throw this way.
        throw new WebDavOperationNotSupportedException((new StringBuffer())
                .append("The content server does not allow the getting of property \"").append(propertyName).append(
                        "\" in ").append("namespace \"").append(nameSpaceURI).append("\"").toString());
    }

    public boolean isPathHrefGatewayed()
    {
        return isRequestGatewayed;
    }

    public boolean isReadOnly()
    {
        // Nothing is reported read-only here; write operations rely on their own permission checks
        // instead.
        return false;
    }

    public boolean isStructuredDocument() throws WebDavOperationNotSupportedException
    {
        throw new WebDavOperationNotSupportedException();
    }

    public boolean isWebEditRequest()
    {
        return isWebEditRequest;
    }

    public IWebDavLock lock(boolean exclusive, boolean infiniteLength, long timeout, boolean infiniteDepth, String owner)
            throws WebDavOperationNotSupportedException, WebDavInsufficientPrivilegesException,
            WebDavResourceLockedException
    {
        throw new WebDavOperationNotSupportedException("This resource does not support locking");
    }

    /**
     * Returns the href unchanged unless the request was gatewayed.
     */
    public String postProcessURI(String pathHref) throws WebDavInternalException
    {
        String result = pathHref;
        if(isRequestGatewayed)
        {
            // A gateway is fetched from the portal connector for the vendor's portal auth base URI
            // on each call.
            PortalConnectorImplMBean portalConnector = MBeanServerStartup.getPortalConnector();
            PortalGateway gateway = portalConnector.getContentServerGateway(WebDavServerObjectVendor.getInstance().getPortalAuthBaseURI());
            // Gateway flags and community id are set to 0 and the user id to portalUserId before
            // rewriting.
            gateway.setGatewayFlags(0);
            gateway.setCommunityId(0);
            gateway.setUserId(portalUserId);
            result = gateway.gateway(pathHref);
        }
        return result;
    }

    public IWebDavLock refreshLock(boolean isInfiniteLength, long timeout, String lockToken)
            throws WebDavOperationNotSupportedException
    {
        throw new WebDavOperationNotSupportedException();
    }

    public void removeProperty(String propertyName, String nameSpaceURI) throws WebDavOperationNotSupportedException
    {
        throw new WebDavOperationNotSupportedException((new StringBuffer())
                .append("The content server does not allow the removal of property \"").append(propertyName).append(
                        "\" in ").append("namespace \"").append(nameSpaceURI).append("\"").toString());
    }

    /**
     * No-op: a modified date given by the client is ignored.
     */
    public void setModifiedDate(Date date)
    {}

    public void setProperty(String propertyName, Object propertyValue, String namespaceURI)
            throws WebDavOperationNotSupportedException
    {
        throw new WebDavOperationNotSupportedException((new StringBuffer())
                .append("The content server does not allow the setting of property \"").append(propertyName).append(
                        "\" in ").append("namespace \"").append(namespaceURI).append("\"").toString());
    }

    /**
     * All three supports methods return false, matching lock and refreshLock, which always throw.
     */
    public boolean supportsLocking()
    {
        return false;
    }

    public boolean supportsExclusiveLocking()
    {
        return false;
    }

    public boolean supportsSharedLocking()
    {
        return false;
    }

    /**
     * No-op: unlocking by token does nothing for these resources.
     */
    public void unlock(String lockToken) throws WebDavInsufficientPrivilegesException
    {}

}
