/*
 * Holds process-wide state for the content server: configuration access, logging streams, worker
 * thread pools, a per-thread user context and the startup sequence. The static initializer runs on
 * class load: it starts the configuration MBean, reads the Zombie flag, routes out, err and debug
 * to the commons-logging Log, prepares the temp directory and sets a default locale, storing any
 * failure in exception. startup() then runs doStartup once under the class lock, wrapped in
 * ClusterStartup start and finish calls. A stored failure is rethrown on every later startup()
 * call, and a call after a successful startup returns false. Every property getter reads the
 * configuration owned by MBeanServerStartup, so it depends on the static initializer having
 * started that configuration MBean.
 */
package com.lansadex.content;

import com.bea.alui.search.indexmanager.IIndexManager;
import com.bea.alui.search.indexmanager.IndexManagerFactory;
import com.lansadex.content.data.DataAccess;
import com.lansadex.content.management.MBeanServerStartup;
import com.lansadex.content.publish.PublishToDirectoryTask;
import com.lansadex.content.publish.Publisher;
import com.lansadex.content.search.ContentDocMaker;
import com.lansadex.content.search.ContentIndexFailureStore;
import com.lansadex.content.search.SearchHelper;
import com.lansadex.content.service.webdav.WebDavServer;
import com.lansadex.content.util.UUID;
import com.lansadex.content.util.cluster.ClusterStartup;
import com.lansadex.content.util.file.FileUtilities;
import com.lansadex.content.util.io.OutputStreamDebugLogger;
import com.lansadex.content.util.io.OutputStreamErrorLogger;
import com.lansadex.content.util.io.OutputStreamInfoLogger;
import com.lansadex.dr.util.thread.DefaultThreadPool;
import com.lansadex.dr.util.thread.ThreadPool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// Referenced classes of package com.lansadex.content:
//            ContentRuntimeException, StringResource, UserContext

public final class ContentSystem
{

    /**
     * Created in the static initializer; it owns the configuration MBean used by every property
     * getter and the MBeans started in doStartup and stopped by shutdown.
     */
    private static MBeanServerStartup mbeanServerStartup;
    /**
     * Generated once when the class loads and fixed for its lifetime; getInstanceID returns it.
     */
    private static final String instanceUUID = generateUUID();
    /**
     * Volatile so the flags and the stored failure can be read without holding the startup lock.
     */
    private static volatile boolean configurationInitialized = false;
    private static volatile boolean systemInitialized = false;
    /**
     * The first failure, from the static initializer or from startup; once set, doClusterStartup
     * rethrows it instead of trying again.
     */
    private static volatile Throwable exception = null;
    /**
     * These start as the System streams and are replaced in setupLogging by autoflushing streams
     * that write to the Log.
     */
    public static PrintStream out;
    public static PrintStream err;
    public static PrintStream debug;
    public static PrintWriter outWriter;
    public static PrintWriter errWriter;
    public static String timeStampFormat;
    /**
     * A thread created by a thread that holds a UserContext starts with a new UserContext built
     * from the parent's, so a put in the child goes to its own object; other values are passed on
     * unchanged.
     */
    private static final InheritableThreadLocal userContext = new InheritableThreadLocal() {

        protected Object childValue(Object value)
        {
            if(value instanceof UserContext)
                return new UserContext((UserContext)value);
            else
                return value;
        }

    }
;
    private static String logFileLocation = "./";
    private static String tempFileLocation = "./";
    /**
     * Name under which the alternate image URL is bound inside the JNDI_CONTEXT subcontext.
     */
    private static final String IMAGE_SERVER_CONNECTION_URL_NAME = "lansadex.server.image.imageServerConnectionURL";
    private static final String JNDI_CONTEXT = "lansadex";
    /**
     * Starts empty in the static initializer and is replaced by loadSearchExclusionProperties
     * during initializeSearchServer; only its keys are consulted.
     */
    private static Properties indexingExclusionPropertiesWrapper;
    /**
     * Both pools default to DefaultThreadPool.get() and are replaced by separately sized pools in
     * doStartup unless zombie is set.
     */
    private static ThreadPool shortOperationThreadPool;
    private static ThreadPool lengthyOperationThreadPool;
    /**
     * Set only when initializeSearchServer starts the reconcile thread.
     */
    private static com.lansadex.content.search.SearchHelper.ContentReconcileThread reconcileThread;
    public static final String PRODUCTNAME = "ptcs";
    public static final String VERSION = "6.4";
    public static Log log;
    /**
     * Read from the Zombie property; when true, doStartup skips the pools, MBeans, search, image
     * URL, WebDAV and publishing setup and runs only Processor and data site initialization.
     */
    private static boolean zombie;
    /**
     * Class objects cached on first use by classForName.
     */
    static Class publisherClass;
    static Class contentSystemClass;

