package com.lansadex.content.mbeans.portal;

import com.lansadex.content.management.AbstractContentManagementBeanMBean;
import com.lansadex.content.util.portal.PortalGateway;
import com.lansadex.remote.portlet.IPortletRequest;

public interface PortalConnectorImplMBean extends AbstractContentManagementBeanMBean {

	/**
	 * Enables or disables workflow. This attribute is stored as
	 * a configuration property.
	 * 
	 * @param enabled if true then the workflow is enabled
	 */
	public void setWorkFlowEnabled(boolean enabled);
	
	/**
	 * Gets the current state of workflow.
	 * 
	 * @return bloolean true if the workflow is enabled.
	 */
	public boolean getWorkFlowEnabled();

	/**
	 * Gets the WorkList gateway.
	 * 
	 * @return WorkList gateway, or null if workflow is disabled
	 * 
	 * @throws IllegalStateException If the MBean is not started or the
	 * 			gateway is not set up.
	 */
	PortalGateway getMyActivitesGateway() throws IllegalStateException;

	/**
	 * Builds a content server gateway against the given portal URI; throws IllegalStateException
	 * if the MBean is not started or its id is unset.
	 */
	PortalGateway getContentServerGateway(String baseURI)
			throws IllegalStateException;
	/**
	 * Gets the content server gateway
	 * 
	 * @return the content server gateway
	 * @throws IllegalStateException if this MBean is not started
	 */
	PortalGateway getContentServerGateway() throws IllegalStateException;

	/**
	 * Sets the portal base URI used by the no-argument gateway getters; it should end where the
	 * portal argument marker begins.
	 */
	void setPortalBaseURI(String baseURI);
	
	String getPortalBaseURI();

	/**
	 * Sets the base URI from the request's return URL only if none is set yet.
	 */
	void captureGatewayURL(IPortletRequest portletRequest);

}
