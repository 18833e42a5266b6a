/*
 * Creates the single process-wide holder of the MBean server, registers the configuration, publish
 * scheduler and portal connector MBeans under fixed names, and hands out proxies to them. The
 * constructor stores itself in a static field that the static getters and the management beans
 * read, so it must run before any of them. The configuration MBean has to be registered and
 * started first, because the publish scheduler reads a property from it and both other beans are
 * given its name before their own init and start. The optional MX4J HTTP adaptor exposes the
 * server over HTTP and is shut down by stop.
 */
package com.lansadex.content.management;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.mbeans.configuration.ConfigurationImpl;
import com.lansadex.content.mbeans.configuration.ConfigurationImplMBean;
import com.lansadex.content.mbeans.portal.PortalConnectorImpl;
import com.lansadex.content.mbeans.portal.PortalConnectorImplMBean;
import com.lansadex.content.publish.mbeans.schedule.PublishSchedulerImpl;
import com.lansadex.content.publish.mbeans.schedule.PublishSchedulerImplMBean;

import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;

import mx4j.adaptor.http.HttpAdaptor;

public class MBeanServerStartup
{
	// http adaptor for JMX api
	private static final String HTTP_ADAPTOR_NAME = "ptcs.lansadex.com:service=HttpAdaptor";
	/**
	 * Instance fields rather than constants because the ObjectName constructor throws a checked
	 * exception, which the constructor passes on.
	 */
	public final ObjectName HTTP_ADAPTOR_OBJECTNAME;
	
	// configuration mbean name
	private static final String CONFIGURATION_NAME = "ptcs.lansadex.com:service=Configuration";
	public final ObjectName CONFIGURATION_OBJECTNAME;
	
	// the portal gateway mbean name
	private static final String PORTAL_GATEWAY_NAME = "ptcs.lansadex.com:service=PortalConnector";
	public final ObjectName PORTAL_GATEWAY_OBJECTNAME;
	
	// the repository publishing MBean
	private static final String PUBLISHER_SCHEDULER_NAME = "ptcs.lansadex.com:service=ContentPublishService";
	public final ObjectName PUBLISHER_SCHEDULER_OBJECTNAME;	
	
	public static MBeanServerStartup mbeanServerStartup = null;

	private MBeanServer server;

	private HttpAdaptor adaptor = null;
		
	public MBeanServerStartup() throws Exception
	{
		// Only one instance may exist; a second construction fails with a bare Exception.
		if( mbeanServerStartup != null )
		{
			throw new Exception();
		}
		
		mbeanServerStartup = this;
		server = getMBeanServer();
		HTTP_ADAPTOR_OBJECTNAME = new ObjectName( HTTP_ADAPTOR_NAME );
		PUBLISHER_SCHEDULER_OBJECTNAME = new ObjectName( PUBLISHER_SCHEDULER_NAME );
		PORTAL_GATEWAY_OBJECTNAME = new ObjectName( PORTAL_GATEWAY_NAME );
		CONFIGURATION_OBJECTNAME = new ObjectName( CONFIGURATION_NAME );
		
	}
	
	/**
	 * Stops the http adaptor
	 */
	public synchronized void stop()
	{
		if( adaptor != null )
		{
			adaptor.stop();
			// Clearing the field makes a second stop call do nothing.
			adaptor = null;
		}
	}

	/**
	 * Gets the mbean server operating in this context.
	 * 
	 * @return the MBeanServer for this app.
	 */
	public synchronized MBeanServer getMBeanServer()
	{
		// Reuses the first server found by MBeanServerFactory, passing null to match any agent,
		// and creates a new one only when none exists; the result is cached.
		if( server == null )
		{
			List servers = MBeanServerFactory.findMBeanServer( null );
			if( servers.size() > 0 )
			{
				server = (MBeanServer) servers.get( 0 );
			}
			else
			{
				server = MBeanServerFactory.createMBeanServer();
			}
		}
		return server;
	}