    public static String getInstanceID()
    {
        return instanceUUID;
    }

    /**
     * Returns true when this call performed the startup. A failure is stored, logged and rethrown
     * as a ContentRuntimeException whose message starts with the startup-failed text; an exception
     * that already carries that prefix is rethrown as is. Example: a first call fails with an
     * IOException, which is wrapped and stored; a second call gets the stored wrapper from
     * doClusterStartup, sees the prefix and rethrows it without wrapping again.
     */
    public static synchronized boolean startup()
    {
        try
        {
            return doClusterStartup();
        }
        catch(Throwable t)
        {
            exception = t;
            String message = "BEA ALI Publisher startup failed";
            if(t instanceof ContentRuntimeException)
            {
                String error = null;
                // Reading the message is guarded; if it throws, error stays null and the exception
                // is wrapped like any other.
                try
                {
                    error = t.getMessage();
                }
                catch(Throwable messageError)
                {
                    try
                    {
                        log.error(messageError);
                    }
                    catch(Throwable ignored) { }
                }
                if(error != null && error.startsWith(message))
                    throw (ContentRuntimeException)t;
            }
            log.error(message, t);
            exception = new ContentRuntimeException(message, t);
            throw (ContentRuntimeException)exception;
        }
    }

    private static boolean doClusterStartup()
        throws Throwable
    {
        // Replays a failure from an earlier startup or from the static initializer.
        if(exception != null)
            throw exception;
        if(systemInitialized)
        {
            return false;
        } else
        {
            log.info("Content server initializing...");
            // finished() sits in a finally block so the cluster is told startup ended even when
            // doStartup throws.
            ClusterStartup.starting();
            
            try
            {
                return doStartup();
            }
            finally
            {
                ClusterStartup.finished();
            }
        }
    }

    private static boolean doStartup()
        throws Throwable
    {
        // These two steps run even in zombie mode.
        Processor.initialize();
        DataAccess.getSite();
        if(!zombie)
        {
            // Pool size and queue limits come from the Max*Operations properties, falling back to
            // the DefaultThreadPool defaults.
            lengthyOperationThreadPool = (new DefaultThreadPool()).setMax(getIntProperty("MaxLengthyOperations", DefaultThreadPool.getDefaultMax())).setMaxQueued(getIntProperty("MaxQueuedLengthyOperations", DefaultThreadPool.getDefaultMaxQueued())).setDaemons(true);
            shortOperationThreadPool = (new DefaultThreadPool()).setMax(getIntProperty("MaxBackgroundOperations", DefaultThreadPool.getDefaultMax())).setMaxQueued(getIntProperty("MaxQueuedBackgroundOperations", DefaultThreadPool.getDefaultMaxQueued())).setDaemons(true);
            mbeanServerStartup.startPublishMBean();
            initializeSearchServer();
            log.info("Initialized Search API");
            initializeAlternateImageUrl();
            log.info("Set the alternate image URL");
            mbeanServerStartup.startPortalMBean();
            WebDavServer.initialize();
            mbeanServerStartup.startMx4jHttpAdaptor();
            PublishToDirectoryTask.init();
        }
        logContentVersion();
        // Set only after every step has returned; a throw leaves it false, and startup() stores
        // the exception so later calls rethrow it.
        systemInitialized = true;
        return true;
    }

    /**
     * Delegates to mbeanServerStartup.stop(); the flags are left as they are, so a later startup()
     * call returns false.
     */
    public static void shutdown()
    {
        mbeanServerStartup.stop();
    }

