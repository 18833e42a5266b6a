package com.lansadex.content.data.external;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.external.error.ExternalDataException;
import com.lansadex.content.data.external.error.ExternalServerDownException;
import com.lansadex.hydrogen.directory.Application;
import com.lansadex.hydrogen.directory.Product;
import com.lansadex.hydrogen.directory.User;
import com.lansadex.hydrogen.directory.entity.ApplicationEntity;
import com.lansadex.hydrogen.identifier.ObjectId;
import com.lansadex.hydrogen.identifier.Uuid;
import com.lansadex.hydrogen.util.DateTime;
import com.lansadex.workflow.exceptions.ConnectionException;
import com.lansadex.workflow.remote.RemoteWorkflowClient;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Makes sure that the workflow server is available when instantiated.
 */
public class WorkflowServer
{

	private static final String TEMP_CS_INSTANCE_UUID = "b1b421bb-dcc5-11d8-8c20-f8f0431bbb8a";
	private static final String IMAGE_SERVER_CONNECTION_URL_NAME = "lansadex.server.image.imageServerConnectionURL";

	/**
	 * Get the singleton instance of WorkflowServer wrapper
	 * 
	 * @return an instance of WorkflowServer wrapper
	 */
	public static WorkflowServer getInstance() throws ExternalDataException {
		// Lazy creation without locking, so concurrent first calls can each build an instance and
		// each run init.
		if (server == null) {
			server = new WorkflowServer();
		}
		return server;
	}

	/**
	 * Create a new instance of the WorkflowServer wrapper, and connect to the
	 * workflow server if workflow is enabled
	 * 
	 * @throws ExternalDataException
	 *             if the content server URL in content.properties is invalid,
	 *             or if the workflow server could not be contacted
	 */
	private WorkflowServer() throws ExternalDataException {
		// With workflow disabled or the system a zombie, the instance is created without
		// contacting the workflow server.
		if (isWorkflowEnabled() == true) {
			init();
		}
	}

	public static boolean isWorkflowEnabled() {
		// Workflow stays off unless the WorkflowEnabled property is set; a zombie system disables
		// it regardless.
		return !ContentSystem.isZombie()
				&& ContentSystem.getBoolProperty("WorkflowEnabled", false);
	}

	/**
	 * Registers this content server as an application on the workflow server.
	 * 
	 * @throws ExternalDataException
	 */
	private synchronized void init() throws ExternalDataException {
		boolean exists;
		Application app;
		ObjectId id;
		URL contentServerURL = null;

		try {
			// Checked again because init could be entered when the setting has changed since
			// construction.
			if (isWorkflowEnabled() == true) {
				LOG.info("Initializing Workflow Server....");
				contentServerURL = new URL(ContentSystem
						.getProperty("ContentServerUrl"));
				//Get the remote workflow client.
				RemoteWorkflowClient remoteClient = getRemoteWorkflowClient();
				//Check to see if there is an Application with the temporary UUID.
				app = remoteClient.getRemoteDirectoryService()
						.findApplicationByUuid(TEMP_CS_INSTANCE_UUID);
				// One fixed UUID identifies this content server's application record, so repeat
				// starts update that record instead of adding new ones.
				exists = (app != null);
				if (!exists) {
					app = new ApplicationEntity();
					id = new ObjectId(TEMP_CS_INSTANCE_UUID);
					Application.Key appId = new Application.Key(id);
					app.setId(appId);
					app.setCreated(new DateTime());
					app.setCreatedBy(null);
					app.setDescription("Content Server Instance");
					app.setName("Content Server Instance");
					// The product key is a fresh random id each time a record is created.
					app.setProduct(new Product.Key(Uuid.Factory.newObjectId()));
				}
				// Host, URL and modification fields are refreshed on every start, for new and
				// existing records alike.
				app.setHost(contentServerURL.getHost());
				app.setLastModified(new DateTime());
				app.setLastModifiedBy(new User.Key(Uuid.Factory.newObjectId()));
				app.setUrl(contentServerURL.toExternalForm());
				// Insert for a new record, update for one found by the UUID.
				if (exists == false) {
					RemoteWorkflowClient.getInstance().getRemoteDirectoryService().insertApplication(
							app);
				} else {
					RemoteWorkflowClient.getInstance().getRemoteDirectoryService().updateApplication(
							app);
				}

				/*
				 * An alternate image server URL may have been specified; if so,
				 * bind it in JNDI on the Workflow Server. If the JNDI call
				 * fails, log a warning and continue.
				 */
				String alternateImageUrl = ContentSystem
						.getProperty("JSComponents.AlternateImageServerUrl");
				// A malformed alternate image URL throws MalformedURLException and fails init, but
				// a failed bind only logs.
				if (alternateImageUrl != null) {
					URL imageServerURL = new URL(alternateImageUrl);
					try {
						remoteClient.bindName(IMAGE_SERVER_CONNECTION_URL_NAME,
								imageServerURL.toString());
						LOG.info("Set the alternate image server URL in JNDI = "
								+ imageServerURL.toString());
					} catch (Exception e) {
						String message = "The Content Server could not set the alternate image server URL on the Workflow Server.  Please refer to KB Article DA_230242";
						LOG.error("Warning: " + message + " ("
								+ e.toString() + ")");
					}
				}
				LOG
						.info("Workflow Server initialization completed successfully");
			}
		} catch (MalformedURLException mue) {
			String errorString = "The content serverURL in content.properties is incorrect.  ContentServerUrl="
					+ ContentSystem.getProperty("ContentServerUrl");
			LOG.error(errorString, mue);
			ExternalDataException ede = new ExternalDataException(errorString,
					null);
			ede.setCause(mue);
			throw ede;
		} catch (Throwable t) {
			String errorString = "Unable to connect to workflow server due to communication failure.  The workflow server may be down.  Verify that the BEA ALI Workflow service is started.  If the BEA ALI Workflow service is started, verify that there are no errors by looking at the Content Server and Workflow Server diagnostic pages. (See KB Article DA_195108)";
			LOG.error(errorString, t);
			ExternalServerDownException esde = new ExternalServerDownException(
					errorString, "WorkflowServerUnavailable", null);
			esde.setCause(t);
			throw esde;
		}
	}

	/**
	 * Turns a null client into ExternalServerDownException so callers need not check for null.
	 */
	private static RemoteWorkflowClient getRemoteWorkflowClient()
			throws ExternalServerDownException {
		RemoteWorkflowClient remoteClient = RemoteWorkflowClient.getInstance();
		if (remoteClient == null) {
			throw new ExternalServerDownException(
					"Unable to connect to workflow server due to communication failure.  The workflow server may be down.  Verify that the BEA ALI Workflow service is started.",
					"WorkflowServerUnavailable", null);
		}
		return remoteClient;
	}

	/**
	 * Tries one connection to the workflow server; connection failures reach the caller.
	 */
	public static void checkServerDiagnostics() throws ConnectionException,
			ExternalServerDownException {
		RemoteWorkflowClient client = getRemoteWorkflowClient();
		client.connect(1);
	}

	private static final Log LOG = LogFactory.getLog(class$("com.lansadex.content.data.external.WorkflowServer")); //$NON-NLS-1$

	private static WorkflowServer server = null;

    /**
     * Loads a class by name, raising NoClassDefFoundError if it is missing; used to build the
     * logger.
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
}
