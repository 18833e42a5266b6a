package com.lansadex.content.management;

import com.lansadex.content.configuration.ConfigurationServiceDepender;

import javax.management.MBeanRegistration;
import javax.management.ObjectName;

/**
 * Base MBean Interface.
 */
public interface AbstractContentManagementBeanMBean
	 extends MBeanRegistration, ConfigurationServiceDepender
{
	/**
	 * Initialize the MBean before starting it.
	 */
	public void init();
	
	/**
	 * Start the MBean.
	 * @throws Exception if an error occurs while starting.
	 */
	public void start() throws Exception;
	
	/**
	 * Stop the MBean.
	 * @throws Exception if an error occurs while stopping.
	 */
	public void stop() throws Exception;
	
	/**
	 * Shutdown the MBean.
	 */
	public void destroy();
	
	/**
	 * Gets the mode state.
	 * Valid values are
	 * <ul>
	 * <li> -1: preregistered
	 * <li> 0: registered
	 * <li> 1: initialized
	 * <li> 2: started
	 * <li> 3: stopped
	 * <li> 4: destroyed
	 * </ul>
	 * @return the mode state.
	 */
	public int getState();
	
	/**
	 * True only while the state is 2.
	 */
	public boolean isStarted();
	
	/**
	 * The base implementation also builds a ConfigurationImplMBean proxy for this name in the same
	 * MBeanServer.
	 */
	public void setConfigurationObjectName( ObjectName name );
	
	public ObjectName getConfigurationObjectName();
	
	/**
	 * Returns the name of this MBean.
	 * @see #preRegister(MBeanServer,ObjectName)
	 * @return the name of this MBean.
	 */
	public ObjectName getName();
}