    /**
     * With -sleep the process sleeps for Long.MAX_VALUE milliseconds before shutdown; without it,
     * shutdown follows startup immediately.
     */
    public static void main(String args[])
        throws Exception
    {
        startup();
        if(position(args, "-sleep") >= 0)
            Thread.sleep(0x7fffffffffffffffL);
        shutdown();
    }

    /**
     * Index of the first exact, case-sensitive match, or -1 when the argument is absent.
     */
    private static int position(String args[], String arg)
    {
        for(int i = 0; i < args.length; i++)
            if(args[i].equals(arg))
                return i;

        return -1;
    }

    public static boolean isZombie()
    {
        return zombie;
    }

    public static void setProperty(String key, String value)
    {
        MBeanServerStartup.getConfiguration().setProperty(key, value);
    }

    public static String getProperty(String key)
    {
        // Values are trimmed; a missing key stays null.
        String value = MBeanServerStartup.getConfiguration().getProperty(key);
        return value == null ? null : value.trim();
    }

    public static Properties getProperties()
    {
    	return MBeanServerStartup.getConfiguration().getProperties();
    }
    
    public static String getProperty(String key, String defaultValue)
    {
        // A default that is returned is trimmed too.
        String value = MBeanServerStartup.getConfiguration().getProperty(key, defaultValue);
        return value == null ? null : value.trim();
    }

    public static String getPassword(String key, String defaultValue)
    {
        return MBeanServerStartup.getConfiguration().getPassword(key, defaultValue);
    }

    public static boolean getBoolProperty(String key, boolean defaultValue)
    {
        return MBeanServerStartup.getConfiguration().getBoolProperty(key, defaultValue);
    }

    public static int getIntProperty(String key, int defaultValue)
    {
        return MBeanServerStartup.getConfiguration().getIntProperty(key, defaultValue);
    }

    /**
     * The default is passed as a string, so a missing key parses back to the default; any parse
     * failure returns it as well. Example: "5 " is trimmed to "5" and gives 5, while "12x" gives
     * defaultValue.
     */
    public static long getLongProperty(String key, long defaultValue)
    {
        try
        {
            return Long.parseLong(getProperty(key, String.valueOf(defaultValue)));
        }
        catch(Throwable t)
        {
            return defaultValue;
        }
    }

    public static boolean doesPropertiesFromFileExist(String defaultFileName, String overrideSystemProperty) {
        // True when the file at the resolved path exists; no read is attempted.
        String fullFileName = getPropertyFilePath(defaultFileName, overrideSystemProperty);
        File propFile = new File(fullFileName);
        return propFile.exists();
    }
    

    /**
     * A non-empty value of the override property is used as the full path. Otherwise the location
     * and file name are joined with no separator added, so the location must end with one:
     * "/conf/" and "a.properties" give "/conf/a.properties".
     */
    public static String getPropertyFilePath(String defaultFileName, String overrideSystemProperty) {
        String filename = getProperty(overrideSystemProperty);
        if (filename == null || filename.length() == 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(getPropertyFilesLocation());
            buffer.append(defaultFileName);
            filename = buffer.toString();
        }
        return filename;

    }
    
    /*
     * Errors are reported through err.println before being rethrown.
     */
    public static Properties loadPropertiesFromFile(String defaultFileName, String overrideSystemProperty) throws Exception 
    {
        String fullFileName = null;
        FileInputStream fis = null;
        BufferedInputStream inputBufferedStream = null;

        try 
        {
            Properties propertiesFromFile = new Properties();
            fullFileName = getPropertyFilePath(defaultFileName, overrideSystemProperty);
            fis = new FileInputStream(fullFileName);
            inputBufferedStream = new BufferedInputStream(fis);
            propertiesFromFile.load(inputBufferedStream);
            return (propertiesFromFile);
        } catch (FileNotFoundException e) {
        	err.println("Properties file not found '" + fullFileName + "'");
            throw(e);
        } catch (Exception e) {
        	err.println("Exception loading properties file '" + fullFileName + "': " + e);
        	e.printStackTrace(err);
            throw(e);
        }finally { //clean up
            // Each stream is closed in its own try so a failure closing one does not skip the
            // other, and close errors do not hide the result or the original exception.
            try {
                if ( inputBufferedStream != null ) {
                    inputBufferedStream.close();
                }
            } catch (Exception e2) {}

            try {
                if ( fis != null ) {
                    fis.close();
                }
            } catch (Exception e2) {}

        }
    }
    
