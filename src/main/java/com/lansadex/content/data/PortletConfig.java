package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.util.portal.CommunityId;
import com.lansadex.content.util.portal.PortletId;

import java.util.List;

/**
 * <p>A portlet configuration is a set of data that generates a reference to a
 * portal.  The config typically exists in the context of a folder.
 *
 * <p>
 * A PortletConfig refers to an internal item and the folder in which the
 * representative portlet lives.
 *
 */
public interface PortletConfig
extends Folderable, Editable, Unique {

    /**
     * This method returns the name of the portlet.
     *
     * @return the name of the portlet
     * @throws DataException if a Portlet cannot be found
     */
    String getPortletName()
    throws DataException;

    /**
     * This method returns the portal identifier of the portlet associated
     * with the PortletConfig.
     *
     * @see com.lansadex.content.data.PortletToolbox#createPortletConfig
     * @see com.lansadex.content.data.PortletToolbox#getPortletConfig
     *
     * @return the portlet identifier for this PortletConfig.
     */
    PortletId getPortletId();
    
    /**
     * This method gets the associated item of this portlet configuration.
     * 
     * @return the associated item
     * @throws DataException
     */
    Publishable getItem()
    throws DataException;
    
    /**
     * This method sets the item to function as the underlying portlet.
     *
     * @param item the item to be referenced
     */
    void setItem(Publishable item)
    throws DataException;
    
    /**
     * @see #setFolder(Folder)
     */
    Folder getFolder()
    throws DataException;
    
    /**
     * This method sets the underlying reference to the folder in which this
     * portlet exists.
     *
     * @param folder the folder to be referenced
     */
    void setFolder(Folder folder)
    throws DataException;

    /**
     * This method returns the list of CommunityPortletConfigs of this
     * PortletConfig.
     *
     * @return a list of CommunityPortletConfigs
     */
    List getCommunityPortletConfig()
    throws DataException;

    /**
     * This method returns the CommunityPortletConfigs of this PortletConfig
     * for the given community.
     *
     * @param communityId the community in question
     * @return a list of CommunityPortletConfigs
     */
    List getCommunityPortletConfig(CommunityId communityId)
    throws DataException;

    /**
     * This method sets whether community configuration is enabled for this
     * portlet.
     *
     * @param enable is true if the portlet is enabled for the community, or
     * false if it is not.
     */
    void enableCommunityConfig(boolean enable);

    /** 
     * This method returns whether community configuration is enabled.
     * 
     * @return true if enabled, otherwise false
     */
    boolean isCommunityConfigEnabled();
}