	public void startMx4jHttpAdaptor()
	{
		if (!ContentSystem.getBoolProperty("MX4J.HttpAdaptor.Enabled", true))
			return;

		// Any failure here, including a missing adaptor class, is caught and ignored, so startup
		// continues without the adaptor.
		try
		{
			// Counts MBeans whose class attribute equals the HttpAdaptor class name, so an adaptor
			// already registered in this server is not added twice.
			QueryExp query = Query.eq(Query.classattr(), Query.value(
					(httpAdaptorClass == null ? (httpAdaptorClass = loadClass( "mx4j.adaptor.http.HttpAdaptor" )) : httpAdaptorClass).getName()));
			int n = server.queryNames(null, query).size();

			if (n == 0)
			{
				adaptor = new HttpAdaptor();
				server.registerMBean(adaptor, HTTP_ADAPTOR_OBJECTNAME);
				// The port property defaults to the adaptor's own port, so leaving it unset keeps
				// that value.
				int port = ContentSystem.getIntProperty("MX4J.HttpAdaptor.Port", adaptor.getPort());
				adaptor.setPort(port);
				adaptor.start();
				
				ContentSystem.out.println( "Started MX4J HttpAdaptor on port " + adaptor.getPort());
			}
		}
		catch (Throwable x)
		{
		}
	}

	private static Class httpAdaptorClass;
	public Object getMBean(ObjectName mbeanName, Class mbeanInterface)
	{
		// Fails with IllegalArgumentException when the name is not registered; otherwise returns
		// an MX4J proxy implementing the given interface.
		if (!server.isRegistered(mbeanName))
		{
			throw new IllegalArgumentException(
					mbeanName + " is not registered MBean");
		}

		return mx4j.util.StandardMBeanProxy.create(mbeanInterface, server, mbeanName);
	}

	// static methods for getting proxies of running MBeans

	private static Class publishSchedulerImplMBeanClass;
	public static PublishSchedulerImplMBean getScheduler()
	{
		return (PublishSchedulerImplMBean) mbeanServerStartup.getMBean(
				mbeanServerStartup.PUBLISHER_SCHEDULER_OBJECTNAME,
				(publishSchedulerImplMBeanClass == null ? (publishSchedulerImplMBeanClass = loadClass( "com.lansadex.content.publish.mbeans.schedule.PublishSchedulerImplMBean" )) : publishSchedulerImplMBeanClass));
	}

	private static Class portalConnectorImplMBeanClass;
	public static PortalConnectorImplMBean getPortalConnector()
	{		
		return (PortalConnectorImplMBean) mbeanServerStartup.getMBean(
				mbeanServerStartup.PORTAL_GATEWAY_OBJECTNAME,
				(portalConnectorImplMBeanClass == null  ? (portalConnectorImplMBeanClass = loadClass( "com.lansadex.content.mbeans.portal.PortalConnectorImplMBean" )) : portalConnectorImplMBeanClass));
	}

	private static Class configurationImplMBeanClass;
	public static ConfigurationImplMBean getConfiguration()
	{
		return (ConfigurationImplMBean) mbeanServerStartup.getMBean(
				mbeanServerStartup.CONFIGURATION_OBJECTNAME,
				(configurationImplMBeanClass == null ? (configurationImplMBeanClass = loadClass( "com.lansadex.content.mbeans.configuration.ConfigurationImplMBean" )) : configurationImplMBeanClass));
	}

	// the configuration mbean must be started before the others

	public ConfigurationImplMBean startConfigMBean() throws Exception
	{
		server.registerMBean(new ConfigurationImpl(), CONFIGURATION_OBJECTNAME);
		ConfigurationImplMBean config = getConfiguration();
		// Uses the proxy rather than the ConfigurationImpl instance, so these calls go through the
		// MBean server.
		config.init();
		config.start();
		return config;
	}

	public PublishSchedulerImplMBean startPublishMBean() throws Exception
	{
		ConfigurationImplMBean config = getConfiguration();
		// Publishing is on unless the configuration property is false; when off, nothing is
		// registered and null is returned.
		if (config.getBoolProperty("schedule.publishing.enabled", true))
		{
			server.registerMBean(new PublishSchedulerImpl(), PUBLISHER_SCHEDULER_OBJECTNAME);
			PublishSchedulerImplMBean mbean = getScheduler();
			// The configuration name is set before init and start so the scheduler can reach the
			// configuration MBean through its proxy.
			mbean.setConfigurationObjectName(CONFIGURATION_OBJECTNAME);
			mbean.init();
			mbean.start();
			return mbean;
		}
		return null;
	}

	public void startPortalMBean() throws Exception
	{
		server.registerMBean(new PortalConnectorImpl(), PORTAL_GATEWAY_OBJECTNAME);
		PortalConnectorImplMBean mbean = getPortalConnector();
		mbean.setConfigurationObjectName(CONFIGURATION_OBJECTNAME);
		mbean.init();
		mbean.start();
	}
	
	static Class loadClass( String className )
	{
		try
		{
			return Class.forName( className );
		}
		catch( ClassNotFoundException x )
		{
			throw new NoClassDefFoundError( x.getMessage() );
		}
	}
}