    public static String getPropertyFilesLocation()
    {
        return MBeanServerStartup.getConfiguration().getPropertyFileLocation();
    }

    public static String getLogFilesLocation()
    {
        return logFileLocation;
    }

    /**
     * Returns the electric path. Its location is
     * derived from the parent directory of
     * the property file location.
     */
    public static String getElectricPathLocation() {
        // When the property location has no parent, "./" is used, giving "./electric/".
        String propsParent = FileUtilities.getParentDirectoryFromPath(getPropertyFilesLocation());

        if (propsParent.equals("")) {
            propsParent = "./";
        }

        String electricPathLocation = propsParent + "electric" + "/";

        return (electricPathLocation);
    }


    public static String getTempFilesLocation()
    {
        return tempFileLocation;
    }

    public static void setInstance(UserContext context)
    {
        userContext.set(context);
    }

    public static UserContext getInstance()
    {
        return (UserContext)userContext.get();
    }

    /**
     * Returns a new UserContext built from the current thread's, or null when the thread has none.
     */
    public static UserContext cloneInstance()
    {
        UserContext context = getInstance();
        return context != null ? new UserContext(context) : null;
    }

    public static Locale getLocale()
    {
        UserContext context = getInstance();
        // Null when the thread has no UserContext.
        return context != null ? (Locale)context.get("Locale") : null;
    }

    public static void setLocale(Locale locale)
    {
        UserContext context = getInstance();
        // A thread without a UserContext gets a new one installed before the locale is stored.
        if(context == null)
        {
            context = new UserContext();
            setInstance(context);
        }
        context.put("Locale", locale);
    }

    public static void setLocale(String lang, String country)
    {
        setLocale(new Locale(lang, country));
    }

    public static void setDefaultLocale()
    {
        setLocale(new Locale("en", "us"));
    }

    /**
     * Failures while logging are swallowed, including when log has not been set up yet.
     */
    public static void log(Throwable t)
    {
        try
        {
            log.error("", t);
        }
        catch(Throwable ignored) { }
    }

    public static void exit(int status)
    {
        System.exit(status);
    }

    public static String generateUUID()
    {
        return UUID.generate();
    }

    public static String getCurrentDateAsString()
    {
        // Both date and time use the SHORT style (3) in the context locale.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(3, 3, StringResource.getContextLocale());
        return dateFormat.format(new Date());
    }

    public static ThreadPool getShortOperationThreadPool()
    {
        return shortOperationThreadPool;
    }

    public static ThreadPool getLengthyOperationThreadPool()
    {
        return lengthyOperationThreadPool;
    }

    public static Publisher getPublisher()
    {
        try
        {
            // The Publisher class is resolved once and cached; a missing implementation is
            // rethrown as an unchecked ContentRuntimeException that keeps the cause.
            return (Publisher)ImplementationManager.getImplementationFor(publisherClass == null ? (publisherClass = classForName("com.lansadex.content.publish.Publisher")) : publisherClass);
        }
        catch(ImplementationManager.NotConfiguredException notConfigured)
        {
            throw new ContentRuntimeException(notConfigured.getMessage(), notConfigured);
        }
    }

    private static String setupTempFileLocation()
    {
        String location = null;
        // The default is a temp directory beside the parent of the property location's parent:
        // with no parent it is "./temp/", otherwise the parent is taken once more and "temp/" is
        // appended.
        String props = FileUtilities.getParentDirectoryFromPath(getPropertyFilesLocation());
        if (props.equals("")) {
            props = "./";
        } else {
            props = FileUtilities.getParentDirectoryFromPath(props);
        }
        tempFileLocation = props+"temp"+"/";
        location = getProperty("temp.location");
        // A non-empty temp.location overrides the default and gets a trailing slash: "/var/tmp"
        // becomes "/var/tmp/".
        if(location != null && !location.equals("")){
            if (!location.endsWith("/")){
                location = location+"/";
            }
            tempFileLocation = location;
        }

        File temp = new File(tempFileLocation);
        // The directory is created with any missing parents; if it still does not exist this is
        // only reported on out and the path is returned anyway.
        if(!temp.exists()){
            temp.mkdirs();
            if (!temp.exists()){
                out.println("Unable to create temp path: " + temp);
            }
        }

        return tempFileLocation;
    }
    
