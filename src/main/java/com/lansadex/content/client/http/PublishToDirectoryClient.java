package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.Application;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.jscomponents.JSControlsClient;
import com.lansadex.content.jscomponents.ProgressBar;
import com.lansadex.content.publish.PublishToDirectoryTask;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.jscontrols.action.JSAction;
import com.lansadex.jscontrols.action.JSJavaScriptAction;
import com.lansadex.jscontrols.common.JSVerticalAlignment;
import com.lansadex.remote.portlet.IPortletContext;
import com.lansadex.remote.portlet.NotInRequestException;
import com.lansadex.remote.portlet.PortletContextFactory;
import com.lansadex.remote.prc.IDocumentManager;
import com.lansadex.remote.prc.IObjectQuery;
import com.lansadex.remote.prc.IObjectQueryRow;
import com.lansadex.remote.prc.IRemoteSession;
import com.lansadex.remote.prc.ObjectClass;
import com.lansadex.remote.prc.Operator;
import com.lansadex.remote.prc.PortalException;
import com.lansadex.remote.prc.RemoteSessionFactory;
import com.lansadex.remote.prc.search.IFilterClause;
import com.lansadex.remote.prc.search.IPortalSearchRequest;
import com.lansadex.remote.prc.search.IPortalSearchResult;
import com.lansadex.remote.prc.search.ISearchFactory;
import com.lansadex.remote.prc.search.ISearchResponse;
import com.lansadex.remote.prc.search.PortalField;
import com.lansadex.remote.prc.search.SearchException;
import com.lansadex.util.string.StringUtilities;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PublishToDirectoryClient extends PortalClient implements JSControlsClient {

    private static final Log LOG = LogFactory.getLog(PublishToDirectoryClient.class);

    // Actions
    public static final int ACTION_PUBLISHTOPORTAL = 100;
    public static final int ACTION_SELECTFOLDER = 102;
    public static final int ACTION_DISPLAYRESULTS = 103;
    public static final int ACTION_PROGRESS_BAR_COMPLETE = 104;

    // Parameters
    private static final String PARAM_PORTAL_FOLDER_IDS = "portalFolderID";
    private static final String PARAM_PORTAL_FOLDER_NAMES = "folderName";
    private static final String PARAM_PUBLISH_NAME = "publishname";
    private static final String PARAM_PUBLISH_SUMMARY = "publishsummary";
    private static final String PARAM_USE_DEFAULTS = "useDefaults";
    private static final String PARAM_SELECTED_IDS = "selected";

    /**
     * Object class id prefixed to each folder id in the hidden folder list.
     */
    private static final String DIRECTORY_FOLDER_CLASS_ID = "17";

    private static final PublishToDirectoryClientFactory factory = new PublishToDirectoryClientFactory();

    /** Datasource ID of the portal datasource */
    private int dataSourceId = 0;

    /** The item to be published to the portal */
    private Publishable item;

    /** Array of portal folder IDs the items is to be published to */
    private int[] ptFolderIDs = null;

    /** List of string containing the IDs of the portal folders the item is to be published to */
    private String ptFolderIDsList = "";

    /** List of portal folder names the item is to be published to */
    private String ptFolderNames = "";

    /** Publish to portal card name set by the user */
    private String publishName = "";

    /** Publish to portal card summary */
    private String publishSummary = "";

    /** Use application defaults for the name and summary.  Signals if the user specified their own parameters */
    private boolean useDefaults = true;

    /** Signals that a results page must be displayed */
    private boolean displayResults = false;

    /** ID of the card being updated */
    private int cardId = -1;

    /** List of names of the folders the item is already published to */
    private List alreadyPublishedFolderNames = null;

    /** Hidden list of IDs of folders this item is already published to */
    private String alreadyPublishedFolderIds = "";

    /** List of select folder IDs for folders selected by the user in the publish to dir UI */
    private String selectedFolderIds = "";

    /** Progress bar for executing the publish to portal task */
    private PublishToDirectoryProgressBar pubToDirProgressBar = null;

    private PublishToDirectoryClient(Application application, Publishable item, int cardId, Map folders)
            throws DataException
    {
        super(application);
        // Resolves the portal datasource id from the configured datasource UUID. This requires the
        // site's portal toolbox to recognise that UUID.
        dataSourceId = application.getSite().getPortalToolbox()
                            .getPortalId(ContentSystem.getProperty("PublishToDirectory.DatasourceUUID")).objectId;
        publishName = item.getName();
        this.item = item;

        // A non-empty folder map means an existing card is being updated; otherwise a new card
        // will be created. The cardId is kept only in the update case, so for a new card the field
        // stays -1.
        if (folders != null && folders.size() > 0) {
            // The item is already published to one or more portal folders.  Set the card ID and the list of already
            // published folders, as well as the user message
            this.cardId = cardId;
            alreadyPublishedFolderNames = new ArrayList(folders.values());
            alreadyPublishedFolderIds = hideFoldersString(folders.keySet());
            message = StringResource.get("PublishToDirectoryUpdateCardInstructions");
        } else {
            // The item in not published to any portal folders
            message = StringResource.get("PublishToDirectoryNewCardInstructions");
            // Always non-null, so the success path can append newly published folder names to it.
            alreadyPublishedFolderNames = new ArrayList();
        }
        messageType = 3;
    }

    /**
     * Builds a flat comma list of class-id and folder-id pairs. For example, folder ids {5, 9}
     * give "17,5,17,9".
     */
    private String hideFoldersString(Collection list) {
        StringBuffer strList = new StringBuffer();

        for (Iterator itr = list.iterator(); itr.hasNext(); ) {
            Integer i = (Integer)itr.next();

            strList.append(DIRECTORY_FOLDER_CLASS_ID);
            strList.append(",");
            strList.append(i.toString());
            if (itr.hasNext()) {
                strList.append(",");
            }
        }
        return strList.toString();
    }

    public static PublishToDirectoryPage getPublishToDirectoryPage(HttpServletRequest request, HttpServletResponse response) {
        return (PublishToDirectoryPage)getHttpPage(factory, request, response);
    }

    public String executeXMLActions(HttpServletRequest request, HttpServletResponse response, String objectName) {
        // Each XML poll advances the estimated progress and returns the bar's updated state.
        pubToDirProgressBar.initialize();
        String xml = pubToDirProgressBar.getUpdateXML();
        return xml;
    }

    protected boolean executeActions(HttpServletRequest request, HttpServletResponse response) {
        try {
            // Handle custom actions
            int actionId = getActionId(request);
            switch (actionId) {
                case ACTION_PUBLISHTOPORTAL:
                    publishToDirectory(request, response);
                    return true;
                case ACTION_SELECTFOLDER:
                    // Converts the submitted folder id list into an int array with duplicates
                    // removed. This array is later passed to the publish task.
                    ptFolderIDs = StringUtilities.getUniqueIntArray(ptFolderIDsList);
                    return true;
                case ACTION_DISPLAYRESULTS:
                    // Falls through to the base class handling.
                    break;
                case ACTION_PROGRESS_BAR_COMPLETE:
                    completePublishToDirectory();
                    return true;
            }
            return super.executeActions(request, response);
        }
        catch (ContentException e) {
            // Any content error is turned into an error message on the page, and the action is
            // still treated as handled.
            if (e.hasUserMessage())
                message = e.getMessage();
            else
                message = StringResource.get("PublishToDirectoryError");
            messageType = 1;
            return true;
        }
    }

    /**
     * Called when the progress bar completes the task.
     */
    private void completePublishToDirectory() throws DataException {
        PublishToDirectoryTask task = pubToDirProgressBar.getTask();
        PublishToDirectoryTask.Result result = task.getResult();
        Throwable e = result.exception;
        cardId = result.cardID;

        // A task that ends with no exception but a card id of 0 is still treated as a failure.
        if(cardId == 0 && e == null) {
            message = StringResource.get("PublishToDirectoryError");
            messageType = 1;
        } else if(e != null) {
            messageType = 1;
            // Only remote and generic failures are logged; a permission error shows its own
            // message without being logged.
            if(e instanceof RemoteException) {
                LOG.error("Published to directory failed.", e);
                // Remote errors show the results view even though the publish failed.
                displayResults = true;
                message = StringResource.get("PublishToDirectoryWSError");
            } else if(e instanceof PortalException) {
                message = StringResource.get("PublishToDirectorySecurityError");
            } else if(e instanceof ContentException && ((ContentException)e).hasUserMessage()) {
                message = e.getMessage();
            } else {
                LOG.error("Published to directory failed.", e);
                message = StringResource.get("PublishToDirectoryError");
            }
        } else {
            // Everything was successful.  Display a message to the user to notify them their publication was successful.
            message = StringResource.get("PublishToDirectoryPublicationSuccessful");
            displayResults = true;
            messageType = 0;

            // Add the new folder names to the list of existing folders.
            if(publishName == null || publishName.length() == 0) {
                // Reset the name back to the default if the user hasn't set a name
                publishName = item.getName();
            }

            // Adds the names the user selected, from the submitted folder-name list, to the names
            // shown as already published.
            List newFolders = StringUtilities.getStringArrayList(ptFolderNames);
            alreadyPublishedFolderNames.addAll(newFolders);
        }
        // Drops the bar so later page updates stop rendering progress for the finished task.
        pubToDirProgressBar = null;
    }

    private void publishToDirectory(HttpServletRequest request, HttpServletResponse response)
            throws ContentException, DataException
    {
        try {
            IPortletContext portletContext = PortletContextFactory.createPortletContext(request, response);
            // The portal login token from the portlet request is used to open a remote session
            // acting as the user.
            String portalLoginToken = portletContext.getRemotePortalSession().getLoginToken();

            URL remoteAPIEndpoint = portletContext.getRequest().getRemoteAPIEndpoint();
            IRemoteSession userSession = RemoteSessionFactory.getTokenContext(remoteAPIEndpoint, portalLoginToken);

            // Create the parameters and create a new publish to portal task with these parameters.
            pubToDirProgressBar = new PublishToDirectoryProgressBar(this, request, response,
                new PublishToDirectoryTask(userSession, item, ptFolderIDs, dataSourceId, publishName, publishSummary, useDefaults,
                                          cardId));
        } catch(NotInRequestException e) {
            LOG.error("Published to directory failed.", e);
            displayResults = true;
            messageType = 1;
            message = StringResource.get("PublishToDirectoryMissingLoginToken");
        } catch(MalformedURLException mue) {
            LOG.error("Published to directory failed.", mue);
            displayResults = true;
            messageType = 1;
            message = StringResource.get("PublishToDirectoryCardURLError");
        }
    }

    protected boolean updateState(HttpServletRequest request, HttpServletResponse response) {
        // Update base state
        if (!super.updateState(request, response))
            return false;

        // Can be null when the parameter is absent, unlike the fields read with a default.
        ptFolderIDsList = request.getParameter(PARAM_PORTAL_FOLDER_IDS);
        ptFolderNames = PortalClient.getStringParameter(request, PARAM_PORTAL_FOLDER_NAMES);

        useDefaults = HttpClient.getBooleanParameter(request, PARAM_USE_DEFAULTS);

        selectedFolderIds = PortalClient.getStringParameter(request, PARAM_SELECTED_IDS);
        if (selectedFolderIds == null) selectedFolderIds = "";

        // Only use these parameters when the user has specified them
        if (!useDefaults) {
            publishName = PortalClient.getStringParameter(request, PARAM_PUBLISH_NAME);
            if (publishName == null) publishName = "";
            publishSummary = PortalClient.getStringParameter(request, PARAM_PUBLISH_SUMMARY);
            if (publishSummary == null) publishSummary = "";
        }

        // Reset the message type that may have been set during processing of base state
        messageType = 0;

        return true;
    }

    protected boolean updatePage() {
        // Update base page, only if no error has occurred
        PublishToDirectoryPage page = new PublishToDirectoryPage(this);
        if (!super.updatePage(page))
            return false;

        // A running task renders its progress bar, and this also advances the estimate by one
        // step.
        if (pubToDirProgressBar != null) {
            pubToDirProgressBar.initialize();
            page.progressBarHTML = pubToDirProgressBar.getInitHTML();
        }

        page.ptFolderIDsList = ptFolderIDsList;
        page.ptFolderNames = ptFolderNames;
        page.publishName = publishName;
        page.alreadyPublishedfolderNames = alreadyPublishedFolderNames;
        page.alreadyPublishedFolderIds = alreadyPublishedFolderIds;
        page.selectedFolderIds = selectedFolderIds;
        page.publishSummary = publishSummary;
        page.displayResults = displayResults;
        page.useDefaults = useDefaults;

        // Save page
        this.page = page;
        return true;
    }


    public static class PublishToDirectoryProgressBar extends ProgressBar {

        private PublishToDirectoryTask task;

        /** Keeps track of percentage complete */
        private double pctComplete = 0;
        /**
         * Counter for the slow phase after 40%. It makes progress reach 50%, then 66.7%, then 75%,
         * and so on.
         */
        private double cntr = 1;


        public PublishToDirectoryProgressBar(HttpClient client, HttpServletRequest request, HttpServletResponse response,
                                        PublishToDirectoryTask task) throws ContentException
        {
            // The final argument 1 is passed through to the ProgressBar constructor.
            super(client, request, response, 1);
            this.task = task;
            // The task starts when the bar is constructed.
            task.start();

            progressBar.setProgressMessage(StringResource.get("PublishToDirectoryInProgress"));
        }

        public void initialize() {
            // Assume task is complete when results are available
            PublishToDirectoryTask.Result result = task.getResult();
            if (result != null) {
                // Any result, whether success or failure, counts as 100%.
                pctComplete = 1;
            } else {
                // Estimate progress: steps of 10% up to 40%, then approaching 100% ever more slowly
                if (pctComplete >= .4) {
                    // Approaches 1 without ever reaching it until the task returns a result.
                    pctComplete = cntr / (cntr + 1);
                    cntr++;
                } else {
                    // Starting from 0, four polls reach about 40%; floating-point sums may land
                    // just under .4, which can cost one more step.
                    pctComplete = pctComplete + .1;
                }
            }
            NumberFormat pctFormat = NumberFormat.getPercentInstance(StringResource.getContextLocale());
            progressBar.setStatusMessage(pctFormat.format(pctComplete));
            progressBar.setStatusMessagePositioning(JSVerticalAlignment.CENTER);
            // The bar is 200 pixels wide at 100%.
            progressBar.setProgressBarWidth((int)(pctComplete * 200));

            // Check for completed task
            boolean isDone = task.isDone();
            progressBar.setIsComplete(new Boolean(isDone));
            if (isDone) {
                // When the task finishes, the page runs ProgressBarComplete().
                progressBar.setAfterDrawAction(new JSJavaScriptAction("ProgressBarComplete()"));
            }

            JSAction reloadAction = actionGenerator.generateAction(null);
            progressBar.setReloadAction(reloadAction);
        }

        public PublishToDirectoryTask getTask() {
            return task;
        }
    }

    protected static class PublishToDirectoryClientFactory extends PortalClient.PortalClientFactory
    {
        public HttpClient createHttpClient(HttpServletRequest request, HttpServletResponse response)
                 throws DataException, ContentException, ContentSecurityException
        {
            // If no item was specified, throw runtime exception for programming error
            String itemId = request.getParameter("iid");
            // A missing item id is treated as a programming error, not a user message.
            if (itemId == null)
                throw new ContentRuntimeException("PublishToPortalClient: Missing parameter (iid)");

            Application application = new Application(getSession(request, response));

            // get item
            Site site = application.getSite();
            Publishable item = (Publishable)site.getUniqueObject(site.makeUniqueId(itemId));

            // retrieve list of previously published folder names
            Map currentPubToDirFolderNames = null;
            int cardId = item.getPortalDocumentId();
            // Only items that already have a portal document id look up their current folders.
            if (cardId > 0) {
                try {
                    currentPubToDirFolderNames = getPreviouslyPublishedToFolders(cardId, request, response);
                }
                catch (NotInRequestException e) {
                    // Each remote failure is turned into a content exception carrying a message
                    // key.
                    throw new ContentException("PublishToDirectoryMissingLoginToken");
                }
                catch (RemoteException xpe) {
                    throw new ContentException("PublishToDirectoryError");
                }
                catch (MalformedURLException mue) {
                    throw new ContentException("PublishToDirectoryCardURLError");
                }
            }

            PublishToDirectoryClient client = new PublishToDirectoryClient(application, item, cardId, currentPubToDirFolderNames);
            return client;
        }

        public HttpPage createHttpPage(String message)  {
            PublishToDirectoryPage page = new PublishToDirectoryPage(message);
            return page;
        }

        /**
         * This factory always asks for a refresh.
         */
        public boolean forceRefresh() {
            return true;
        }

        private Map getPreviouslyPublishedToFolders(int cardID, HttpServletRequest request, HttpServletResponse response)
                throws SearchException, RemoteException, NotInRequestException, MalformedURLException
        {
            // Retrieve a list of folders the card is currently published to:
            // 1. Query the containing folders of the card to get the ID of each folder the card is published to
            // 2. For each folder ID returned:
            //    a. Create a portal search request that has an object_id clause
            //    b. Pass the folder ID (for the object ID in the clause) and return a portal search result
            //    c. Get the portal search result object for the folder ID and grab the folder name
            IPortletContext portletContext = PortletContextFactory.createPortletContext(request, response);
            IRemoteSession remoteSession = portletContext.getRemotePortalSession();

            ISearchFactory searchFactory = remoteSession.getSearchFactory();
            IPortalSearchRequest searchRequest = searchFactory.createPortalSearchRequest();
            // The same search request is reused for every folder; only its query is replaced on
            // each pass.
            searchRequest.setObjectTypesToSearch(new ObjectClass[] { ObjectClass.DocumentFolder });

            IDocumentManager portalDocManager = portletContext.getRemotePortalSession().getDocumentManager();
            IObjectQuery objectQuery = portalDocManager.queryContainingFolders(cardID);
            Map currentFolderNames = new HashMap();

            for(int prcFolderIndex = 0; prcFolderIndex < objectQuery.getRowCount(); prcFolderIndex++) {
                IObjectQueryRow row = objectQuery.getRow(prcFolderIndex);
                int prcFolderID = row.getID();

                // Obtain the folder name
                IFilterClause filterClause = searchFactory.createAndFilterClause();
                filterClause.addStatement(PortalField.OBJECT_ID, Operator.Equals, prcFolderID);
                searchRequest.setQuery(filterClause);

                ISearchResponse searchResponse = searchRequest.execute();
                Enumeration searchResults = searchResponse.getResultSet().getResults();

                // A folder that the search does not return is left out, so the map may have fewer
                // entries than the containing folders. Map keys are the folder object ids from the
                // search results.
                if(searchResults != null && searchResults.hasMoreElements()) {
                    IPortalSearchResult folderSearchEntry = (IPortalSearchResult)searchResults.nextElement();
                    currentFolderNames.put(new Integer(folderSearchEntry.getObjectID()), folderSearchEntry.getName());
                }
            }
            return currentFolderNames;
        }
    }
}
