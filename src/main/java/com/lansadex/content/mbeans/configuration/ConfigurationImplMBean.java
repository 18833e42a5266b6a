package com.lansadex.content.mbeans.configuration;

import com.lansadex.content.management.AbstractContentManagementBeanMBean;

import java.util.Properties;

import javax.management.PersistentMBean;

/**
 * Represent configuration information for the Pluto content service. This
 * MBean also implements the PersistentMBean to allow it to store data across
 * server restarts. It also provides delegate methods to java.util.Properties
 * object that is loaded from disk.
 */
public interface ConfigurationImplMBean 
	extends AbstractContentManagementBeanMBean,
			PersistentMBean {

	/**
	 * Set the file location for the persisted property file. This method is called
	 * to save when the <code>store</code> method on the PersistentMBean interface
	 * is called.
	 * 
	 * @param fileLocation file path to the file.
	 */
	void setPropertyFileLocation(String fileLocation);
	
	/**
	 * Get the file location for the persisted property file. This method is called
	 * to load the configuration from disk when the <code>load</code> method on the
	 * PersistentMBean interface is called.
	 * 
	 * @return fileLocation file path to the file.
	 */
	String getPropertyFileLocation();
	
	/**
	 * Returns an boolean representation of the property specified by the key
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	boolean getBoolProperty(String key, boolean defaultValue);
	/**
	 * Sets a boolean property.
	 * @param key
	 * @param value
	 * @return
	 */
	Object setBoolProperty(String key, boolean value);
	/**
	 * Returns an int representation of the property specified by the key
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	int getIntProperty(String key, int defaultValue);
	/**
	 * Sets an int property.
	 * @param key
	 * @param value
	 * @return
	 */
	Object setIntProperty(String key, int value);
	
	/**
	 * Returns a value for the key given or the default value if the key is not
	 * found
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	String getProperty(String key, String defaultValue);
	/**
	 * Returns the StringK value for the given key
	 * @param key
	 * @return
	 */
	String getProperty(String key);

	/**
	 * Sets a String property.
	 * @param key
	 * @param value
	 * @return
	 */
	Object setProperty(String key, String value);

	/**
	 * Returns the decrypted String for a password, or the default value if it
	 * is not set or cannot be decrypted.
	 * @param key
	 * @return
	 */
	String getPassword(String key, String defaultValue);
	/**
	 * Sets an encrypted String property.
	 * @param key
	 * @param value
	 * @return
	 */
	Object setPassword(String key, String value);
	
	/**
	 * Returns an array of properties in a key=value format 
	 * @return
	 */
	String[] getPropertiesStr();
	
	/**
	 * Returns the obtained properties.
	 * @return
	 */
	Properties getProperties();

	
}