    private static void setupLogging() {

        //If the log4j.configuration property is set, ensure that it is in the system as well (so that it can
        //be picked up by Log).
        if (getProperty("log4j.configuration") != null) {
            System.setProperty("log4j.configuration", getProperty("log4j.configuration"));
        }

        log = LogFactory.getLog(ContentSystem.contentSystemClass == null ? (ContentSystem.contentSystemClass = ContentSystem.classForName("com.lansadex.content.ContentSystem")) : ContentSystem.contentSystemClass);

        // Autoflushing streams over the Log; the writers wrap these streams, so all five share the
        // Log.
        out = new PrintStream(new OutputStreamInfoLogger(log), true);
        err = new PrintStream(new OutputStreamErrorLogger(log), true);
        debug = new PrintStream(new OutputStreamDebugLogger(log), true);
        outWriter = new PrintWriter(out, true);
        errWriter = new PrintWriter(err, true);
    }

    public static void logContentVersion(){

        try
        {
            StringBuffer s = new StringBuffer(256);
            s.append("BEA ALI Publisher Start Up Successfully Completed [v");
            s.append("6.4.0.254125.249716 20070406 1857");
            s.append("]");
            String out_string = s.toString();

            ContentSystem.out.println(out_string);
            // The line goes to the logger stream and also to the console, unless out is still
            // System.out, in which case it is printed once.
            if(ContentSystem.out != System.out)
                System.out.println(out_string);

        }
        catch(Exception exception) { }
    }

