/*
 * Locates the workflow server for the remoting layer by building one service address from the
 * WorkflowServerBaseURL property, with path /wfserver and BURLAP type. The address is built on the
 * first successful lookup and cached in the instance, so later calls return it without reading the
 * property again. A missing or unparsable property makes the lookup return null, and the property
 * is read again on the next call.
 */
package com.lansadex.content.data.external;

import com.lansadex.content.ContentSystem;
import com.lansadex.hydrogen.remoting.ServiceAddress;
import com.lansadex.hydrogen.remoting.ServiceLocator;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkflowServiceLocator implements ServiceLocator
{
	private static final Log LOG = LogFactory.getLog(class$("com.lansadex.content.data.external.WorkflowServiceLocator")); //$NON-NLS-1$
	
	public ServiceAddress[] findServices(String name)
	{
		// The service name is not used; every lookup yields the same single address.
		if (workflowAddress == null)
		{
			String workflowUriStr = ContentSystem.getProperty("WorkflowServerBaseURL");
			LOG.info("Using property WorkflowServerBaseURL = " + workflowUriStr);
			if (workflowUriStr == null) {
				LOG.error("WorkflowServerBaseURL property not set.");
				return null;
			}
			
			try {
				URI workflowUri = new URI(workflowUriStr);
				
				workflowAddress = new ServiceAddress(workflowUri.getScheme(), 
						workflowUri.getHost(), workflowUri.getPort(), "/wfserver", ServiceAddress.Type.BURLAP);
				
				LOG.info("Using workflow URI " + workflowUri + " in WorkflowServiceLocator.");
			}
			catch (URISyntaxException uriSyntax)
			{
				LOG.error("Unable to interpret WorkflowServerBaseURL property " + workflowUriStr);
				return null;
			}
		}
		
		return new ServiceAddress[] { workflowAddress };
	}

	/**
	 * The host argument is ignored and the lookup falls back to the property-based address.
	 */
	public ServiceAddress[] findServices(InetAddress host, String name)
	{
		return findServices(name);
	}
	
    /**
     * Loads a class by name, turning ClassNotFoundException into NoClassDefFoundError. It is used
     * here to obtain the logger.
     */
    static Class class$(String x0)
    {
        try
        {
            return Class.forName(x0);
        }
        catch(ClassNotFoundException x1)
        {
            throw new NoClassDefFoundError(x1.getMessage());
        }
    }
	
	
	/**
	 * Null until a findServices call parses the property successfully.
	 */
	private ServiceAddress workflowAddress;

	
}
