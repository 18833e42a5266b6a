package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.util.portal.CommunityId;
import com.lansadex.content.util.portal.PortletId;

import java.net.URL;

/**
 * <p>This interface provides APIs needed in order to spawn and test portlet configs
 * and portlet community configs.
 *
 */

public interface PortletToolbox {
    /**
     * This method creates and returns an instance of a PortletConfig
     * associated with a portlet.
     *
     * @param portletId the unique portlet identifier
     * @return a PortletConfig
     */
    PortletConfig createPortletConfig(PortletId portletId)
    throws DataException;

    /**
     * This method creates a CommunityPortletConfig for the given PortletId,
     * CommunityId and position.
     *
     * @param portletId the unique portlet identifier
     * @param communityId the community identifier
     * @param position the position
     * @return a CommunityPortletConfig for the combination
     */
    CommunityPortletConfig createCommunityPortletConfig(PortletId portletId, CommunityId communityId, int position)
    throws DataException;

    /**
     * This method returns the PortletConfig for the given portlet.
     *
     * @param portletId the unique portlet identifier
     * @return a PortletConfig
     */
    PortletConfig getPortletConfig(PortletId portletId)
    throws DataException;

    /**
     * This method returns the CommunityPortletConfig for the given PortletId,
     * CommunityId and position.
     *
     * @param portletId the unique portlet identifier
     * @param communityId the community identifier
     * @param position the position
     * @return a CommunityPortletConfig for the combination
     */
    CommunityPortletConfig getCommunityPortletConfig(PortletId portletId, CommunityId communityId, int position)
    throws DataException;

    /**
     * getURL returns a URL for the portlet identified by the given PortletId,
     * CommunityId and position.
     *
     * @param portletId the unique portlet identifier
     * @param communityId the community identifier
     * @param position the position
     * @return the generated URL
     * @throws DataException if the URL cannot be generated
     */
    URL getURL(PortletId portletId, CommunityId communityId, int position)
    throws DataException;
}