    /**
     * Copies the SearchServer.* configuration into the config.search.* keys IndexManagerFactory
     * takes; an unset property is stored as a null value.
     */
    public static void initializeSearchServer() throws Exception
    {
        IIndexManager indexManager;
        HashMap indexManagerProperties = new HashMap();
        String host = null;
        String port = null;
        String shouldRemoveExternalTokens = null;
        String inxightDir = null;
        String doc2TextCmd = null;
        String enableLogging = null;
        String indexLogDirectory = null;
        String enableDocMaker = null;
        String enableSystemErrorLogging = null;
        String useExternalFailureStore = null;
        String tokenizableURL = null;
        host                  = getProperty("SearchServer.Name");
        port                  = getProperty("SearchServer.Port");
        shouldRemoveExternalTokens = getProperty("SearchServer.RemoveExternalTokensFiles");
        inxightDir            = getProperty("SearchServer.InxightDir");
        doc2TextCmd           = getProperty("SearchServer.Doc2TextCmd");
        enableLogging         = getProperty("SearchServer.EnableLogging");
        indexLogDirectory     = getProperty("SearchServer.IndexLogDirectory");
        enableSystemErrorLogging  = getProperty("SearchServer.EnableSystemErrorLogging");
        useExternalFailureStore = getProperty("SearchServer.UseExternalFailureStore");
        // Automatic reconcile is always disabled
        tokenizableURL = "false";
        enableDocMaker = getProperty("SearchServer.SearchEnabled");
        indexManagerProperties.put("config.search.servername", host);
        indexManagerProperties.put("config.search.port", port);
        indexManagerProperties.put("config.search.shouldRemoveExternalTokensFiles", shouldRemoveExternalTokens);
        indexManagerProperties.put("config.search.languages_dir", inxightDir);
        indexManagerProperties.put("config.search.textExtraction", doc2TextCmd);
        indexManagerProperties.put("config.search.enableLogging", enableLogging);
        indexManagerProperties.put("config.search.indexLogDirectory", indexLogDirectory);
        indexManagerProperties.put("config.search.enableSystemErrorLogging", enableSystemErrorLogging);
        indexManagerProperties.put("config.search.useExternalFailureStore", useExternalFailureStore);
        indexManagerProperties.put("config.search.enableAutomaticReconcile", tokenizableURL);
        indexManagerProperties.put("config.search.enabled", enableDocMaker);

        // Check to see if the logging folder is valid
        java.io.File logDirectoryFile = indexManagerProperties.get("config.search.indexLogDirectory") == null ? null : new java.io.File((String) indexManagerProperties.get("config.search.indexLogDirectory"));
        // Index logging is switched off when the directory is unset, missing, not a directory or
        // not writable.
        if ((logDirectoryFile == null) || (!logDirectoryFile.exists()) || (!logDirectoryFile.isDirectory())
            || (!logDirectoryFile.canWrite())) {

            indexManagerProperties.put("config.search.enableLogging", "false");
            log.info("Cannot open \"" + (String) indexManagerProperties.get("config.search.indexLogDirectory") + "\" for Index Manager logging. Please check the SearchServer.IndexLogDirectory value in content.properties.");
        }
        // Any exception from factory setup, doc maker registration or failure store setup is
        // printed to out and not rethrown, so startup continues and the reconcile thread may still
        // start.
        try {
            IndexManagerFactory.initialize(indexManagerProperties);
            indexManager = IndexManagerFactory.getIndexManager();
            ContentDocMaker docMaker = new ContentDocMaker();
            
            /* indexingexclusions.properties is the properties file that contains a list of file extensions
            *  that will be excluded from indexing.
            */
            indexingExclusionPropertiesWrapper = loadSearchExclusionProperties();

            // One ContentDocMaker instance serves both document types.
            indexManager.addDocMaker("PTCONTENT", docMaker);
            indexManager.addDocMaker("PTCONTENTTEMPLATE", docMaker);
            ContentIndexFailureStore failureStore = new ContentIndexFailureStore();
            indexManager.setFailureStore(failureStore);
        } catch (Exception exception) {
        	  out.println(exception.getMessage());
        }
        // On by default; the thread is a daemon at minimum priority.
        boolean runReconcileThread = getBoolProperty("SearchServer.RunReconcileThread", true);
        if (runReconcileThread) {
            reconcileThread = new SearchHelper.ContentReconcileThread();
            reconcileThread.setDaemon(true);
            reconcileThread.setPriority(Thread.MIN_PRIORITY);
            reconcileThread.start();
        }
    }



    private static void initializeAlternateImageUrl()  {
    	String alternateImageUrl = getProperty("JSComponents.AlternateImageServerUrl");
    	// Nothing is bound unless JSComponents.AlternateImageServerUrl is set.
    	if (alternateImageUrl != null) {
    		try {
    			// The naming environment uses all configuration properties as defaults.
    			Properties namingEnv = new Properties(getProperties());
    			
    			Context context = new InitialContext (namingEnv);
    			Context plumContext;
    			// if already exists, reuse, otherwise create
    			try {
    				plumContext = (Context) context.lookup(JNDI_CONTEXT);
    			} catch (NameNotFoundException e) {
    				plumContext = context.createSubcontext(JNDI_CONTEXT);
    			}
    			try {
    				// bind, or rebind if the name is already bound
    				Hashtable env;
    				env = context.getEnvironment();
    				log.info(" Attempting to bind to JNDI at " + env.get("java.naming.provider.url") + " using factory " + env.get("java.naming.factory.initial"));
    				// bind throws NameAlreadyBoundException when the name exists, which is handled
    				// by rebinding to the new value.
    				plumContext.bind(IMAGE_SERVER_CONNECTION_URL_NAME, alternateImageUrl);
    			} catch (NameAlreadyBoundException e) {
    				plumContext.rebind(IMAGE_SERVER_CONNECTION_URL_NAME, alternateImageUrl);
    			}
    			log.info("Bound JSComponents.AlternateImageServerUrl to "+alternateImageUrl+" in JNDI.");
    			// Reads the value back so the log shows what JNDI actually holds.
    			String checkVal = (String)plumContext.lookup(IMAGE_SERVER_CONNECTION_URL_NAME);
    			log.info(" Looked up value is " + checkVal);
    		} catch (Exception e) {
      			if (log.isDebugEnabled()) {
      				log.error(e);
      			}
    			log.warn("Unable to bind JSComponents.AlternateImageServerUrl to JNDI :: "+e);
    		}

    	}
    	
    }

