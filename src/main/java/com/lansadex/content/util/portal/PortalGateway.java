package com.lansadex.content.util.portal;

import com.lansadex.content.ContentSystem;
import com.lansadex.remote.portlet.IPortletRequest;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Builds gateway URLs. Each one is the base URI, six fields joined by underscores, a slash, and
 * then the encoded target URL.
 */
public class PortalGateway
{
	private String portalBaseURI = null;
	/**
	 * 0x20 is 32, one of the values that setGatewayFlags accepts.
	 */
	private int gatewayFlags = 0x20;
	/**
	 * -1 makes equalsGateway return false until a non-negative id is set.
	 */
	private int portalObjectId = -1;
	private int userId = 0;
	private int pageId = -1;
	private int communityId = 0;
	private int portalObjectType = PT_CLASSIDS.PT_GADGET_ID;

	/**
	 * Access to the public portal gateway. The baseURI for a gadget will be
	 * the return URI provided by the IPortletRequest.getReturnURI() method and
	 * the return object id can be retrieved from the IPortletRequest.
	 * @param id
	 * @param portalBaseURI
	 */
	public PortalGateway(PortalId id, String portalBaseURI)
	{
		portalObjectId = id.objectId;
		this.portalBaseURI = portalBaseURI;
	}

	/**
	 * Return an URL appropriate for executing a portal gateway operation.
	 * @param url
	 * @return the gatewayed URL
	 */
	public String gateway(String url)
	{
		String gatewayEncodedURL = url.replace(':',';');
		gatewayEncodedURL = gatewayEncodedURL.replaceAll("//","/");
		// portalBaseURI must not be null here; if it is, the StringBuffer constructor throws.
		StringBuffer gw = new StringBuffer(portalBaseURI);

		// The order of fields is flags, user, object, page, community, type. With the defaults and
		// object 7 that gives "_32_0_7_-1_0_43".
		gw.append('_').append(gatewayFlags).append('_').append(userId);
		gw.append('_').append(portalObjectId).append('_').append(pageId);
		gw.append('_').append(communityId).append('_').append(portalObjectType);

		gw.append('/').append(gatewayEncodedURL);
		return gw.toString();
	}

	/**
	 * Return the base URL for this instance. Useful if the base query parameters
	 * are determined after rather than before the request and it is necessary
	 * to append the query to the URL.
	 * @return the gateway base URL
	 */
    public String getGatewayBaseURL() 
	{
		// With an empty target the result ends in a trailing slash, so a path or query can be
		// appended to it.
		return gateway("");
	}

	/**
	 * Return an URI appropriate for executing a portal gateway operation.
	 * @param url
	 * @return the gatewayed URL
	 */
	public String gateway(URL url)
	{
		return gateway(url.toExternalForm());
	}


	/**
	 * Return an URI appropriate for executing a portal gateway operation on
	 * the content server.
	 * @param url
	 * @return the gatewayed URL
	 * @throws MalformedURLException
	 */
	public String gatewayContentURL(String url) throws MalformedURLException
	{
		// Puts the relative url after the configured ContentServerUrl. A missing property gives
		// "null/..." and an invalid result throws MalformedURLException.
		return gateway(new URL(ContentSystem.getProperty("ContentServerUrl") + '/' + (url.startsWith("/") ? url.substring(1) : url)));
	}
	
	/**
	 * Returns the flags to pass with the gateway URL.
	 * @return gatewayFlags (defaults to 32)
	 */
	public int getGatewayFlags() {
		return gatewayFlags;
	}

	/**
	 * Returns the portal object id (usually a gadget id).
	 * @return portalObjectId
	 */
	public int getPortalObjectId() {
		return portalObjectId;
	}

	/**
	 * Returns the userId to pass with the gateway URL.
	 * @return userId (defaults to 0)
	 */
	public int getUserId() {
		return userId;
	}

	/**
	 * Returns the pageId to pass with the gateway URL.
	 * @return pageId (defaults to -1)
	 */
	public int getPageId() {
		return pageId;
	}

	/**
	 * Returns the communityId to pass with the gateway URL.
	 * @return communityId (defaults to 0)
	 */
	public int getCommunityId() {
		return communityId;
	}

	/**
	 * Returns the portal object type to pass with the gateway URL.
	 * @return portalObjectType (defaults to 43)
	 */
	public int getPortalObjectType() {
		return portalObjectType;
	}

    /**
     * Returns whether an incoming request was from this gateway
     *
     * @param gatewayRequest The request to check
     * @return True if this gateway processed the request
     */
    public boolean equalsGateway(IPortletRequest gatewayRequest)
    {
        final URL returnURL = gatewayRequest.getReturnURI();
        final String urlStr = returnURL.toExternalForm();

        // A null base or a negative object id means nothing can match.
        if(urlStr != null && portalBaseURI != null && portalObjectId >= 0)
        {
            String urlPattern = portalBaseURI;
            if(urlStr.indexOf(urlPattern) == 0)
            {
                try
                {
                    int portletId = gatewayRequest.getPortletID();
                    return portletId == portalObjectId;
                }
                catch (Exception e)
                {
					// if the portlet id cannot be read, assume equality
					return true;
                }
            }
        }
		// there was no valid URL
		else return false;
		
		// there was a baseURL mismatch
    	return false;
    }

    
	/**
	 * Sets the flags to pass with the gateway URL
	 * @param gatewayFlags (accepts 0, 8, 16, and 32 as values)
	 */
	public void setGatewayFlags(int gatewayFlags) {
		// Any value other than 0, 8, 16 or 32 is rejected and the current flags stay as they were.
		switch (gatewayFlags)
		{
			case 0:
			case 8:
			case 16:
			case 32:
				this.gatewayFlags = gatewayFlags;
				break;
			default:
				throw(
					new IllegalArgumentException(
						"Only values of 0, 8, 16, or 32 are accepted for "
							+ "method PortalGatewayURL.putGatewayFlags(int)"));

		}
	}

	/**
	 * Sets the portal object ID to pass with the gateway URL.
	 * @param portalObjectId
	 */
	public void setPortalObjectId(int portalObjectId) {
		this.portalObjectId = portalObjectId;
	}

	/**
	 * Sets the userId to pass with the gateway URL.
	 * @param userId
	 */
	public void setUserId(int userId) {
		this.userId = userId;
	}

	/**
	 * Sets the pageId to pass with the gateway URL.
	 * @param pageId
	 */
	public void setPageId(int pageId) {
		this.pageId = pageId;
	}

	/**
	 * Sets the communityId to pass with the gateway URL.
	 * @param communityId
	 */
	public void setCommunityId(int communityId) {
		this.communityId = communityId;
	}
	
	/**
	 * Sets the portalObjectType to pass with the gateway URL.
	 * @param portalObjectType
	 */
	public void setPortalObjectType(int portalObjectType) {
		this.portalObjectType = portalObjectType;
	}

	public String getPortalBaseURI() {
		return portalBaseURI;
	}
}
