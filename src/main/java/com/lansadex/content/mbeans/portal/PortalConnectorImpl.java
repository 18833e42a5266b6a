package com.lansadex.content.mbeans.portal;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.DataAccess;
import com.lansadex.content.data.PortalToolbox;
import com.lansadex.content.data.Site;
import com.lansadex.content.management.AbstractContentManagementBean;
import com.lansadex.content.util.portal.PortalGateway;
import com.lansadex.content.util.portal.PortalId;
import com.lansadex.remote.portlet.IPortletRequest;

import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PortalConnectorImpl extends AbstractContentManagementBean
        implements PortalConnectorImplMBean {

    private final Log log = LogFactory.getLog(getClass());
    /**
     * Resolved once at class load from ContentSystem, so later property changes are not seen.
     */
    private static final  String WORK_LIST_PORTLET_WS_UUID      = ContentSystem.getProperty("WorkListPortletWebServiceUUID");
    private static final  String CONTENT_SERVER_GATEWAY_WS_UUID = ContentSystem.getProperty("ContentServerGatewayWebServiceUUID");
    private static final  String PORTAL_ARGUMENTS = "PTARGS";

    private PortalId workListWSID;
    private PortalId contentServerGatewayWSID;
    private String portalBaseURI;
    
   /**
     * Creates the <code>PortalId</code> encoders for the JSOM Portal Content service needs to connect to the
     * portal for workflow and other services.
     * 
     * @throws Exception if the encoders cannot be created or if dependent services cannot be found
     */
    protected void startService() throws Exception {
        try
        {
            // Both ids must resolve; a null from either aborts startup with an
            // IllegalStateException.
            Site site = DataAccess.getApi().getSite("Portal Gateway Loader");
            PortalToolbox tools = site.getPortalToolbox();
            
            workListWSID = tools.getPortalId(WORK_LIST_PORTLET_WS_UUID);
            if (workListWSID == null) throw new IllegalStateException("workListWSID not initialized");
            contentServerGatewayWSID = tools.getPortalId(CONTENT_SERVER_GATEWAY_WS_UUID);
            if (contentServerGatewayWSID == null) throw new IllegalStateException("contentServerGatewayWSID not initialized");                
        } catch (Exception e) {
            // the startService
            // From jmx, it will use "javax.management" , it is not easy to catch it. We log to show
            // users we can not init PortalConnectorImpl object. 
            
            log.error("************* Error creating portal gateway encoders *************");
            log.error("Please make sure that you have imported the content server portlets"); 
            log.error("into the portal, then restart content server.");
            log.error("******************************************************************");
            log.error("", e);
            // Rethrown after logging so the service still fails to start; the log explains the
            // likely cause to the operator.
            throw e; 

        }
    }

    protected void stopService()
    {
        // Clearing the ids makes the gateway getters throw until the service is started again.
        workListWSID = null;
        contentServerGatewayWSID = null;
    }
    
    public PortalConnectorImpl()
    {
        super();
    }

    public boolean getWorkFlowEnabled()
    {
        return getConfigurationImplMBean().getBoolProperty("WorkflowEnabled",true); 
    }
    
    public void setWorkFlowEnabled(boolean enabled)
    {
        getConfigurationImplMBean().setBoolProperty("WorkflowEnabled",enabled);
    }
    
    public PortalGateway getMyActivitesGateway() throws IllegalStateException
    {
        boolean enablePortalGateway = getWorkFlowEnabled();
        
        // Disabled workflow returns null before any state checks, so callers get null even when
        // the service is stopped.
        if (enablePortalGateway == false) 
            return null; 
        
        else 
        {
            if (!isStarted()) throw new IllegalStateException();
            if (workListWSID == null) throw new IllegalStateException("workListWSID not set yet");
            if (portalBaseURI == null) throw new IllegalStateException("portalBaseURI not set");
            // The base URI is expected to end just before the portal argument marker, as captured
            // from a return URL.
            PortalGateway gateway = new PortalGateway(workListWSID, portalBaseURI + PORTAL_ARGUMENTS);
            return gateway;
        }
    }

    public PortalGateway getContentServerGateway(String portalURI) throws IllegalStateException
    {
        if (!isStarted()) throw new IllegalStateException();
        if (contentServerGatewayWSID == null) throw new IllegalStateException("contentServerGatewayWSID not set");
        PortalGateway gateway = new PortalGateway(contentServerGatewayWSID, 
                portalURI + PORTAL_ARGUMENTS);
        // Every gateway built here is given object type 47.
        gateway.setPortalObjectType(47);
        return gateway;
    }

    public PortalGateway getContentServerGateway() throws IllegalStateException
    {
        // Checked here so a missing base URI fails with a clear message instead of producing
        // "nullPTARGS".
        if (portalBaseURI == null) throw new IllegalStateException("portalBaseURI not set");
        return getContentServerGateway(portalBaseURI);
    }

    public void setPortalBaseURI(String portalBaseURI)
    {
        this.portalBaseURI = portalBaseURI;
    }

    public String getPortalBaseURI()
    {
        return portalBaseURI;
    }

    /**
     * Helper method. This should be called form a portlet during a doViewPortletRequest call.
     * It picks the portal base URI out of a portlet request and sets this as the portal base URI for the
     * MBean.  
     * 
     * This will not override a previously set portal base URI, as the returnURL is not guaranteed to be 
     * the public default portal URL. Instead, it is just one of the URLs that point to a portal. 
     * Generally speaking, a specific farm level portal URL would be used.  
     *  
     * @param portletRequest This should have its return URL set to the server which is being used to view
     * the content server portlet. This usually happens automatically in doViewPortlet.
     */
    public synchronized void captureGatewayURL(IPortletRequest portletRequest)
    {
        // prevent resetting the portal base URI. This is also done in case the portal connector system file impacts an
        // already registered portal
        if (getPortalBaseURI()== null)
        {
            URL returnURL = portletRequest.getReturnURI();
            if (returnURL != null)
            {
                // this code is NOT probably going to be run more than once per system execution.
                // so it is not optimized.
                String urlStr = returnURL.toExternalForm();                
                int index = urlStr.indexOf(PORTAL_ARGUMENTS);
                // A marker at index 0 would give an empty base URI, so only a positive index is
                // used.
                if (index > 0) // Intentional "no need to handle == 0"
                {
                    setPortalBaseURI(urlStr.substring(0, index));
                }
            }

        }
    }

}
