package com.lansadex.content.client.http.diagnostic;

import com.bea.alui.search.indexmanager.IIndexManager;
import com.bea.alui.search.indexmanager.IndexManagerFactory;
import com.lansadex.content.CheckFailedException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.UserContext;
import com.lansadex.content.client.http.PortalClient;
import com.lansadex.content.data.AttributeKeys;
import com.lansadex.content.data.DataAccess;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.PublishingTarget;
import com.lansadex.content.data.external.WorkflowServer;
import com.lansadex.content.publish.BadDestinationException;
import com.lansadex.content.rdbms.Rdbms;
import com.lansadex.content.rdbms.RdbmsConnectionSettings;
import com.lansadex.content.rdbms.RdbmsDiagnostics;
import com.lansadex.content.rdbms.files.Files;
import com.lansadex.content.rdbms.files.RepositoryStore;
import com.lansadex.content.templating.Templating;
import com.lansadex.content.util.config.MissingValueException;
import com.lansadex.content.util.config.XmlConfig;
import com.lansadex.dr.ActiveDocument;
import com.lansadex.dr.ArchivedDocument;
import com.lansadex.dr.DocumentRepository;
import com.lansadex.remote.portlet.IPortletContext;
import com.lansadex.remote.portlet.IPortletRequest;
import com.lansadex.remote.portlet.PortletContextFactory;
import com.lansadex.remote.prc.IRemoteSession;
import com.lansadex.remote.prc.RemoteSessionFactory;
import com.lansadex.xpshared.jsutil.JSComponent;
import com.lansadex.xpshared.jsutil.JSRegistry;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DiagnosticTests
{
    
    /**
     * Constructor needs the portlet request used during portlet processing
     */
    protected DiagnosticTests(IPortletRequest portletRequest)
    {
        this.portletRequest = portletRequest;
    }

    /*
     *  Flag true allows showing the diagnostic tests link in the content administration
     */
    public static boolean showDiagnosticTestsLinkInContentAdmin()
    {
    		return ContentSystem.getBoolProperty("ContentAdministrationPortlet.DiagnosticTests.Visible", false);
    }
    
    /*
     * Return a collection of DiagnosticTestResults containing the diagnostic test results
     */
    public static Collection getDiagnosticTestResults(
        HttpServletRequest request,
        HttpServletResponse response)
        throws Exception
    {
		//Create the UserContext and set the locale
		UserContext uc = new UserContext();
		// When the request supplies no locale, the fallback is en/us, so a UserContext always has
		// a Locale entry.
		Locale userLocale = request.getLocale();
		if (userLocale != null) uc.put("Locale", userLocale);
		else uc.put("Locale", new Locale("en", "us"));
		// This installs the context before any test runs. The tests below read properties through
		// ContentSystem and depend on it being set.
		ContentSystem.setInstance(uc);
    	
    	//Get the portlet request
        IPortletContext portletContext =
            PortletContextFactory.createPortletContext(request, response);
        IPortletRequest portletRequest = portletContext.getRequest();

        //Execute the diagnostic tests
        DiagnosticTests diagnosticTests = new DiagnosticTests(portletRequest);

        return diagnosticTests.executeDiagnosticTests();
    }

    /*
     * Execute the tests, making the appropriate tests depending on whether or
     * not portlet is gatewayed or non-gatewayed.
     */
    public Collection executeDiagnosticTests() throws Exception
    {
        // Results are collected in execution order: gatewayed tests first, if any, then the
        // standard ones. The caller receives that order.
        List tests = new ArrayList();

        //Execute run gateway tests first
        if (portletRequest != null && portletRequest.isGatewayed())
        {
            executeGatewayedTests(tests);
        }

        //Execute common tests that apply to gatewayed and non-gatewayed
        executeStandardTests(tests);

        return tests;
    }

    /*
     * Common tests that apply to gatewayed and non-gatewayed
     */
    private void executeStandardTests(List tests)
    {
        // Each test returns its own result object and catches its own failures. One failing test
        // never stops the ones after it, except where noted in the image-service tests.
        tests.add(testContentServerDBConnection());
        tests.add(testTableCreationInContentDB());
        tests.add(testContentDBQueryAndUpdate());
        tests.add(testPortalDBConnection());
        tests.add(testPortalDBQuery());
        tests.add(testDocumentRepository());
        tests.add(testWorkflowServer());
        tests.add(testLocationOfSearchServer());
        tests.add(testRootSectionPublishTarget());
        tests.add(testRootSectionPreviewTarget());
    }

    /*
     * Gatewayed tests.
     */
    private void executeGatewayedTests(List tests)
    {
        tests.add(testConnectionWithPortal());
        tests.add(testPortalImageServerFiles());
        tests.add(testContentImageServerFiles());
        tests.add(testJSControlsImageServerFiles());
        tests.add(testJSUtilImageServerFiles());
        tests.add(testJSDatePickerImageServerFiles());
        tests.add(testJSXMLImageServerFiles());
        tests.add(testLocationOfCommunityTemplatingStyleSheets());
    }

    /*
     * Test connecting to the db server of the publisher database.  Success
     * is a connection is obtained.
     */
    protected DiagnosticTestResults testContentServerDBConnection()
    {
        DiagnosticTestResults r = new DiagnosticTestResults("Publisher DB Connection");

        try
        {
            // Success is signalled only by returning normally. Any Throwable, including Errors, is
            // reported as a failed connection.
            RdbmsDiagnostics.validateConnection();
            // Result codes used throughout this class: 0 means passed, 1 means failed, 2 means
            // skipped.
            r.setTestResult(0);
        }
        catch(Throwable t)
        {
            r.setException(t);
            String resolutionSuggestion = null;
            String[] settingsInfo;
            // If reading the settings fails too, the report still has one explanatory line but no
            // resolution text.
            try
            {
                RdbmsConnectionSettings dbSettings = 
                    RdbmsDiagnostics.getConnectionSettings();
                settingsInfo = extractRdbmsSettingsInfo(dbSettings);
                resolutionSuggestion = 
                    "Check the Publisher DB JDBC Server, JDBC Port, JDBC User, "+
                    "JDBC Password, and JDBC Databse settings in the content.properties " +
                    "file.";
                r.setResolution(resolutionSuggestion);
            }
            catch( Throwable t2 )
            {
                settingsInfo = new String[1];
                settingsInfo[0] = "Unable to obtain DB settings information";
            }
            
            r.setSettingsInfo(settingsInfo);
        }
        
        return r;
    }

    /*
     * Test connecting to the db server of the portal database.  Success
     * is a connection is obtained.
     */
    protected DiagnosticTestResults testPortalDBConnection()
    {
        DiagnosticTestResults r = new DiagnosticTestResults("Portal DB Connection");
            
        try
        {
            // This mirrors the publisher connection test but checks the portal connection and
            // settings.
            RdbmsDiagnostics.validatePortalConnection();
            r.setTestResult(0);
        }
        catch(Throwable t)
        {
            r.setException(t);
            String resolutionSuggestion = null;
            String[] settingsInfo;
            try
            {
                RdbmsConnectionSettings dbSettings = 
                    RdbmsDiagnostics.getPortalConnectionSettings();
                settingsInfo = extractRdbmsSettingsInfo(dbSettings);
                resolutionSuggestion = 
                    "Check the Portal DB JDBC Server, JDBC Port, JDBC User, "+
                    "JDBC Password, and JDBC Databse settings in the content.properties " +
                    "file.";
                r.setResolution(resolutionSuggestion);
            }
            catch( Throwable t2 )
            {
                settingsInfo = new String[1];
                settingsInfo[0] = "Unable to obtain DB settings information";
            }
            
            r.setSettingsInfo(settingsInfo);
        }
        
        return r;
    }

    /*
     * Test Document Repository by writing and deleting a file in it.  Success is determined
     * by being able to complete these operations.
     */
    protected DiagnosticTestResults testDocumentRepository()
    {
        DiagnosticTestResults r = new DiagnosticTestResults("Document Repository");
        
        if (ContentSystem.isZombie()) {
            // Zombie mode skips this test entirely, with result 2, before any property or store is
            // read.
            r.setTestResult(2);
        } else {

	        boolean connectionOK = false;        
	        // These flags start as "enabled, no stores" so the catch block can still build a
	        // resolution when the property read itself throws.
	        boolean documentRepositoryEnabled = true;
	        boolean storeActiveFiles = false;
	        boolean storeArchivedFiles = false;
	        
	        try
	        {
	            documentRepositoryEnabled = ContentSystem.getBoolProperty("com.lansadex.content.rdbms.files.document-repository.enabled", true);
	            // A store counts as using the Document Repository only when it is a
	            // RepositoryStore instance. Any other store type leaves the flag false.
	            storeActiveFiles = Files.getInstance().getActiveStore() instanceof RepositoryStore;
	            storeArchivedFiles = Files.getInstance().getArchivedStore() instanceof RepositoryStore;
	        
	            //If not enabled and not set to store to doc repo then test is skipped
	            if (!documentRepositoryEnabled && !storeActiveFiles && !storeArchivedFiles) {
	                r.setTestResult(2);
	            }
	            else {
		            DocumentRepository docRepository = Rdbms.validateDocumentRepositoryConnection();
		            // This is set only after the connection call returns. The catch uses it to
		            // tell a failed save from a failed connection.
		            connectionOK = true;
		            
		            //If the stores are set to use doc repository then perform full test
		            if (storeActiveFiles) {
			            //Create, write, and delete a file in doc repository
		                ActiveDocument aD = docRepository.createActiveDocument();
			            // The length passed is the String's char count, not the byte count from
			            // getBytes(). The two agree only when every character encodes to one byte
			            // in the default charset, as they do for the ASCII test text.
			            aD.setContents(new ByteArrayInputStream(TEST_FILE_CONTENTS.getBytes()), TEST_FILE_CONTENTS.length());
			            // The document is fetched again by id and deleted, so a passing test
			            // leaves no test file behind in the repository.
			            docRepository.getDocument(aD.getId()).delete();
		            }
		            if (storeArchivedFiles) {
			            //Create, write, and delete a file in doc repository
		                ArchivedDocument arD = docRepository.createArchivedDocument();
			            arD.setContents(new ByteArrayInputStream(TEST_FILE_CONTENTS.getBytes()), TEST_FILE_CONTENTS.length());
			            docRepository.getDocument(arD.getId()).delete();
		            }
		            
		            //Passed test
		            r.setTestResult(0);
	            }
	        }
	        catch (Throwable t)
	        {
	            r.setException(t);
	            StringBuffer resolution = null;
	            String[] settingsInfo = null;
	            try
	            {
	                final XmlConfig settings = RdbmsDiagnostics.getDocumentRepositoryConfig();
	                // This array always has five slots, and slot 1 is only a label with no value
	                // appended. Later slots are filled only if the earlier getString calls
	                // succeed.
	                settingsInfo = new String[5];
	                
	                settingsInfo[0] = "com.lansadex.content.rdbms.files.document-repository.enabled (content.properties): " + 
	                	ContentSystem.getProperty("com.lansadex.content.rdbms.files.document-repository.enabled");
	                settingsInfo[1] = "Document Repository configuration file: ";
	                settingsInfo[2] = "User Name: " + settings.getString("application/name");
	                settingsInfo[3] = "Startup Home: " + settings.getString("transports/transport/startup/home");
	                settingsInfo[4] = "Startup URL: "+ settings.getString("transports/transport/startup/url");
	                
	                resolution = new StringBuffer();
	                // documentRepositoryEnabled keeps its value from the try block. If the
	                // property read itself threw, it is still the initial true.
	                if (!documentRepositoryEnabled) {
	                	resolution.append("Verify that the \"com.lansadex.content.rdbms.files.document-repository.enabled\" property in the content.properties file is set to true if either the \"com.lansadex.content.rdbms.files.archived.location\" or \"com.lansadex.content.rdbms.files.active.location\" properties are set to \"document-repository\"");
	                }
	                else {
		                resolution.append("Ensure that the values in the config file are correct.");
		                // The save-failure hint is added only when the connection succeeded and a
		                // store was set up to write, so a connection failure never gets it.
		                if (connectionOK && (storeActiveFiles || storeArchivedFiles)) {
		                	resolution.append("  A connection to the Document Repository was established.  However, saving content to the Document Repository failed.  You may need to restart the  the Document Repository.");
		                }
	                }
	                r.setResolution(resolution.toString());
	            }
	            catch (MissingValueException mve)
	            {
	                settingsInfo = new String[1];
	                settingsInfo[0] = "Unable to obtain configuration information.  Config file missing value.";
	            }
	            catch (Throwable t2)
	            {
	                settingsInfo = new String[1];
	                settingsInfo[0] = "Unable to obtain configuration information.  Config file may not exist or not in expected location.";
	            }
	
	            // settingsInfo is always non-null here. Every path through the inner try or its
	            // catches assigns it.
	            r.setSettingsInfo(settingsInfo);
	        }
        }

        return r;
    }

    /*
     * Test Workflow Server by calling an api on the server.  Success is determined if
     * the Workflow server responds. 
     */
    protected DiagnosticTestResults testWorkflowServer()
    {
        // Workflow counts as enabled only when the server reports workflow enabled and the system
        // is not in zombie mode. Otherwise the test reports a skip, result 2, after the URL checks
        // below.
        boolean enabled = WorkflowServer.isWorkflowEnabled() && !ContentSystem.isZombie();
        
        String workflowServerConsoleURL = ContentSystem.getProperty("WorkflowConsoleURL");
        String workflowServerBaseURL = ContentSystem.getProperty("WorkflowServerBaseURL");
        String contentServerLocation = ContentSystem.getProperty("ContentServerUrl");
        String workflowPortletURL = ContentSystem.getProperty("WorkflowPortletURL");
        
        // The link is built from WorkflowConsoleURL as is. A null property yields the literal text
        // "null" in the href. Note the space before the closing quote.
        String wfServerLinkFront = "<a href=\""+ workflowServerConsoleURL + " \">";
        String wfServerLinkBack = "</a>";
        
        DiagnosticTestResults r = new DiagnosticTestResults(wfServerLinkFront + "Workflow Service" + wfServerLinkBack);

        try
        {
            // These URL objects are created only to validate syntax and are then discarded. A null
            // or malformed property throws MalformedURLException, which the catch uses to choose
            // the typo resolution.
            new URL(workflowServerBaseURL);
            new URL(contentServerLocation);
            new URL(workflowPortletURL);
            
            // The URL syntax checks run even when workflow is disabled. A bad property therefore
            // fails the test instead of skipping it.
            if (enabled) {
            	WorkflowServer.checkServerDiagnostics();
                r.setTestResult(0);
            }
            else {
	            //Test skipped - Return test result
	            r.setTestResult(2);
            }
        }
        catch (Throwable t)
        {
            //Invalid Workflow settings or the Workflow service did not respond
            r.setTestResult(1);

            
            String[] settingsInfo = new String[3];
            settingsInfo[0] = new StringBuffer()
                .append("Workflow Service Base URL: ").append(workflowServerBaseURL).toString();
            settingsInfo[1] = new StringBuffer()
                .append("Publisher URL: ").append(contentServerLocation).toString();
            settingsInfo[2] = new StringBuffer()
            	.append("Workflow Service Portlet URL: ").append(workflowPortletURL).toString();
            r.setSettingsInfo(settingsInfo);

            // Only MalformedURLException gets the typo message. Every other failure, including a
            // failed server diagnostics call, is attributed to the service not running.
            if (t instanceof MalformedURLException) {
                r.setResolution("There is likely a typo in the " +
                    "\"WorkflowServerBaseURL\" , \"ContentServerUrl\" or \"workflowPortletURL\" values in content.propertes.");
            }
            else {
            	r.setResolution("Verify that the BEA ALI Workflow service has been " +
                	"started.  Also, check the Workflow Service " + 
                    wfServerLinkFront + "diagnostics" + wfServerLinkBack + " for " +
                    "more detailed information.");
            }
            r.setException(t);
        }
        
        return r;
    }

    /*
     * Test the location of the Community Templating Style Sheets.  Success is determined
     * by being able to read/access the file via the url obtained, i.e. receive a 200 response.
     */
    protected DiagnosticTestResults testLocationOfCommunityTemplatingStyleSheets()
    {
        DiagnosticTestResults r = new DiagnosticTestResults("Community Templating Style Sheets");
        
        //Return if zombie and send back a skip result
        if (ContentSystem.isZombie()) {
            r.setTestResult(2);
        }
        else {
            URL styleSheetURL = null;
            
            try
            {
                // This is assigned before the connect call, so if the connection fails the catch
                // can still report the URL that was tried.
                styleSheetURL = Templating.getStyleSheetURL(portletRequest);

                //Throw an exception if the URL is bad
                DiagnosticTestsUtil.connectAndCheckResponseCode(styleSheetURL);
                
                r.setTestResult(0);
            }
            catch (Throwable t)
            {
                r.setTestResult(1);

                String[] settingsInfo = new String[1];
                settingsInfo[0] = new StringBuffer()
                    .append("Community Templating Style Sheets URL: ")
                    .append(styleSheetURL != null ? styleSheetURL.toExternalForm() : "")
                    .toString();
                r.setSettingsInfo(settingsInfo);
                r.setException(t);
                
                String styleListURLStr = ContentSystem.getProperty("CommunityStyleSheetListURL");
                // An unset or empty list property means the default location is in use, so the
                // advice is to build and install the sheets. A set property points the blame at
                // that configured URL.
                if (styleListURLStr == null || styleListURLStr.length() == 0) {
                    r.setResolution("Verify that the Community Templating Style Sheets URL is valid." + 
                        "<br>" +
                        "Verify that the Community Templating Style Sheets are present. If not, run the make_all script, found in ptimages/tools/cssmill/css, then copy the resultant css directory to ptimages/imageserver/lansadex/common/public.");
                }
                else {
                    r.setResolution("Correct the Community Templating Style Sheets URL in content.properties to point to the correct location.");
                }
            }
        }
        
        return r;
    }

    /*
     * Test the Search Server.  Success is determined
     * by being able to ping the search service.
     */
    protected DiagnosticTestResults testLocationOfSearchServer()
    {
        DiagnosticTestResults r = new DiagnosticTestResults("Search Service");

        //Return if zombie and send back a skip result
        if (ContentSystem.isZombie()) {
            r.setTestResult(2);
        }
        else {

	        String searchServerName = ContentSystem.getProperty("SearchServer.Name");
	        // This defaults to 0 when unset and is used only for the settings report on failure.
	        int searchServerPort = ContentSystem.getIntProperty("SearchServer.Port", 0);
	        
	        try
	        {
	            // Search is treated as enabled unless the property explicitly says false. When
	            // disabled the test is skipped, result 2.
	            if (ContentSystem.getBoolProperty("SearchServer.SearchEnabled", true)) {
		            //Try to ping the search service
		            IIndexManager indexManager = IndexManagerFactory.getIndexManager();
		            if (!indexManager.isSearchPingable()) {
		                // The result is set to failure before throwing, but the catch sets 1 again
		                // anyway. The throw exists only to reach the shared reporting block.
		                r.setTestResult(1);
		                throw new CheckFailedException();
		            }
		            r.setTestResult(0);
	            }
	            else {
		            //Test skipped - Return test result
		            r.setTestResult(2);
	            }
	        }
	        catch (Throwable t)
	        {
	            r.setException(t);

	            String[] settings = new String[2];
	            settings[0] = new StringBuffer("Server Name: ").append(searchServerName).toString();
	            settings[1] = new StringBuffer("Server Port: ").append(searchServerPort).toString();
	            r.setSettingsInfo(settings);
	            r.setTestResult(1);
	            r.setResolution("Make sure the search service name and port are correct in content.properties.  Also ensure that the search service has been started.");
	        }
        }
	        
        return r;
    }

    /*
     * Test connecting to the portal through PTAPI using the SOAP Server URL.
     * Success is determined by being able to read/access the file via the
     * url obtained, i.e. receive a 200 response.
     */
    protected DiagnosticTestResults testConnectionWithPortal()
    {
        DiagnosticTestResults r = new DiagnosticTestResults("Portal Connection through PTAPI");
        
        //Return if zombie and send back a skip result
        if (ContentSystem.isZombie()) {
            r.setTestResult(2);
        }
        else {
        
            URL remoteAPIEndpoint = null;
            // This starts as "" rather than null so the settings line reads empty, not "null",
            // when the session call fails before assignment.
            String soapServer = "";
            
            try
            {
                //Try to connect with the soap server and catch any exceptions
                remoteAPIEndpoint = portletRequest.getRemoteAPIEndpoint();
                IRemoteSession session = RemoteSessionFactory.getTokenContext(remoteAPIEndpoint, portletRequest.getLoginToken());
                // The endpoint URI from the session is re-parsed and fetched, so this checks the
                // SOAP server the portal reports, not the endpoint the request was sent to.
                soapServer = session.getEndpointURI();
                URL soapServerURL = new URL(soapServer);
                
                //Throw an exception if the URL is bad
                DiagnosticTestsUtil.connectAndCheckResponseCode(soapServerURL);
                r.setTestResult(0);
            }
            catch (Throwable t)
            {
                String[] settings = new String[2];
                String endpointURL = remoteAPIEndpoint != null ? remoteAPIEndpoint.toExternalForm() : "";
                settings[0] = new StringBuffer().append("Remote API Endpoint: ").append(endpointURL).toString();
                settings[1] = new StringBuffer().append("SOAP Server: ").append(soapServer).toString();
                r.setResolution("The SOAP Server URL may be incorrect.  To " + 
                    "change the the SOAP Server URL go to Portal Settings under " +
                    "Administration on the Portal.  Select the Portal URL Manager " +
                    "and modify the SOAP Server URL setting.  If the SOAP Server " + 
                    "URL is correct, make sure that you have deployed the PTAPI " +
                    "application.");
                r.setSettingsInfo(settings);
                r.setException(t);
                r.setTestResult(1);
            }
        }

        return r;
    }
    
    /*
     * Test the location of the Portal Images. 
     * Success is determined by being able to read/access a file via the url obtained, i.e. receive a 200 response.
     */
    protected DiagnosticTestResults testPortalImageServerFiles()
    {
        DiagnosticTestResults r = new DiagnosticTestResults("Image Service Files");
        
        //Return if zombie and send back a skip result
        if (ContentSystem.isZombie()) {
            r.setTestResult(2);
        }
        else {
        
            //Determine the image server from the portlet request
            String imageServerBaseUri = portletRequest.getImageServerURI().toExternalForm();
            String portalImageUri = PortalClient.getPortalImagesUri(imageServerBaseUri);
            
            //Get a commonly used image file
            URL portalFileURL = null;
            try
            {
                // sp.gif is appended directly, so this relies on getPortalImagesUri returning a
                // URI that ends with a separator.
                portalFileURL = new URL(portalImageUri + "sp.gif");
                
                //Throw an exception if the image is not found
                DiagnosticTestsUtil.connectAndCheckResponseCode(portalFileURL);
                r.setTestResult(0);
            }
            catch (Throwable t)
            {
                String[] settings = new String[3];
                settings[0] = new StringBuffer().append("Portal Images URI: ").append(portalImageUri).toString();
                settings[1] = new StringBuffer().append("com.lansadex.portal.imageserverfolder: ").append(ContentSystem.getProperty("com.lansadex.portal.imageserverfolder")).toString();
                settings[2] = new StringBuffer().append("com.lansadex.portal.imageserverfolder.private: ").append(ContentSystem.getProperty("com.lansadex.portal.imageserverfolder.private")).toString();
                r.setSettingsInfo(settings);
                r.setException(t);
                r.setTestResult(1);
                r.setResolution("Ensure that the image service application has been deployed.  Also verify that the \"com.lansadex.portal.imageserverfolder\" and \"com.lansadex.portal.imageserverfolder.private\"  values in content.properties are correct.");
            }
        }
        
        return r;
    }
    
    /*
     * Test the location of the Publisher Images and Text files. 
     * Success is determined by being able to read/access a file via the url obtained, i.e. receive a 200 response.
     */
    protected DiagnosticTestResults testContentImageServerFiles()
    {
        DiagnosticTestResults r = new DiagnosticTestResults("Publisher Help Files, JavaScript Files, and Image Service Files");
        
        //Return if zombie and send back a skip result
        if (ContentSystem.isZombie()) {
            r.setTestResult(2);
        }
        else {
        
	        //Determine the image server from the portlet request
	        String imageServerBaseUri = portletRequest.getImageServerURI().toExternalForm();
	        String contentHelpUrl = PortalClient.getHelpUrl(imageServerBaseUri);
	        String contentImageUri = PortalClient.getContentImagesUri(imageServerBaseUri);
	        String contentJSUri = PortalClient.getJavascriptUri(imageServerBaseUri);
	
	        URL contentFileURL = null;
	        try
	        {
	            //Get common help file
	            contentFileURL = new URL(contentHelpUrl);
	            //Throw an exception if the URL is bad
	            DiagnosticTestsUtil.connectAndCheckResponseCode(contentFileURL);
                
	            //Get common image
	            contentFileURL = new URL(contentImageUri + "spacer.gif");
	            //Throw an exception if the URL is bad
	            DiagnosticTestsUtil.connectAndCheckResponseCode(contentFileURL);
                
	            //Get JS file
	            contentFileURL = new URL(contentJSUri + "lansadex.js");
	            //Throw an exception if the URL is bad
	            DiagnosticTestsUtil.connectAndCheckResponseCode(contentFileURL);
	        	
	            r.setTestResult(0);
	        }
	        catch (Throwable t)
	        {
	            String[] settings = new String[4];
	            settings[0] = new StringBuffer().append("Publisher Help File URL: ").append(contentHelpUrl).toString();
	            settings[1] = new StringBuffer().append("Publisher Images URI: ").append(contentImageUri).toString();
	            settings[2] = new StringBuffer().append("Publisher Javascript URI: ").append(contentJSUri).toString();
	            settings[3] = new StringBuffer().append("com.lansadex.content.imageserverfolder: ").append(ContentSystem.getProperty("com.lansadex.content.imageserverfolder")).toString();
	            r.setSettingsInfo(settings);
	            r.setException(t);
	            r.setTestResult(1);
	            r.setResolution("Ensure that the image service application has been deployed and that the content server files were installed.  Also verify that the \"com.lansadex.content.imageserverfolder\"  value in content.properties is correct.");
	        }
        }
        
        return r;
    }

    /*
     * Test the location of the JSControls Files. 
     * Success is determined by being able to read/access a file via the url obtained, i.e. receive a 200 response.
     */
    protected DiagnosticTestResults testJSControlsImageServerFiles()
    {
        DiagnosticTestResults r = new DiagnosticTestResults("JSControls Configuration and JavaScript Image Service Files");
        
        //Return if zombie and send back a skip result
        if (ContentSystem.isZombie()) {
            r.setTestResult(2);
        }
        else {
        
	        //Determine the image server from the portlet request
	        String imageServerBaseUri = portletRequest.getImageServerURI().toExternalForm();
        	String alternateImageServerUri = ContentSystem.getProperty("JSComponents.AlternateImageServerUrl");
            
        	String jscomponentXML = "";
	        URL jsFileURL = null;
	        try
	        {
	        	JSRegistry jsregistry = JSRegistry.GetRegistry(imageServerBaseUri, alternateImageServerUri);
	        	JSComponent jscomponent = jsregistry.GetJSComponent("jscontrols");
	        	String baseURL = jscomponent.GetBaseURL();
	        	if (baseURL.endsWith("/")) {
	        		baseURL = baseURL.substring(0, baseURL.lastIndexOf("/"));
	        	}
	        	// This runs before the version check, so the resolution text can name the expected
	        	// config path even when the component was not found. If the base URL has no slash,
	        	// lastIndexOf returns -1 and substring throws StringIndexOutOfBoundsException.
	        	// That is reported as a failure with no resolution.
	        	jscomponentXML = baseURL.substring(0, baseURL.lastIndexOf("/"))+ "/jscomponent.xml";
	        	//No where to look in a non-existent place
	        	if (jscomponent.GetVersion() == -1) {
	        		throw new FileNotFoundException("file " + jscomponent.GetBaseURL() + "jscomponent.xml not found for JSControls");
	        	}
	        	// The description is replaced only after the component is found, so the report
	        	// shows the located version number.
	        	r.setTestDescription("JSControls (" + jscomponent.GetVersion() +") Configuration and JavaScript Image Service Files");
                
	            //Get JSControls JavaScript file
	            jsFileURL = new URL(jscomponent.GetBaseURL() + "PTControls.js");
	            //Throw an exception if the URL is bad
	            DiagnosticTestsUtil.connectAndCheckResponseCode(jsFileURL);
	        	
	            r.setTestResult(0);
	        }
	        catch (Throwable t)
	        {
	            String[] settings = new String[2];
	            settings[0] = new StringBuffer().append("JSControls Image Service URI: ").append(imageServerBaseUri).toString();
	            settings[1] = new StringBuffer().append("JSControls Alternate Image Service URI: ").append(alternateImageServerUri).toString();
	            r.setSettingsInfo(settings);
	            r.setException(t);
	            r.setTestResult(1);
	            // Only a missing config file gets a resolution. Other failures, such as a non-200
	            // response for PTControls.js, are reported with the exception and settings only.
	            if (t instanceof FileNotFoundException) {
		            r.setResolution(  "The jscomponent configuration file for jscontrols was not found at "
		            				+ jscomponentXML
		            				+ ".  Ensure that the image service application has been deployed and that the "
		            				+ "jscontrols server files were installed.  Different configurations (e.g. load balancing or SSL) "
		            				+ "may require an alternate image service url to be specified using the "
		            				+ "\"JSComponents.AlternateImageServerUrl\" property in content.properties.  Check that this property "
		            				+ " is needed, set, and valid."
		            );
	            }
	        }
        }
        
        return r;
    }

    /*
     * Test the location of the JSUtil Files. 
     * Success is determined by being able to read/access a file via the url obtained, i.e. receive a 200 response.
     */
    protected DiagnosticTestResults testJSUtilImageServerFiles()
    {
        DiagnosticTestResults r = new DiagnosticTestResults("JSUtil Configuration and JavaScript Image Service Files");
        
        //Return if zombie and send back a skip result
        if (ContentSystem.isZombie()) {
            r.setTestResult(2);
        }
        else {
        
	        //Determine the image server from the portlet request
	        String imageServerBaseUri = portletRequest.getImageServerURI().toExternalForm();
        	String alternateImageServerUri = ContentSystem.getProperty("JSComponents.AlternateImageServerUrl");
            
        	String jscomponentXML = "";
	        URL jsFileURL = null;
	        try
	        {
	        	JSRegistry jsregistry = JSRegistry.GetRegistry(imageServerBaseUri, alternateImageServerUri);
	        	JSComponent jscomponent = jsregistry.GetJSComponent("jsutil");
	        	String baseURL = jscomponent.GetBaseURL();
	        	// The same parent-directory derivation as the JSControls test, applied to the
	        	// jsutil component.
	        	if (baseURL.endsWith("/")) {
	        		baseURL = baseURL.substring(0, baseURL.lastIndexOf("/"));
	        	}
	        	jscomponentXML = baseURL.substring(0, baseURL.lastIndexOf("/"))+ "/jscomponent.xml";
	        	//No where to look in a non-existent place
	        	if (jscomponent.GetVersion() == -1) {
	        		throw new FileNotFoundException("file " + jscomponent.GetBaseURL() + "/jscomponent.xml not found for JSControls");
	        	}
	        	r.setTestDescription("JSUtil (" + jscomponent.GetVersion() +") Configuration and JavaScript Image Service Files");
                
	            //Get JSUtil JavaScript file
	            jsFileURL = new URL(jscomponent.GetBaseURL() + "PTUtil.js");
	            //Throw an exception if the URL is bad
	            DiagnosticTestsUtil.connectAndCheckResponseCode(jsFileURL);
	        	
	            r.setTestResult(0);
	        }
	        catch (Throwable t)
	        {
	            String[] settings = new String[2];
	            settings[0] = new StringBuffer().append("JSUtil Image Service URI: ").append(imageServerBaseUri).toString();
	            settings[1] = new StringBuffer().append("JSUtil Alternate Image Service URI: ").append(alternateImageServerUri).toString();
	            r.setSettingsInfo(settings);
	            r.setException(t);
	            r.setTestResult(1);
	            if (t instanceof FileNotFoundException) {
		            r.setResolution(  "The jscomponent configuration file for jsutil was not found at "
		            				+ jscomponentXML
		            				+ ".  Ensure that the image service application has been deployed and that the "
		            				+ "jsutil server files were installed.  Different configurations (e.g. load balancing or SSL) "
		            				+ "may require an alternate image service url to be specified using the "
		            				+ "\"JSComponents.AlternateImageServerUrl\" property in content.properties.  Check that this property "
		            				+ " is needed, set, and valid."
		            );
	            }
	        }
        }
        
        return r;
    }
    /*
     * Test the location of the JSXML Files. 
     * Success is determined by being able to read/access a file via the url obtained, i.e. receive a 200 response.
     */
    protected DiagnosticTestResults testJSXMLImageServerFiles()
    {
        // This reuses the JSUtil description until the version is found below, so a failure before
        // that point is reported under the JSUtil name.
        DiagnosticTestResults r = new DiagnosticTestResults("JSUtil Configuration and JavaScript Image Service Files");
        
        //Return if zombie and send back a skip result
        if (ContentSystem.isZombie()) {
            r.setTestResult(2);
        }
        else {
        
	        //Determine the image server from the portlet request
	        String imageServerBaseUri = portletRequest.getImageServerURI().toExternalForm();
        	String alternateImageServerUri = ContentSystem.getProperty("JSComponents.AlternateImageServerUrl");
            
        	String jscomponentXML = "";
	        URL jsFileURL = null;
	        try
	        {
	        	JSRegistry jsregistry = JSRegistry.GetRegistry(imageServerBaseUri, alternateImageServerUri);
	        	// The same parent-directory derivation and missing-component handling as the
	        	// JSControls test, applied to jsxml.
	        	JSComponent jscomponent = jsregistry.GetJSComponent("jsxml");
	        	String baseURL = jscomponent.GetBaseURL();
	        	if (baseURL.endsWith("/")) {
	        		baseURL = baseURL.substring(0, baseURL.lastIndexOf("/"));
	        	}
	        	jscomponentXML = baseURL.substring(0, baseURL.lastIndexOf("/"))+ "/jscomponent.xml";
	        	//No where to look in a non-existent place
	        	if (jscomponent.GetVersion() == -1) {
	        		throw new FileNotFoundException("file " + jscomponent.GetBaseURL() + "/jscomponent.xml not found for JSControls");
	        	}
	        	r.setTestDescription("JSXML (" + jscomponent.GetVersion() +") Configuration and JavaScript Image Service Files");
                
	            //Get JSXML JavaScript file
	            jsFileURL = new URL(jscomponent.GetBaseURL() + "PTXML.js");
	            //Throw an exception if the URL is bad
	            DiagnosticTestsUtil.connectAndCheckResponseCode(jsFileURL);
	        	
	            r.setTestResult(0);
	        }
	        catch (Throwable t)
	        {
	            String[] settings = new String[2];
	            settings[0] = new StringBuffer().append("JSXML Image Service URI: ").append(imageServerBaseUri).toString();
	            settings[1] = new StringBuffer().append("JSXML Alternate Image Service URI: ").append(alternateImageServerUri).toString();
	            r.setSettingsInfo(settings);
	            r.setException(t);
	            r.setTestResult(1);
	            if (t instanceof FileNotFoundException) {
		            r.setResolution(  "The jscomponent configuration file for jsxml was not found at "
		            				+ jscomponentXML
		            				+ ".  Ensure that the image service application has been deployed and that the "
		            				+ "jsxml server files were installed.  Different configurations (e.g. load balancing or SSL) "
		            				+ "may require an alternate image service url to be specified using the "
		            				+ "\"JSComponents.AlternateImageServerUrl\" property in content.properties.  Check that this property "
		            				+ " is needed, set, and valid."
		            );
	            }
	        }
        }
        
        return r;
    }
    /*
     * Test the location of the JSDatePicker Files. 
     * Success is determined by being able to read/access a file via the url obtained, i.e. receive a 200 response.
     */
    protected DiagnosticTestResults testJSDatePickerImageServerFiles()
    {
        DiagnosticTestResults r = new DiagnosticTestResults("JSDatePicker Configuration and JavaScript Image Service Files");
        
        //Return if zombie and send back a skip result
        if (ContentSystem.isZombie()) {
            r.setTestResult(2);
        }
        else {
        
	        //Determine the image server from the portlet request
	        String imageServerBaseUri = portletRequest.getImageServerURI().toExternalForm();
        	String alternateImageServerUri = ContentSystem.getProperty("JSComponents.AlternateImageServerUrl");
            
        	String jscomponentXML = "";
	        URL jsFileURL = null;
	        try
	        {
	        	JSRegistry jsregistry = JSRegistry.GetRegistry(imageServerBaseUri, alternateImageServerUri);
	        	// The same parent-directory derivation and missing-component handling as the
	        	// JSControls test, applied to jsdatepicker.
	        	JSComponent jscomponent = jsregistry.GetJSComponent("jsdatepicker");
	        	String baseURL = jscomponent.GetBaseURL();
	        	if (baseURL.endsWith("/")) {
	        		baseURL = baseURL.substring(0, baseURL.lastIndexOf("/"));
	        	}
	        	jscomponentXML = baseURL.substring(0, baseURL.lastIndexOf("/"))+ "/jscomponent.xml";
	        	//No where to look in a non-existent place
	        	if (jscomponent.GetVersion() == -1) {
	        		throw new FileNotFoundException("file " + jscomponent.GetBaseURL() + "/jscomponent.xml not found for JSControls");
	        	}
	        	r.setTestDescription("JSDatePicker (" + jscomponent.GetVersion() +") Configuration and JavaScript Image Service Files");
                
	            //Get JSDatePicker JavaScript file
	            jsFileURL = new URL(jscomponent.GetBaseURL() + "PTDatepicker.js");
	            //Throw an exception if the URL is bad
	            DiagnosticTestsUtil.connectAndCheckResponseCode(jsFileURL);
	        	
	            r.setTestResult(0);
	        }
	        catch (Throwable t)
	        {
	            String[] settings = new String[2];
	            settings[0] = new StringBuffer().append("JSDatePicker Image Service URI: ").append(imageServerBaseUri).toString();
	            settings[1] = new StringBuffer().append("JSDatePicker Alternate Image Service URI: ").append(alternateImageServerUri).toString();
	            r.setSettingsInfo(settings);
	            r.setException(t);
	            r.setTestResult(1);
	            if (t instanceof FileNotFoundException) {
		            r.setResolution(  "The jscomponent configuration file for jsdatepicker was not found at "
		            				+ jscomponentXML
		            				+ ".  Ensure that the image service application has been deployed and that the "
		            				+ "jsdatepicker server files were installed.  Different configurations (e.g. load balancing or SSL) "
		            				+ "may require an alternate image service url to be specified using the "
		            				+ "\"JSComponents.AlternateImageServerUrl\" property in content.properties.  Check that this property "
		            				+ " is needed, set, and valid."
		            );
	            }
	        }
        }
        
        return r;
    }
    
    /*
     * Test creating and deleting a table in the content database.
     * Success is attempting and completing both a CREATE and DELETE.
     */
    protected DiagnosticTestResults testTableCreationInContentDB()
    {
        DiagnosticTestResults r = new DiagnosticTestResults("Publisher DB Table CREATE and DELETE");

        //Return if zombie and send back a skip result
        if (ContentSystem.isZombie()) {
            r.setTestResult(2);
        }
        else {
	        //Test CREATE and DELETE
	        RdbmsDiagnostics.Results dbResults = RdbmsDiagnostics.testTableCreation();
	        
	        if (dbResults.exception == null)
	        {
	            //not exception, i.e. test passed
	            r.setTestResult(0);
	        }
	        else
	        {
	            //Test failed - Return test result
	            r.setTestResult(1);
	            r.setException(dbResults.exception);
	            
	            StringBuffer resolutionSuggestion = new StringBuffer();
	            resolutionSuggestion.append( 
	                "Check the Publisher DB JDBC Server, JDBC Port, JDBC User, JDBC Password, and JDBC " +
	                "Databse settings in the content.properties file."
	            );
	            
	            String[] settings = new String[1];
	            // connected separates a failed create or delete on a live database from a failure
	            // to connect at all. Only the latter adds the "server running" advice.
	            if (dbResults.connected)
	            {
	                settings[0] = new StringBuffer("Unable to create and/or delete table in database: ").append(dbResults.url).toString();
	            }
	            else
	            {
	                settings[0] = "Unable to get a connection to the content server DB";
	                resolutionSuggestion.append("  Also ensure that the Content Database Server is running.");
	            }
	            r.setSettingsInfo(settings);
	            r.setResolution(resolutionSuggestion.toString());
	        }
        }
        
        return r;
    }

    /*
     * Test connecting to the portal db and querying a table.
     * Success is performing a query on a specified table.
     */
    protected DiagnosticTestResults testPortalDBQuery()
    {
        DiagnosticTestResults r = new DiagnosticTestResults("Portal DB Query");

        //Test Query
        RdbmsDiagnostics.Results dbResults = RdbmsDiagnostics.testPortalAccess();
        
        if (dbResults.exception == null)
        {
            //not exception, i.e. test passed
            r.setTestResult(0);
        }
        else
        {
            //Test failed - Return test result
            r.setTestResult(1);
            r.setException(dbResults.exception);
            
            StringBuffer resolutionSuggestion = new StringBuffer();
            resolutionSuggestion.append( 
                "Check the Portal DB JDBC Server, JDBC Port, JDBC User, JDBC Password, and JDBC " +
                "Databse settings in the content.properties file."
            );
            
            String[] settings = new String[3];
            // The table and column names are reported in both branches. They come from the results
            // object even when no connection was made.
            if (dbResults.connected)
            {
                settings[0] = new StringBuffer("Unable to Query ").append(dbResults.table).append(" table in Portal DB: ").append(dbResults.url).toString();
                resolutionSuggestion.append(
                    "  Make sure that the table " + dbResults.table +
                    " and column " + dbResults.column + " exist."
                );
            }
            else
            {
                settings[0] = "Unable to get a connection to the Portal DB";
                resolutionSuggestion.append("  Also ensure that the Portal Database Server is running.");
            }
            settings[1] = new StringBuffer("Table Name: ").append(dbResults.table).toString();
            settings[2] = new StringBuffer("Column Name: ").append(dbResults.column).toString();
            r.setSettingsInfo(settings);
            r.setResolution(resolutionSuggestion.toString());
        }

        return r;
    }

    /*
     * Test connecting to the content db and querying and updating a table.
     * Success is performing a query and update on a specified table.
     */
    protected DiagnosticTestResults testContentDBQueryAndUpdate()
    {
        DiagnosticTestResults r = new DiagnosticTestResults("Publisher DB Update and Query");

        //Test Query and Update
        RdbmsDiagnostics.Results dbResults = RdbmsDiagnostics.testTableAccess();
        
        if (dbResults.exception == null)
        {
            //not exception, i.e. test passed
            r.setTestResult(0);
        }
        else
        {
            //Test failed - Return test result
            r.setTestResult(1);
            r.setException(dbResults.exception);
            
            StringBuffer resolutionSuggestion = new StringBuffer();
            resolutionSuggestion.append( 
                "Check the Publisher DB JDBC Server, JDBC Port, JDBC User, JDBC Password, and JDBC " +
                "Databse settings in the content.properties file."
            );
            
            String[] settings = new String[3];
            if (dbResults.connected)
            {
                settings[0] = new StringBuffer("Unable to Query/Update ").append(dbResults.table).append(" table in Publisher DB: ").append(dbResults.url).toString();
                resolutionSuggestion.append(
                    "  Make sure that the table " + dbResults.table +
                    " and column " + dbResults.column + " exist."
                );
            }
            else
            {
                settings[0] = "Unable to get a connection to the Publisher DB";
                resolutionSuggestion.append("  Also ensure that the Content Database Server is running.");
            }
            settings[1] = new StringBuffer("Table Name: ").append(dbResults.table).toString();
            settings[2] = new StringBuffer("Column Name: ").append(dbResults.column).toString();
            r.setSettingsInfo(settings);
            r.setResolution(resolutionSuggestion.toString());
        }

        return r;
    }
    
    /*
     * Test the publish target on the root folder 
     * Success is determined by being able to 1) publish to the location and 
     * 2) read/access the location via the url obtained, i.e. receive a 200 response.
     */
    protected DiagnosticTestResults testRootSectionPublishTarget()
    {
        //Return if zombie and send back a skip result
        if (ContentSystem.isZombie()) {
            DiagnosticTestResults r = new DiagnosticTestResults("Root Folder Publish Target");
            r.setTestResult(2);
            return r;
        }
        else {
            return checkRootFolderTarget("Root Folder Publish Target", true);
        }
    }

    /*
     * Test the preview target on the root folder 
     * Success is determined by being able to 1) publish to the location and 
     * 2) read/access the location via the url obtained, i.e. receive a 200 response.
     */
    protected DiagnosticTestResults testRootSectionPreviewTarget()
    {
        //Return if zombie and send back a skip result
        if (ContentSystem.isZombie()) {
            DiagnosticTestResults r = new DiagnosticTestResults("Root Folder Preview Target");
            r.setTestResult(2);
            return r;
        }
        else {
            return checkRootFolderTarget("Root Folder Preview Target", false);
        }
    }

    /**
     * The driver is listed twice, under JDBC and DB labels. The password is not included in the
     * returned lines.
     */
    private String[] extractRdbmsSettingsInfo(RdbmsConnectionSettings dbSettings)
    {
        String[] settings = new String[5];
        settings[0] = new StringBuffer().append("JDBC Driver: ").append(dbSettings.getJdbcDriver()).toString();
        settings[1] = new StringBuffer().append("JDBC URL: ").append(dbSettings.getJdbcUrl()).toString();
        settings[2] = new StringBuffer().append("DB Driver: ").append(dbSettings.getJdbcDriver()).toString();
        settings[3] = new StringBuffer().append("DB Vendor: ").append(dbSettings.getRdbmsVendor()).toString();
        settings[4] = new StringBuffer().append("User Name: ").append(dbSettings.getUserName()).toString();
        
        return settings;
    }

    /**
     * isPublish selects the publish detail when true and the preview detail when false. Everything
     * else is shared between the publish and preview tests.
     */
    private DiagnosticTestResults checkRootFolderTarget(String testDescription, boolean isPublish)
    {
        DiagnosticTestResults r = new DiagnosticTestResults(testDescription);
        // These are declared outside the try block and start null so the catch can report whatever
        // was read before the failure. Nulls are printed as empty strings.
        String publishTargetLocation = null;
        String browserTargetLocation = null;
        String userName = null;
        String password = null;
        
        try
        {
            Folder root = DataAccess.getSite().getRootFolder();
            // A root folder with no publishing target is a failure, result 1, not a skip. It gets
            // setup instructions but no exception or settings info.
            if (root.hasKeyedAttribute(AttributeKeys.PUBLISHING_TARGET)) {
                PublishingTarget pt = (PublishingTarget)root.getKeyedAttribute(AttributeKeys.PUBLISHING_TARGET);
                if (isPublish) {
                    publishTargetLocation = pt.getPublishDetail().getTargetLocation();
                    browserTargetLocation = pt.getPublishDetail().getBrowserLocation();
                    userName = pt.getPublishDetail().getUsername();
                    // The password is read only to pass to the publish call. The settings report
                    // below deliberately lists just paths and user name.
                    password = pt.getPublishDetail().getPassword();
                }
                else {
                    publishTargetLocation = pt.getPreviewDetail().getTargetLocation();
                    browserTargetLocation = pt.getPreviewDetail().getBrowserLocation();
                    userName = pt.getPreviewDetail().getUsername();
                    password = pt.getPreviewDetail().getPassword();
                }
                // Any failure here is reported as a failure with the paths read above. The catch
                // blames the transfer path for BadDestinationException and the browser path for
                // IOException.
                DiagnosticTestsUtil.publishToTargetAndVerify(userName, password, publishTargetLocation, browserTargetLocation);
                r.setTestResult(0);
            }
            else {
                //No publishing target - so test failed
                r.setTestResult(1);
                
                //Create resolution and suggestion statement
                StringBuffer resolution = new StringBuffer(); 
                resolution.append(
                    "There is no publishing target set for the root folder.  "
                );
                resolution.append(
                    "To set the publishing target right click on the " +
                    "root folder in Content Explorer and choose \"Publishing Target\".  "
                );
                resolution.append(
                    "Change the Transfer Path and Browser Path to valid paths for publish and preview.  "
                );
                r.setResolution(resolution.toString());
            }
        }
        catch (Throwable t)
        {
            //Publish or read was unsuccessful and test failed 
            r.setTestResult(1);
            
            //Create the settings info
            String[] settings = new String[3];
            settings[0] = new StringBuffer()
                .append("Transfer Path: ")
                .append(publishTargetLocation == null ? "" : publishTargetLocation).toString();
            settings[1] = new StringBuffer()
                .append("Browser Path: ")
                .append(browserTargetLocation == null ? "" : browserTargetLocation).toString();
            settings[2] = new StringBuffer()
                .append("User Name: ")
                .append(userName == null ? "" : userName).toString();
            r.setSettingsInfo(settings);
            r.setException(t);
            
            // Other Throwables, such as a null publish detail, get settings and the exception but
            // no resolution text.
            if (t instanceof BadDestinationException || t instanceof IOException)
            {
                boolean transferError = false;
                if (t instanceof BadDestinationException) {
                    transferError = true;
                }
                               
                //Create resolution and suggestion statement
                StringBuffer resolution = new StringBuffer(); 
                if (transferError) {
                    if (
                        ContentSystem.isWindows() &&
                        publishTargetLocation != null && 
                        publishTargetLocation.length() > 255
                       ) {
                    	resolution.append(
                            "The Publishing Target Transfer Path is invalid and may be too long.  " +
                            "The item could not be published.  "
                        );
                    }
                	else {
                		resolution.append(
                            "The Publishing Target Transfer Path is invalid.  " +
                            "The item could not be published.  "
                            );
                	}
                }
                else {
                    resolution.append(
                        "The Publishing Target Browser Path is invalid.  " +
                        "The item was published successfully but could not be found at the Browser Path.  "
                    );
                } 
                resolution.append(
                    "To change the publishing target right click on the " +
                    "root folder in Content Explorer and choose \"Publishing Target\".  "
                );
                resolution.append( isPublish ? "Click on the Publish Tab.  " : "Click on the Preview Tab.  ");
                resolution.append(!transferError ? "Change the Browser Path to a valid path." : "Change the Transfer Path to a valid path." );
                r.setResolution(resolution.toString());
            }
        }
        
	        return r;
		}

    /**
     * Package-visible and assigned only by the constructor. executeDiagnosticTests checks it for
     * null, but the gatewayed tests use it without checking.
     */
    IPortletRequest portletRequest = null;
    /* String used when saving test file to Document Repository */
    private static final String TEST_FILE_CONTENTS = "Test file contents.";
}