    /**
     * Always returns a Properties object: empty when the file is absent or cannot be read, with
     * read errors reported on err. The IndexingExclusions property can override the file path.
     */
    private static Properties loadSearchExclusionProperties()
    {	
    	String INDEXING_EXCLUSTION_FILENAME = "indexingexclusions.properties";

    	Properties exclusionProperties = null;
        exclusionProperties = new Properties();

    	if ( ContentSystem.doesPropertiesFromFileExist(INDEXING_EXCLUSTION_FILENAME, "IndexingExclusions") ) {

    		try {
    			exclusionProperties = ContentSystem.loadPropertiesFromFile(INDEXING_EXCLUSTION_FILENAME, "IndexingExclusions");
    		} catch (java.io.FileNotFoundException fe) {
    			//do nothing, loadPropertiesFromFile already did this...
    		} catch (java.io.IOException fe) {
    			err.println("A file system error occurred trying to read the " + INDEXING_EXCLUSTION_FILENAME + " configuration file.");
    			fe.printStackTrace(err);
    		} catch (Exception fe) {
    			fe.printStackTrace(err);
    		}
    	}
    	return exclusionProperties;
    }

    /** Returns whether the key is listed in the indexing exclusion properties. */

    public static boolean excludeExtensionFromIndexingProperty(String key) {
    	
    	// Exact, case-sensitive key match; values are ignored. Before initializeSearchServer runs
    	// the set is empty, so this returns false.
    	if (indexingExclusionPropertiesWrapper.containsKey(key)) {
    		return true;
    	} 
    	else 
    	{	
    		return false;
    	}
    }



    public static boolean isConfigurationInitialized()
    {
        return configurationInitialized;
    }

    public static boolean isSystemInitialized()
    {
        return systemInitialized;
    }


    /**
     * Returns whether the configured os.name
     * property names a Windows OS.
     */
    public static boolean isWindows() {
        // Reads os.name through the configuration, not System.getProperty; an unset value gives ""
        // and so false.
        return getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

	// This method is used internally to reference
	// classes for Class.forName() statements.
    static Class classForName(String className)
    {
        try
        {
            // A missing class becomes NoClassDefFoundError, an unchecked error, so callers need no
            // try block.
            return Class.forName(className);
        }
        catch(ClassNotFoundException notFound)
        {
            throw new NoClassDefFoundError(notFound.getMessage());
        }
    }

	// This static code block sets up the ContentSystem static fields
	// and then loads the configuration, logging, temp location and default locale.
    static 
    {
        // The MBean configuration is started first because every property getter depends on it.
        // Zombie is read before logging is set up. A failure is printed to err, still System.err
        // if setupLogging did not finish, and stored so startup() rethrows it.
        configurationInitialized = false;
        systemInitialized = false;
        exception = null;
        out = System.out;
        err = System.err;
        debug = System.out;
        outWriter = new PrintWriter(out, true);
        errWriter = new PrintWriter(err, true);
        timeStampFormat = "EEE MMM dd HH:mm:ss zzz yyyy:";
        logFileLocation = "./";
        tempFileLocation = "./";
        indexingExclusionPropertiesWrapper = new Properties();
        shortOperationThreadPool = DefaultThreadPool.get();
        lengthyOperationThreadPool = DefaultThreadPool.get();
        reconcileThread = null;
        log = null;
        zombie = false;
        
    	try {
    		mbeanServerStartup = new MBeanServerStartup();
    		mbeanServerStartup.startConfigMBean();
    		zombie = ContentSystem.getBoolProperty("Zombie", false);
    		setupLogging();
    		setupTempFileLocation();
    		setDefaultLocale();
    		configurationInitialized = true;
    	} catch (Throwable th) {
    		th.printStackTrace(err);
    		exception = th;
    	}
    	
    }

}
