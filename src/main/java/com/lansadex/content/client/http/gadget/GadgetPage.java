/*
 * Page model for gadgets. It adds a pop-up flag, which GadgetClient sets, and fixed name-length
 * limits to the portal page. It also offers a static lookup of the portal's return address for the
 * current request.
 */
package com.lansadex.content.client.http.gadget;

import com.lansadex.content.client.http.HttpClient;
import com.lansadex.content.client.http.PortalPage;
import com.lansadex.remote.portlet.IPortletContext;
import com.lansadex.remote.portlet.IPortletRequest;
import com.lansadex.remote.portlet.PortletContextFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GadgetPage extends PortalPage {
    public GadgetPage( String handle ) {
        super( handle );
    }

    public GadgetPage( HttpClient client ) {
        super( client );
    }

    /**
     * Builds a portlet context for the request and returns its return URI as a string. A request
     * without portlet data has a null portlet request here, and this call then throws a
     * NullPointerException.
     */
    public static String getPortalRef( HttpServletRequest request, HttpServletResponse response ) {
        IPortletContext portletContext = PortletContextFactory.createPortletContext( request, response );
        IPortletRequest portletRequest = portletContext.getRequest();
        return portletRequest.getReturnURI().toExternalForm();
    }

    public boolean isPopUp() {
        return popUp;
    }

    /**
     * Package-private so GadgetClient.updatePage can copy the client's flag into it.
     */
    boolean popUp = false;

    public static final int MAX_ITEM_NAME = 30;
    public static final int MAX_USER_NAME = 20;
    public static final int MAX_STAGE_NAME = 25;
    public static final int MAX_TYPE_NAME = 25;
    public static final int MAX_GADGET_NAME = 25;
    public static final int MAX_FOLDER_NAME = 25;
}
