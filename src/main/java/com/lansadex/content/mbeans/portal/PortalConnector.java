/*
 * Gives the portal connector MBean interface a second name and adds no members of its own.
 */
package com.lansadex.content.mbeans.portal;

public interface PortalConnector extends PortalConnectorImplMBean{
	
}
