package com.lansadex.content.mbeans.configuration;

import com.lansadex.content.management.AbstractContentManagementBean;
import com.lansadex.content.util.config.Resources;
import com.lansadex.content.util.config.XmlConfig;
import com.lansadex.content.util.crypto.CryptoUtil;
import com.lansadex.content.util.file.FileUtilities;
import com.lansadex.openfoundation.util.XPEnvironment;
import com.lansadex.xpshared.config.ConfigPathResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfigurationImpl extends AbstractContentManagementBean
	implements ConfigurationImplMBean, Configuration {

	private static final Log LOG = LogFactory.getLog(ConfigurationImpl.class);

	private Properties properties;
	
	private String propertyFileLocation = "./";

	private static final String PROPERTY_FILE_NAME = "content.properties";
	
	
        public static final String PROPERTY_FILE_PATH_KEY = "com.lansadex.configFile";
	public static final String PROPERTY_FILE_PATH_KEY2 = "com.hablador.configFile";

        /**
         * Uses the property @"com.lansadex.customConfigFile"@ 
         * This property can be specified in content.properties. The value of this
         * property is the path to custom file(s) that will be used. Multiple
         * files can be added by seperating them with a ";".
         */
        public static final String CUSTOM_PROPERTY_FILE_PATH_KEY = "com.lansadex.customConfigFile";	

    protected void startService() throws Exception {
         load();        
    }

	/**
	 * Load the property file from a common accessable place, then any custom
	 * property files listed in pthome.xml and in the
	 * @"com.lansadex.customConfigFile"@ property.
	 */
	public void load()
		throws MBeanException, InstanceNotFoundException {
		
		debug(System.getProperties());
		// System properties act only as defaults, so a key in any loaded file hides the system
		// value of the same name without replacing it.
		properties = new Properties(System.getProperties());
		File propertyFile = findPropertyFilePath();
		try {
			// The stream is not closed if load throws, and the failure stops the whole load with
			// the file path as the message.
			FileInputStream propStream = new FileInputStream(propertyFile);
			properties.load(propStream);
			propStream.close();
		} catch (IOException io) {
			throw new MBeanException(io, propertyFile.getAbsolutePath());
		}

		LOG.info("Configuration file loaded: " + propertyFile);
		debug(properties);

      // *** 1. Look for pthome.xml using the PT_HOME environment variable
      // *** 2. Load any custom properties files listed for ptcs 6.4 in pthome.xml
      try 
	  {
		 // Any failure here, including a missing PT_HOME or pthome.xml, is swallowed so startup
		 // goes on with only the main file.
		 String path = XPEnvironment.GetEnvironmentVariable("PT_HOME");
	     XmlConfig config = new XmlConfig(new File(path,"pthome.xml"));
	     String xpath = "product[@name='ptcs']/";
	     xpath += "install[@version='6.4']/";
	     xpath += "properties";
	     Iterator iter = config.getElements(xpath).iterator();
	     while (iter.hasNext()) 
		 {
	         XmlConfig element = (XmlConfig)iter.next();
		     // Each listed file is tried on its own, so one unreadable file does not stop the
		     // others; later files override earlier keys.
		     try 
			 {
			    File custom = new File(element.getFilePath());
			    InputStream stream = new FileInputStream(custom);
			    properties.load(stream);
			    stream.close();
			    LOG.info("Custom configuration file loaded: "+custom);
			    debug(properties);	
	         } catch(Throwable x) {
		 }
	     }
	  } catch (Throwable x) {
	  }


      // Load the custom property files listed in CUSTOM_PROPERTY_FILE_PATH_KEY, separated by ";"
      try 
	  {
	     // The list is read after the earlier loads, so any loaded file can supply it. An empty
	     // value gives no tokens and loads nothing.
	     String paths = getProperty(CUSTOM_PROPERTY_FILE_PATH_KEY,"");
		 StringTokenizer tokens = new StringTokenizer(paths,";");
		 // As with the pthome.xml list, each file is tried on its own, so one failing file does
		 // not stop the files listed after it.
		 while (tokens.hasMoreTokens()) 
		 {
		    File file = new File(tokens.nextToken());
		    try {
	  	    FileInputStream oog = new FileInputStream(file);
		    properties.load(oog);
		    oog.close();
		    LOG.info("Custom configuration file loaded: "+file);
		    debug(properties);	
		    } catch(Throwable x) {
		       LOG.warn("Custom configuration file not loaded: "+file, x);
		    }
		 }
      } catch(Throwable anything) { }
	}

	/**
	 * Searches for the content.properties file. Stores this file's directory as the
	 * property file location and returns the file.
	 * <p>
	 * The order of file resoulution is:<br>
	 * &nbsp;&nbsp;1. Fully qualified setting - @"com.lansadex.configFile"@ or @"com.hablador.configFile"@.<br/>
	 * &nbsp;&nbsp;2. The ptcs 6.4 path and config path from pthome.xml.<br/>
	 * &nbsp;&nbsp;3. The content.properties file in the current directory.<br/>
	 */
	private File findPropertyFilePath() throws InstanceNotFoundException {
		// Holds candidate paths joined by ';', tried in order by Resources.getResource.
		StringBuffer searchPaths = new StringBuffer(100);

		// 1.1.1. Get the property for 'propertyFileLocationProperty'
		String filePath = getProperty(PROPERTY_FILE_PATH_KEY);
		if(filePath != null)
			filePath = filePath.trim();

		LOG.info(PROPERTY_FILE_PATH_KEY + "=" + filePath + "\n");
		// The second key is consulted only when the first is missing or blank after trimming.
		if (filePath == null || filePath.length() == 0) {
		    filePath = getProperty(PROPERTY_FILE_PATH_KEY2);		    
		    if(filePath != null) filePath = filePath.trim(); 	
		}

		if (filePath == null || filePath.length() == 0) {
            // Use ConfigPathResolver to find the path from pthome.xml
            try { 
                  // pthome.xml
                  String path   = ConfigPathResolver.GetProductPath("ptcs", "6.4");
                  String config = ConfigPathResolver.GetProductConfigPath("ptcs", "6.4");                  
                  // If either part is null the result contains the text "null", which is non-empty
                  // and passes the check below.
                  filePath = path+config; 
                  
                  if(filePath != null) filePath = filePath.trim();                  
                  LOG.info("From pthome.xml=" + filePath + "\n");
            } catch (Throwable t) { LOG.error("Error using pthome.xml" +
                  "Check that PT_HOME environment variable is set to the Lansadex portal install directory, " +
                  "pthome.xml exists, and that path and configpath are set correctly for ptcs version 6.4", t); }
            
            if (filePath!=null && filePath.length()>0) {
            	// The resolved path is written back under the first key so later readers of that
            	// key see the file actually chosen.
            	setProperty(PROPERTY_FILE_PATH_KEY,filePath + File.separator + PROPERTY_FILE_NAME);
            	filePath = getProperty(PROPERTY_FILE_PATH_KEY);
            }
		}
		
		if (filePath != null && filePath.trim().length() > 0)
			searchPaths.append(filePath.trim()).append(';');
		
		// 1.1.5. Search for 'content.properties' in current directory...
        searchPaths.append(PROPERTY_FILE_NAME).append(';');

		LOG.info("Search paths: " + searchPaths);

		Object propertyResource = Resources.getResource(
			searchPaths.toString());

		// Anything other than a File, including null, counts as not found.
		if(!(propertyResource instanceof File))
			throw new InstanceNotFoundException(
				"Configuration file not found: " +
				PROPERTY_FILE_NAME);

		File propertyFile = (File)propertyResource;
        // 1.1.21. Set Property File Location...
		filePath = propertyFile.getPath();
		// Backslashes become forward slashes before the directory is taken; store() later appends
		// '/' to it.
		filePath = filePath.replace( '\\' , '/' );
        setPropertyFileLocation(
			FileUtilities.getDirectoryFromPath(filePath));
		
        return propertyFile;
	}

	protected void stopService() throws Exception {
		// Shutdown writes current properties back to disk; a failure surfaces as an MBeanException
		// from stopService.
		store();
	}//stopService()
	
	/**
	 * Store the property file into the default location under a new name. This 
	 * can fail due to permissions. This method is called when shutting down to
	 * persisted configuration changes.
	 * 
	 * @throw MBeanException if the save operation failed.
	 */
	public void store()
		throws MBeanException {

		FileOutputStream out = null;
		try {
			// Writes to a separate file beside the main one, so content.properties itself is never
			// overwritten.
			File file = new File(propertyFileLocation + '/'
				+ "custom.content.properties");
			out = new FileOutputStream(file);
			// Properties.store writes only this object's own entries, not the system-property
			// defaults.
			properties.store(out, "Property file generated from ConfigurationMBean");
		} catch (IOException io) {
			throw new MBeanException(io);
		} finally {
			try {
				// If the stream was never opened, out is null and the resulting exception is
				// swallowed here.
				out.close();
			} catch (Exception e) {
			}
		}		
	}

	public void setPropertyFileLocation(String fileLocation) {
		this.propertyFileLocation = fileLocation;
	}

	
	public String getPropertyFileLocation() {
		return this.propertyFileLocation;
	}
	
	public boolean getBoolProperty(String key, boolean defaultValue) {
		boolean flag = defaultValue;
		String flagStr = getProperty(key);
		if (flagStr != null) {
			flagStr = flagStr.trim();
			// Any text other than "true" (ignoring case) yields false, not the default; only a
			// missing key yields the default.
			flag = Boolean.valueOf(flagStr).booleanValue();
		}			
		return flag;
	}
	
	public Object setBoolProperty(String key, boolean value) {
		return setProperty(key, value ? "true" : "false");
	}

	public int getIntProperty(String key, int defaultValue) {
		// A missing key parses the default string; non-numeric text also falls back to the
		// default.
		try {
			return Integer.parseInt(
		getProperty(key, String.valueOf(defaultValue)));
		} catch (Throwable x) {
			return defaultValue;
		}		
	}
	
	public Object setIntProperty(String key, int value) {
		return setProperty(key, Integer.toString(value));
	}
	
	public String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}
	
	public Object setProperty(String key, String value) {
		return properties.setProperty(key, value);
	}

	public String getPassword(String key, String defaultValue) {
		try {
			// The key itself is the fallback so a missing entry can be told apart; a value equal
			// to the key is treated as unset.
			String value = getProperty(key, key.trim());
			if (value != null)
				value = value.trim();
			if (value == null || value.length() == 0 || value.equals(key))
			return defaultValue;
		// Any decryption failure returns the default rather than throwing.
		return CryptoUtil.decrypt(value);
		}	catch (Throwable t) {
			return defaultValue;
		}
	}
	
	public Object setPassword(String key, String value) {
		return setProperty(key, CryptoUtil.encrypt(value));
	}
	
	public String[] getPropertiesStr() {
		// Includes only explicitly set entries, not inherited system-property defaults.
		Set set = properties.entrySet();
		String[] result = new String[set.size()];
		int i = 0;
		for(Iterator iter = set.iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry)iter.next();
			result[i++] = entry.getKey().toString() + '='
				+ entry.getValue().toString();
		}
		return result;
	}

	public Properties getProperties() {
		return properties;
	}

	/**
	 * Guards the call so the properties are not passed to the logger unless debug is on.
	 */
	private static void debug(Object o) {
		if(LOG.isDebugEnabled()) {
			LOG.debug(o);
		}
	}
}
