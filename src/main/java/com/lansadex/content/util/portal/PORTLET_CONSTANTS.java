package com.lansadex.content.util.portal;

/**
 * Names of the query parameters that clickbacks carry.
 */
public final class PORTLET_CONSTANTS
{
    /**
     * Query parameter passed by clickbacks from a gadget
     */
    public static final String PT_GADGET_ID = "PT-Gadget-ID";
    /**
     * Query parameter passed by clickbacks from a community
     */
    public static final String PT_COMMUNITY_ID = "PT-Community-ID";
}
