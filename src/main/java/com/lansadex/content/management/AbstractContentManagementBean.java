/*
 * Gives content management MBeans a fixed lifecycle: the registration callbacks move a bean from
 * preregistered to registered, then init, start, stop and destroy each check the current state,
 * run a subclass hook and advance the state. The server and this bean's name come from
 * registration, and the configuration MBean is reached through a proxy built on that server.
 */
package com.lansadex.content.management;

import com.lansadex.content.mbeans.configuration.ConfigurationImplMBean;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Base implementation of a Content Management MBean.
 */
public abstract class AbstractContentManagementBean implements AbstractContentManagementBeanMBean
{

	private MBeanServer server;
	
	/**
	 * The mode state.
	 * Valid values are
	 * <ul>
	 * <li>-1: preregistered
	 * <li>0: registered
	 * <li>1: initialized
	 * <li>2: started
	 * <li>3: stopped
	 * <li>4: destroyed
	 * </ul>
	 */
	private int state = -1;
	private ObjectName thisName;
	private ObjectName configurationMBeanName;
	private ConfigurationImplMBean configurationMBean;
	
	protected AbstractContentManagementBean()
	{
		// Starts from the server of the MBeanServerStartup static instance, so one must be
		// constructed before any subclass; preRegister later replaces it with the registering
		// server.
		this.server = MBeanServerStartup.mbeanServerStartup.getMBeanServer();
	}
	
	protected final MBeanServer getMBeanServer()
	{
		return server;
	}
	
	final void setMBeanServer( MBeanServer server )
	{
		this.server = server;
	}
	
	// MBeanRegistration
	public ObjectName preRegister(MBeanServer server, ObjectName thisName) throws Exception
	{
		this.server = server;
		this.thisName = thisName;
		return this.thisName;
	}
	
	public void postRegister( Boolean result )
	{
		// A failed registration resets the bean to preregistered and drops the server and name, so
		// init will refuse to run.
		if (result.booleanValue()) state = 0;
		else
		{
			this.server = null;
			this.thisName = null;
			state = -1;
		}
	}

	public void preDeregister() throws Exception
	{
		this.server = null;
		this.thisName = null;
	}

	public void postDeregister(){}
	
	protected void initService()
	{
	}
			
	public final void init()
	{
		if (state != 0) throw new IllegalStateException("state is " + state);
		// The state becomes initialized before initService runs, so an exception from the hook
		// still leaves the bean initialized.
		state = 1;
		initService();
	}
	
	protected abstract void startService() throws Exception;

	public final void start() throws Exception
	{
		// Allowed after init or after stop, so a stopped bean can be restarted; the state becomes
		// started only if startService returns without throwing.
		if (!(state == 1 || state == 3)) throw new IllegalStateException("state is " + state);
		startService();
		state = 2;
	}

	protected abstract void stopService() throws Exception;
	
	public final void stop() throws Exception
	{
		if (state != 2) throw new IllegalStateException("state is " + state);
		stopService();
		state = 3;
	}

	protected void destroyService()
	{
	}
	
	public final void destroy()
	{
		// Only a stopped bean can be destroyed, so a started one must be stopped first.
		if (state != 3) throw new IllegalStateException("state is " + state);
		destroyService();
		state = 4;
	}
	
	public int getState()
	{
		return state;
	}
	
	public boolean isStarted()
	{
		return (state == 2);
	}
	
	/**
	 * Returns a proxy for another MBean that is running in the same MBeanServer.
	 * @see com.lansadex.content.management.StandardMBeanProxy#create
	 * @param mbeanClass The MBean interface that the target MBean implements
	 * @param thisName The ObjectName of the MBean
	 * @return an MBean proxy.
	 */
	protected Object getProxy( Class mbeanClass, ObjectName thisName )
	{
		return StandardMBeanProxy.create( mbeanClass, server, thisName );
	}

	private static Class configurationImplMBeanClass;
	
	public void setConfigurationObjectName( ObjectName name )
	{
		this.configurationMBeanName = name;
		// The configuration interface class is loaded by name once and cached in the static field;
		// the proxy is built on the server this bean holds.
		this.configurationMBean = (ConfigurationImplMBean) getProxy( configurationImplMBeanClass == null ? (configurationImplMBeanClass = loadClass( "com.lansadex.content.mbeans.configuration.ConfigurationImplMBean" )) : configurationImplMBeanClass, configurationMBeanName );
	}
	
	public ObjectName getConfigurationObjectName()
	{
		return configurationMBeanName;
	}
	
	protected ConfigurationImplMBean getConfigurationImplMBean()
	{
		return this.configurationMBean;
	}
	
	public ObjectName getName()
	{
		return thisName;
	}
	
	static Class loadClass( String className )
	{
		try
		{
			return Class.forName( className );
		}
		catch( ClassNotFoundException x )
		{
			// Turns the checked lookup failure into an unchecked error so callers need not declare
			// it.
			throw new NoClassDefFoundError( x.getMessage() );
		}
	}
}
