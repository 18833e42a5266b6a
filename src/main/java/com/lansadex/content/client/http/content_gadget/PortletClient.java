/*
 * Runs the editor behind a content gadget portlet, covering both creating the portlet and editing
 * its settings later. The nested factory loads the portlet's PortletConfig. If one exists, it
 * builds a client that edits it. If none exists, it builds a client that first creates one, either
 * pointing at an existing start page or copying a package folder. Each request passes through
 * updateState, which takes form input, then executeActions, which dispatches numbered actions,
 * then updatePage, which fills a PortletPage from the client's fields. Copy, publish and delete
 * run as tasks under a progress bar held in progressBarOperation; its completion callback finishes
 * the work and then clears or replaces that field. Several inline-edited objects share one form,
 * so their property positions are offset by object index times PROPERTY_POSITION_FACTOR and split
 * again by the ContentItemEditorClient methods.
 */
package com.lansadex.content.client.http.content_gadget;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.ContentItemEdits;
import com.lansadex.content.app.ContentItemPortalEditor;
import com.lansadex.content.app.PackageConfigEditor;
import com.lansadex.content.app.PackageSettings;
import com.lansadex.content.app.PortletConfigEditor;
import com.lansadex.content.app.PortletEditorConfiguration;
import com.lansadex.content.app.PortletObjectsEditor;
import com.lansadex.content.app.Session;
import com.lansadex.content.app.User;
import com.lansadex.content.app.directory.DirectoryCategory;
import com.lansadex.content.client.http.CIEditorUiHelper;
import com.lansadex.content.client.http.ContentItemEditorClient;
import com.lansadex.content.client.http.ContentItemPortalClient;
import com.lansadex.content.client.http.HtmlText;
import com.lansadex.content.client.http.HttpClient;
import com.lansadex.content.client.http.HttpPage;
import com.lansadex.content.client.http.PortalClient;
import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.CommunityPortletConfig;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.CopyTask;
import com.lansadex.content.data.DataAccess;
import com.lansadex.content.data.DeleteTask;
import com.lansadex.content.data.Editable;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.PortletConfig;
import com.lansadex.content.data.PortletToolbox;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.data.error.DataPortletNotFoundException;
import com.lansadex.content.data.external.WorkflowServer;
import com.lansadex.content.data.util.DataEditor;
import com.lansadex.content.jscomponents.JSControlsClient;
import com.lansadex.content.publish.PublishTask;
import com.lansadex.content.security.ContentSecurityManager;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.PortalAccessRoleMap;
import com.lansadex.content.security.Role;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.content.util.portal.CommunityId;
import com.lansadex.content.util.portal.PortletId;
import com.lansadex.remote.portlet.IPortletContext;
import com.lansadex.remote.portlet.IPortletRequest;
import com.lansadex.remote.portlet.PortletContextFactory;
import com.lansadex.remote.portlet.SettingType;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The main class encapsulating the business logic for the content-gadget client.
 */
public class PortletClient extends PortletBaseClient implements ContentItemEditorClient, JSControlsClient
{
    private static final Log LOG = LogFactory.getLog(PortletClient.class);

    /**
     * One shared factory that getPortletPage hands to PortalClient.getHttpPage, which uses it to
     * build or find the client for a request.
     */
    protected static final PortletClientFactory factory = new PortletClientFactory();

    /**
     * The page shown next: Page.CREATE, Page.OBJECT_GROUP, or whatever string the last
     * ACTION_SET_ACTIVE_PAGE carried in param0.
     */
    private String currentPage;
    /**
     * Index into the editor configuration's object groups and the first argument to
     * PortletObjectsEditor.getEditor. It is -1 whenever no group page is active, and updatePage
     * reads a group only when it is not -1.
     */
    private int activeObjectGroupIndex = -1;
    /**
     * One-shot value: updatePage copies it into the page, using "" when it is null, and then
     * clears it so the preview opens only once.
     */
    private String previewUrl = null;
    /**
     * Null while a new portlet is still being created, which also makes updatePage report
     * page.isNew. It is set by createExistingContentPortletConfig or createPackagePortletConfig,
     * and set back to null after a publish or delete completes successfully.
     */
    private PortletConfig portletConfig = null;
    private int portletId;
    /**
     * One-shot flag set by ACTION_SAVE_AND_CANCEL_OBJECT_EDITING and reset by updatePage right
     * after it is copied into the page.
     */
    private boolean openAdvancedSettings = false;

    /**
     * Stays null after construction; the factory assigns it before returning the client, and
     * updatePage and the inline UI objects write to it.
     */
    private CIEditorUiHelper uiHelper = null;

    /**
     * The copy, publish or delete currently running under a progress bar, or null when none runs.
     * While it is set, updateState stops copying inline property edits.
     * ACTION_PROGRESS_BAR_COMPLETE and executeXMLActions both assume it is set.
     */
    private ProgressBarOperation progressBarOperation = null;
    /**
     * The package template's config. It is non-null only when a new portlet is created by copying
     * a package folder, and null for an existing-content portlet or an existing portlet.
     */
    private PortletConfig packageConfig = null;
    /**
     * Values chosen on the create page, held until createExistingContentPortletConfig or
     * createPortletFolder turns them into real objects.
     */
    private CreatePortletEdits createEdits = null;

    /**
     * Passed to the base client constructor: 300000 milliseconds is 300 seconds, or five minutes.
     */
    private static long timeoutMillis = 300000L;

    // Settings key holding the UUID of the most recently used parent folder.
    private static final String MRU_PARENT_FOLDER_UUID_PREF = "PCSMRUParentFolderUUID";

    /**
     * Entry point for a servlet or JSP: it returns the page that the client for this request
     * built, cast to PortletPage.
     */
    public static PortletPage getPortletPage(HttpServletRequest request,
                                             HttpServletResponse response)
    {
        return (PortletPage)PortalClient.getHttpPage(factory, request, response);
    }

    /**
     * Action ids read by getActionId in executeActions. Any other id goes to the property-action
     * check and then to the base class.
     */
    public static final int ACTION_FINISH = 100;
    public static final int ACTION_SET_ACTIVE_PAGE = 101;
    public static final int ACTION_DELETE_PORTLET = 102;                 // Delete the portlet

    public static final int ACTION_PREVIEW_ITEM = 103;

    public static final int ACTION_SET_PARENT_FOLDER = 104;
    public static final int ACTION_SET_ITEM = 105;
    public static final int ACTION_SAVE_AND_CANCEL_OBJECT_EDITING = 106;
    public static final int ACTION_RESTORE_OBJECT_EDITING = 107;
    public static final int ACTION_UNLOCK_OBJECT = 108;
    public static final int ACTION_PROGRESS_BAR_COMPLETE = 109;

    /**
     * Form state for a portlet that has no PortletConfig yet: the typed name, the chosen parent
     * folder and the chosen start page.
     */
    private static class CreatePortletEdits
    {
        public String portletName = "";
        public Folder parentFolder = null;
        public Publishable portletItem = null;
    }

    /**
     * Values for page.portletMode chosen in updatePage. EXISTING_CONTENT applies when there is or
     * will be no folder, and PACKAGE_FOLDER when a package folder is copied or already exists.
     */
    public static class PortletModes
    {
        public static final int EXISTING_CONTENT = 1;
        public static final int PACKAGE_FOLDER = 2;
    }

    /**
     * Couples a running task's progress bar with the kind of work it does, so the completion
     * callback knows which complete... method to run. The folder is the new portlet folder for
     * copies, the folder being published for publishes, and null for deletes.
     */
    private static class ProgressBarOperation
    {
        public static final int OPERATION_COPY = 1;
        public static final int OPERATION_PUBLISH = 2;
        public static final int OPERATION_COPY_AND_PUBLISH = 3;
        public static final int OPERATION_DELETE = 4;

        PortletProgressBar progressBar;
        int operation;
        Folder folder;

        /**
         * The operation code must be one of the four constants; any other value makes the
         * completion callback throw ContentRuntimeException.
         */
        ProgressBarOperation(int operation, Folder folder, PortletProgressBar progressBar)
        {
            this.operation = operation;
            this.folder = folder;
            this.progressBar = progressBar;
        }
    }

    /**
     * Short page codes that executeActions compares against the param0 request parameter and that
     * updatePage passes to the page as currentPage.
     */
    public static class Page
    {
        public static final String CREATE = "cr";
        public static final String OBJECT_GROUP = "og";
    }

    // ----------------------------------------------------------------
    // Initialization and state management.
    //

    public PortletClient(PortletObjectsEditor application, int portletId) throws DataException
    {
        // Creation mode for an existing-content portlet. There is no config yet, so the client
        // starts on the create page with empty edits.
        super(application, timeoutMillis);
        this.portletConfig = null;
        this.portletId = portletId;
        this.currentPage = Page.CREATE;
        this.createEdits = new CreatePortletEdits();
    }

    /**
     * Creation mode for a package portlet. The default parent folder is chosen before the user
     * sees the create page.
     */
    public PortletClient(PortletObjectsEditor application, int portletId, PortletConfig packageConfig,
                         Folder mruParentFolder) throws DataException, ContentException
    {
        this(application, portletId);
        this.packageConfig = packageConfig;
        PackageSettings packageSettings = PackageConfigEditor.getPackageSettings(packageConfig);
        if (null == packageSettings)
        {
            // Package settings are required here, so a package config without them stops
            // construction with an unchecked exception.
            throw new ContentRuntimeException("com.lansadex.content.client.http.CreatePortletClient: PackageSettings unexpectedly missing");
        }
        // The package's own parent folder wins only when it is set and the user holds FOLDERS
        // permission on it. Otherwise the remembered most-recently-used folder is used, and that
        // value may also be null.
        Folder defaultPortletParentFolder = packageSettings.getPortletParentFolder();
        AccountUser user = session.getSite().getCurrentUser();
        if (null != defaultPortletParentFolder &&
            user.hasPermission(defaultPortletParentFolder, Permission.FOLDERS))
        {
            createEdits.parentFolder = defaultPortletParentFolder;
        }
        else
        {
            createEdits.parentFolder = mruParentFolder;
        }
    }

    /**
     * Edit mode for a portlet that already has a config. The first object group opens right away
     * when there is one; otherwise the create page is shown.
     */
    public PortletClient(PortletObjectsEditor application, PortletConfig portletConfig)
            throws DataException
    {
        super(application, timeoutMillis);
        this.portletConfig = portletConfig;
        this.portletId = portletConfig.getPortletId().objectId;
        PortletEditorConfiguration config = PortletConfigEditor.getPortletEditorConfiguration(portletConfig);
        if (!config.getObjectGroups().isEmpty())
        {
            this.currentPage = Page.OBJECT_GROUP;
            this.activeObjectGroupIndex = 0;
        }
        else
        {
            this.currentPage = Page.CREATE;
        }

        // A config without a start page is still opened for editing, but the user sees a message
        // of type 2 saying the item is missing.
        if (null == portletConfig.getItem())
        {
            message = StringResource.get("ContentGadgetClientMissingPortletItem");
            messageType = 2;
        }
    }

    /**
     * Returns false only when the base class rejects the request; every other path returns true,
     * even after a DataException, which is logged.
     */
    protected boolean updateState(HttpServletRequest request, HttpServletResponse response)
    {
        if (!super.updateState(request, response))
        {
            return false;
        }
        // The portlet name is taken only before a config exists; after creation the name comes
        // from the portlet folder instead, in updatePage.
        if (null == this.portletConfig)
        {
            String newPortletName = PortalClient.getStringParameter(request, "portletName");
            if (null != newPortletName)
            {
                this.createEdits.portletName = newPortletName;
            }
        }

        // Copy the submitted property values into the edits of each inline-edited object
        // of the active group. The edits are committed when the portlet settings are saved.
        if (currentPage.equals(Page.OBJECT_GROUP) && null == progressBarOperation)
        {
            try
            {
                PortletEditorConfiguration config = PortletConfigEditor.getPortletEditorConfiguration(portletConfig);
                // Depends on activeObjectGroupIndex being a valid group index whenever currentPage
                // is OBJECT_GROUP, which ACTION_SET_ACTIVE_PAGE and the edit-mode constructor set
                // together.
                PortletEditorConfiguration.ObjectGroup group = (PortletEditorConfiguration.ObjectGroup)config.getObjectGroups().get(activeObjectGroupIndex);
                List objectList = group.getPortletObjects();
                for (int j = 0; j < objectList.size(); j++)
                {
                    PortletEditorConfiguration.PortletObject obj = (PortletEditorConfiguration.PortletObject)objectList.get(j);
                    ContentItemPortalEditor editor = ((PortletObjectsEditor)getApplication()).getEditor(activeObjectGroupIndex, j);
                    // Only inline objects whose editor currently holds an edit session receive
                    // form values; locked or read-only objects are left untouched.
                    if (obj.editInline() && editor.amEditing())
                    {
                        // The edits are cloned so updateEditsProperties can read the unchanged
                        // saved edits while writing into the copy. The copy is then stored back
                        // with updateEdits.
                        ContentItemEdits edits, savedEdits = editor.getEdits();
                        edits = (ContentItemEdits)savedEdits.clone();
                        // Form positions for object j start at 1000 times j. For example, object 2
                        // reads positions 2000, 2001 and so on, which matches the numbering used
                        // when the inline UI objects were built.
                        ContentItemPortalClient.updateEditsProperties(request, editor, edits, savedEdits, PROPERTY_POSITION_FACTOR * j);
                        editor.updateEdits(edits);
                    }
                }
            }
            catch (DataException e)
            {
                LOG.error(e.getMessage(), e);
            }
        }
        return true;
    }

    /**
     * Dispatches one action per request. Any ContentException raised by an action becomes a
     * message of type 1 instead of propagating. Ids not handled here go first to the
     * property-action check and then to the base class.
     */
    protected boolean executeActions(HttpServletRequest request, HttpServletResponse response)
    {
        int action = getActionId(request);

        Site site = session.getSite();
        try
        {
            switch (action)
            {
                case ACTION_SET_ACTIVE_PAGE:

                    // While still on the create step, set up the portlet config (or start the
                    // package copy) before moving on to the next page.
                    if (null == this.portletConfig)
                    {
                        // Existing content: create the portlet config right away.
                        if (packageConfig == null)
                        {
                            // The config is created and saved immediately, so the next page
                            // already edits a real portlet config.
                            createExistingContentPortletConfig(request, response);
                            this.message = StringResource.get("ContentGadgetClientWebPageCreated");
                            this.messageType = 3;
                        }
                        else    // Package folder: copy the package.
                        {
                            // The copy runs under the progress bar; the portlet config is created
                            // when it completes.
                            createPortletFolder(request, response, ProgressBarOperation.OPERATION_COPY);
                        }
                    }

                    // param0 names the target page; for the object group page, param1 gives the
                    // group index to show.
                    String pageId = PortalClient.getStringParameter(request, "param0");
                    this.currentPage = pageId;
                    if (this.currentPage.equals(Page.OBJECT_GROUP))
                    {
                        this.activeObjectGroupIndex = PortalClient.getIntParameter(request, "param1");
                    }
                    else
                    {
                        this.activeObjectGroupIndex = -1;
                    }
                    break;

                // Portal-side settings are saved first, and a failure there is only logged, so the
                // content-side steps below still run.
                case ACTION_FINISH:
                    try
                    {
                        saveSettings(request, response, SettingType.Admin, portletId, 0);
                    }
                    catch (Exception e)
                    {
                        LOG.error("Unexpected error attempting to save portlet settings to portal database", e);
                    }

                    if (null == this.portletConfig)
                    {
                        // The PortletConfig might not yet have been created.
                        if (null != this.packageConfig)
                        {
                            // The package is copied under the progress bar; the new portlet config
                            // is created and the folder published when the copy completes.
                            createPortletFolder(request, response, ProgressBarOperation.OPERATION_COPY_AND_PUBLISH);
                            // Leaving here skips the publish and close below; both happen later,
                            // from the progress bar callback for OPERATION_COPY_AND_PUBLISH, once
                            // the copy and the new config exist.
                            break;
                        }
                        createExistingContentPortletConfig(request, response);
                    }
                    else
                    {
                        // Normal save to commit the changes to the portletconfig object.
                        ((PortletObjectsEditor)getApplication()).save();
                        ((PortletObjectsEditor)getApplication()).cancel();
                    }

                    // An existing-content config has no folder, so it closes right away; a package
                    // portlet instead goes through a publish, and the dialog closes when that
                    // publish completes.
                    Folder folder = this.portletConfig.getFolder();

                    if (null != folder)
                    {
                        // Publish the folder that contains the objects.
                        publishFolder(folder, request, response);
                        // publishFolder only starts the task; the OPERATION_PUBLISH callback later
                        // calls close() if every item published.
                        break;
                    }

                    // Close the modal dialog as the user is done.
                    close();
                    break;

                case ACTION_DELETE_PORTLET:
                    this.deletePortlet(request, response);
                    break;

                // The inline path previews through the object's editor; the other path looks the
                // object up by its stored unique id and previews it directly, and returns null
                // when the object is not publishable.
                case ACTION_PREVIEW_ITEM:
                    int objIndex = getIntParameter(request, "param0");
                    PortletEditorConfiguration.PortletObject obj = PortletConfigEditor.getPortletEditorConfiguration(portletConfig).getPortletObject(activeObjectGroupIndex, objIndex);

                    if (obj.editInline())
                    {
                        ContentItemPortalEditor editor = ((PortletObjectsEditor)getApplication()).getEditor(activeObjectGroupIndex, objIndex);
                        this.previewUrl = editor.preview();
                    }
                    else
                    {
                        Publishable p = (Publishable)site.getUniqueObject(site.makeUniqueId(obj.getUniqueId()));
                        this.previewUrl = doPreview(p);
                    }
                    break;

                // Commits every editor's edits and ends their sessions before the advanced
                // settings dialog opens.
                case ACTION_SAVE_AND_CANCEL_OBJECT_EDITING:
                    ((PortletObjectsEditor)getApplication()).save();
                    ((PortletObjectsEditor)getApplication()).cancel();

                    // Open the advanced settings dialog on the next page render.
                    this.openAdvancedSettings = true;
                    break;

                case ACTION_UNLOCK_OBJECT:
                    // The object index comes from param0 and selects the editor within the active
                    // group.
                    objIndex = getIntParameter(request, "param0");
                    ContentItemPortalEditor editor = ((PortletObjectsEditor)getApplication()).getEditor(activeObjectGroupIndex, objIndex);
                    // Both of these must be done to unlock the object and get a fresh edit
                    editor.unlock();
                    editor.editMode();
                    break;

                // Throws away unsaved changes by reloading the config and rebuilding every editor
                // from the reloaded configuration.
                case ACTION_RESTORE_OBJECT_EDITING:
                    // Reload the portlet config to drop unsaved changes.
                    this.portletConfig.refresh();
                    PortletEditorConfiguration config = PortletConfigEditor.getPortletEditorConfiguration(portletConfig);
                    ((PortletObjectsEditor)getApplication()).initializePortletObjects(config);

                    // Send user back to create page.
                    this.currentPage = Page.CREATE;
                    this.activeObjectGroupIndex = -1;
                    break;

                case ACTION_SET_PARENT_FOLDER:
                    // param0 carries the folder's unique id string, which is turned into a site id
                    // before the lookup.
                    String folderId = request.getParameter("param0");
                    Folder f = (Folder)site.getUniqueObject(site.makeUniqueId(folderId));

                    // The user needs FOLDERS permission on the parent folder.
                    if (!site.getCurrentUser().hasPermission(f, Permission.FOLDERS))
                    {
                        // On refusal the previously chosen parent folder stays in createEdits.
                        this.message = StringResource.get("CreatePortletParentFolderPermissionError", f.getName());
                        this.messageType = 1;
                        break;
                    }

                    this.createEdits.parentFolder = f;
                    break;

                // The candidate start page is checked step by step: CONTENT permission,
                // publishability, system File or Image type, use by another portlet, and published
                // date. A failing check sets a type-1 message and leaves createEdits.portletItem
                // unchanged. A File type or a never-published item only adds a type-2 warning, and
                // the item is still accepted.
                case ACTION_SET_ITEM:

                    String newPortletItemId = request.getParameter("param0");

                    Publishable newPortletItem = (Publishable)site.getUniqueObject(site.makeUniqueId(newPortletItemId));

                    // The user needs CONTENT permission on the start page, as for editing the portlet later.
                    if (!site.getCurrentUser().hasPermission((Folderable)newPortletItem, Permission.CONTENT))
                    {
                        this.message = StringResource.get("CreateGadgetClientWebPagePortletPermissionsError");
                        this.messageType = 1;
                        break;
                    }

                    if (!newPortletItem.isPublishable())
                    {
                        // Current object must be publishable for Gadget creation to work.
                        this.message = StringResource.get("ContentGadgetChoosePublishableStartPage", newPortletItem.getName());
                        this.messageType = 1;
                        break;
                    }

                    if (newPortletItem instanceof ContentItem)
                    {
                        // Only system content types are checked by name; user-defined types skip
                        // both the File and Image checks.
                        ContentType type = (ContentType)((ContentItem)newPortletItem).getType();
                        if (type.isSystemType())
                        {
                            String typeName = type.getName();
                            String name = newPortletItem.getName();

                            // File start pages get a warning; image start pages are rejected.
                            if (typeName.equals("File"))
                            {
                                this.message = StringResource.get("ContentGadgetStartPageFileTypeWarning", name);
                                this.messageType = 2;
                            }
                            else if (typeName.equals("Image"))
                            {
                                this.message = StringResource.get("ContentGadgetStartPageImageTypeError", name);
                                this.messageType = 1;
                                break;
                            }
                        }
                    }

                    // The item must not already be the start page of another portlet.
                    PortletConfig conf = newPortletItem.getPortletConfig();
                    // An item that already has a portlet config belongs to another gadget; the
                    // message names both the item and that portlet.
                    if (null != conf)
                    {
                        Object[] params = { newPortletItem.getName(), conf.getPortletName() };
                        this.message = StringResource.get("ContentGadgetStartPageAlreadyInGadget", params);
                        this.messageType = 1;
                        break;
                    }

                    Date date = newPortletItem.getPublishedDate();

                    // An unpublished start page is allowed, but with a warning.
                    if (null == date)
                    {
                        // If a File-type warning was set just before, this message replaces it, so
                        // only the unpublished warning is shown.
                        this.message = StringResource.get("ContentGadgetStartPageNotPublished", newPortletItem.getName());
                        this.messageType = 2;
                    }

                    this.createEdits.portletItem = newPortletItem;
                    break;

                // Sent by the progress bar when its task has finished. Each case runs the matching
                // complete... method, which sets the message on failure.
                case ACTION_PROGRESS_BAR_COMPLETE:
                    // Call back from progress bar with completion status.
                    switch (this.progressBarOperation.operation)
                    {
                        case ProgressBarOperation.OPERATION_COPY:
                            // On success the editors are rebuilt from the newly created config, so
                            // the object groups can be edited straight away.
                            if (completeCopyProcess())
                            {
                                ((PortletObjectsEditor)getApplication()).initializePortletObjects(PortletConfigEditor.getPortletEditorConfiguration(this.portletConfig));
                                message = StringResource.get("ContentGadgetClientFolderCreated");
                                messageType = 3;
                            }
                            // Null out this field since the operation is now complete.
                            this.progressBarOperation = null;
                            break;

                        case ProgressBarOperation.OPERATION_PUBLISH:
                            if (completePublishProcess())
                            {
                                // After a successful publish, completePublishProcess has already
                                // cleared portletConfig, and the dialog closes.
                                close();
                            }
                            // Null out this field since the operation is now complete.
                            this.progressBarOperation = null;
                            break;

                        case ProgressBarOperation.OPERATION_COPY_AND_PUBLISH:
                            // A successful copy leads straight into a publish of the new folder.
                            // The break skips the reset below, so the new OPERATION_PUBLISH
                            // operation created by publishFolder stays in place and reports back
                            // through this same callback.
                            if (completeCopyProcess())
                            {
                                // The publish starts a new progress bar operation.
                                publishFolder(this.progressBarOperation.folder, request, response);
                                break;
                            }
                            // Null out this field since the operation is now complete.
                            this.progressBarOperation = null;
                            break;

                        case ProgressBarOperation.OPERATION_DELETE:
                            // After a successful delete, completeDeleteProcess has cleared
                            // portletConfig, and the dialog closes.
                            if (completeDeleteProcess())
                            {
                                close();
                            }
                            // Null out this field since the operation is now complete.
                            this.progressBarOperation = null;
                            break;

                        default: 
                            throw new ContentRuntimeException(
                                    "Unexpected operation type: " + this.progressBarOperation.operation);
                    }
                    break;

                default:
                    if (ContentItemPortalClient.isPropertyAction(action))
                    {
                        // The form sends one combined position. For example, 2003 gives object
                        // index 2003 / 1000 = 2, and convertPropertyPosition gives property 2003 %
                        // 1000 = 3 within that object.
                        int pos = HttpClient.getIntParameter(request, "propertyPos", -1);
                        objIndex = pos / PROPERTY_POSITION_FACTOR;
                        editor = ((PortletObjectsEditor)getApplication()).getEditor(activeObjectGroupIndex, objIndex);
                        ContentItemPortalClient.executePropertyAction(request, response, editor, action, convertPropertyPosition(pos));
                        break;
                    }
                    return super.executeActions(request, response);
            }
        }
        catch (ContentException e)
        {
            // handle preview exceptions with friendly error message
            if (action == ACTION_PREVIEW_ITEM)
            {
                message = StringResource.get("ContentItemPreviewingException");
            }
            else
            {
                if (e.hasUserMessage())
                {
                    this.message = e.getMessage();
                }
                else
                {
                    LOG.error(e.getMessage(), e);
                    this.message = StringResource.get("HttpClientGeneralFailure");
                }
            }
            this.messageType = 1;
        }
        return true;
    }

    /**
     * Serves the progress bar's XML polling. objectName is not used, and an operation must be in
     * progress because progressBarOperation is read directly.
     */
    public String executeXMLActions(HttpServletRequest request,
                                    HttpServletResponse response,
                                    String objectName)
    {
        this.progressBarOperation.progressBar.initialize();
        return this.progressBarOperation.progressBar.getUpdateXML();
    }

    /**
     * Builds a new PortletPage from the client's fields on every render. The one-shot fields
     * previewUrl and openAdvancedSettings are copied and then reset.
     */
    protected boolean updatePage()
    {
        PortletPage page = new PortletPage(this);

        if (!super.updatePage(page))
        {
            return false;
        }

        // Reset once super.updatePage has run, so a message set by the last action does not carry
        // over to the following render.
        this.message = "";
        this.messageType = 3;
        // When the page is closing, none of the fields below are filled.
        if (page.doCloseNow())
        {
            this.page = page;
            return true;
        }

        uiHelper.locale = StringResource.getContextLocale();
        uiHelper.charEncoding = "UTF-8";

        // The progress bar is re-initialized on every render while an operation runs, so a reload
        // of the page shows it again.
        if (null != this.progressBarOperation)
        {
            this.progressBarOperation.progressBar.initialize();
            page.progressBarHTML = this.progressBarOperation.progressBar.getInitHTML();
        }

        page.isNew = null == this.portletConfig;
        try
        {
            // EXISTING_CONTENT covers a new portlet without a package and an existing config
            // without a folder. PACKAGE_FOLDER covers a new portlet created from a package and an
            // existing config that has a folder.
            if ((page.isNew && null == this.packageConfig) ||
                (!page.isNew && null == portletConfig.getFolder()))
            {
                page.portletMode = PortletModes.EXISTING_CONTENT;
            }
            else
            {
                page.portletMode = PortletModes.PACKAGE_FOLDER;
            }

            // A new portlet's page is filled from createEdits, and from the package's
            // configuration when there is one; otherwise the object group list is empty.
            if (null == this.portletConfig)
            {
                if (null != this.createEdits.portletItem)
                {
                    page.portletItemName = this.createEdits.portletItem.getName();
                    page.portletItemId = this.createEdits.portletItem.getUniqueId().uniqueString();
                }
                if (null != this.createEdits.parentFolder)
                {
                    page.parentFolderName = this.createEdits.parentFolder.getName();
                    page.parentFolderId = this.createEdits.parentFolder.getUniqueId().uniqueString();
                }
                page.portletName = this.createEdits.portletName;
                // Stays null for an existing-content creation, which leads to the empty group list
                // below.
                PortletEditorConfiguration package_config = null;
                if (null != this.packageConfig)
                {
                    package_config = PortletConfigEditor.getPortletEditorConfiguration(this.packageConfig);
                }
                if (null == package_config)
                {
                    page.objectGroups = new ArrayList(0);
                }
                else
                {
                    page.objectGroups = package_config.getObjectGroups();
                    if (null != package_config.getSecurityFolder())
                    {
                        page.securityFolderId = package_config.getSecurityFolder().getUniqueId().uniqueString();
                    }
                    if (null != package_config.getWorkflowFolder())
                    {
                        page.workflowFolderId = package_config.getWorkflowFolder().getUniqueId().uniqueString();
                    }
                }
            }
            else
            {
                // An existing portlet's name comes from its folder rather than from createEdits;
                // the folder path is built with backslash separators.
                Folder portletFolder = this.portletConfig.getFolder();
                if (null != portletFolder)
                {
                    page.portletName = page.portletFolderName = portletFolder.getName();
                    page.portletFolderPath = portletFolder.getPath("\\");
                    page.portletFolderId = portletFolder.getUniqueId().uniqueString();
                    Folder parentFolder = portletFolder.getContainer();
                    page.parentFolderName = parentFolder.getName();
                    page.parentFolderId = parentFolder.getUniqueId().uniqueString();
                }
                Publishable portletItem = this.portletConfig.getItem();
                if (null != portletItem)
                {
                    page.portletItemName = portletItem.getName();
                    page.portletItemId = portletItem.getUniqueId().uniqueString();
                    page.portletItemCategory = DirectoryCategory.getCategory(portletItem);
                }

                try
                {
                    // Determine permissions. If the item or folder exists then use it.
                    AccountUser user = session.getSite().getCurrentUser();
                    // The role is taken from the portlet folder when there is one, otherwise from
                    // the start page. With neither, or after a DataException, the user gets
                    // Role.NOACCESS.
                    Folderable roleObject = this.portletConfig.getFolder();
                    if (roleObject == null)
                        roleObject = (Folderable)this.portletConfig.getItem();
                    if (null != roleObject)
                    {
                        page.userRole = user.getRole(roleObject);
                    }
                    else
                    {
                        page.userRole = Role.NOACCESS;
                    }
                }
                catch (DataException e)
                {
                    LOG.error(e.getMessage(), e);
                    page.userRole = Role.NOACCESS;
                }

                PortletEditorConfiguration config = PortletConfigEditor.getPortletEditorConfiguration(this.portletConfig);
                page.objectGroups = config.getObjectGroups();
                // Group details and UI objects are built only when a group page is active, and the
                // index must be within page.objectGroups.
                if (this.activeObjectGroupIndex != -1)
                {
                    PortletEditorConfiguration.ObjectGroup activeGroup = (PortletEditorConfiguration.ObjectGroup)page.objectGroups.get(this.activeObjectGroupIndex);
                    page.activeObjectGroupName = activeGroup.getName();
                    page.activeObjectGroupComments = activeGroup.getComments();
                    page.activeGroupObjects = getUiGroupObjects(activeGroup, this.activeObjectGroupIndex);
                }
                if (null != config.getSecurityFolder())
                {
                    page.securityFolderId = config.getSecurityFolder().getUniqueId().uniqueString();
                }
                if (null != config.getWorkflowFolder())
                {
                    page.workflowFolderId = config.getWorkflowFolder().getUniqueId().uniqueString();
                }
            }
        }
        catch (DataException e)
        {
            LOG.error(e.getMessage(), e);
        }

        page.portletId = this.portletId;
        page.currentPage = this.currentPage;
        page.activeObjectGroupIndex = this.activeObjectGroupIndex;
        // Handing the preview URL over and clearing it makes the preview open only on the render
        // that follows ACTION_PREVIEW_ITEM.
        page.previewUrl = (this.previewUrl == null) ? "" : this.previewUrl;
        this.previewUrl = null;

        page.openAdvancedSettings = this.openAdvancedSettings;
        this.openAdvancedSettings = false;
        page.workflowEnabled = WorkflowServer.isWorkflowEnabled();

        this.page = page;

        return true;
    }

    /**
     * Adds nothing to the base class behavior; the dialog is closed by super.close().
     */
    public void close()
    {
        super.close();
    }

    /**
     * Builds UI objects for one group, skipping objects the session user may not view and objects
     * whose lookup throws DataException. The returned list can therefore be shorter than the
     * group, but each inline entry keeps its original index i for property positions.
     */
    private List getUiGroupObjects(PortletEditorConfiguration.ObjectGroup group, int groupIndex)
    {
        List groupObjs = group.getPortletObjects();
        List groupUiObjs = new ArrayList(groupObjs.size());

        User user = session.getUser();

        for (int i = 0; i < groupObjs.size(); i++)
        {
            try
            {
                PortletEditorConfiguration.PortletObject obj = (PortletEditorConfiguration.PortletObject)groupObjs.get(i);
                if (user.hasPermissionToView(obj.getObject()))
                {
                    PortletObjectUiObject uiObj;
                    if (obj.editInline())
                    {
                        ContentItemPortalEditor editor = ((PortletObjectsEditor)getApplication()).getEditor(groupIndex, i);
                        uiObj = new InlinePortletObjectUiObject(obj, i, editor, uiHelper);
                    }
                    else
                    {
                        uiObj = new PortletObjectUiObject(obj);
                    }
                    groupUiObjs.add(uiObj);
                }
            }
            catch (DataException e)
            {
                // Skip
            }
        }
        return groupUiObjs;
    }

    // Process the results of a copy. If a failure occurred, a message is emitted to the UI and "false"
    // is returned; otherwise, true. If successful, the portlet config is created from the package.
    private boolean completeCopyProcess()
    {
        // A failure inside the copy task and a failure while creating the config from the copy are
        // handled alike. Either one sends the user back to the create page with no active group.
        Throwable exception = ((CopyTask)this.progressBarOperation.progressBar.getTask()).getException();

        if (null == exception)
        {
            try
            {
                createPackagePortletConfig(this.progressBarOperation.folder);
            }
            catch (Exception e)
            {
                exception = e;
            }
        }
        if (null != exception)
        {
            if (exception instanceof ContentException &&
                ((ContentException)exception).hasUserMessage())
            {
                this.message = StringResource.get("ContentGadgetClientCreationFailed", exception.getMessage());
            }
            else
            {
                this.message = StringResource.get("ContentGadgetClientCreationFailedGeneral");
                LOG.error(exception.getMessage(), exception);
            }
            this.messageType = 1;
            currentPage = Page.CREATE;
            activeObjectGroupIndex = -1;
            return false;
        }
        return true;
    }

    /**
     * Returns null for an item that is not publishable; updatePage later turns the null into "".
     */
    private String doPreview(Publishable item) throws ContentException
    {
        String previewUrl = null;
        if (item.isPublishable())
        {
            previewUrl = item.preview(ContentSystem.out).toString();
        }

        return previewUrl;
    }

    private void publishFolder(Folder folder, HttpServletRequest request, HttpServletResponse response)
            throws ContentException
    {
        // Entries are removed from the list returned by getContentList, so only publishable
        // content reaches the PublishTask.
        List publishItems = folder.getContentList();

        // Keep only publishable items.
        for (Iterator iter = publishItems.iterator(); iter.hasNext();)
        {
            Folderable folderable = (Folderable)iter.next();
            if (!(folderable instanceof Publishable &&
                  ((Publishable)folderable).isPublishable()))
            {
                iter.remove();
            }
        }

        // The item count given to the progress bar is the size after filtering.
        PortletProgressBar progressBar = new PortletProgressBar(this, request, response,
            new PublishTask(publishItems), publishItems.size());
        this.progressBarOperation = new ProgressBarOperation(ProgressBarOperation.OPERATION_PUBLISH,
                folder, progressBar);
    }

    // Returns true if the operation has been committed to.
    private boolean deletePortlet(HttpServletRequest request, HttpServletResponse response)
            throws DataException, ContentException
    {
        // A folder portlet deletes its folder, and an existing-content portlet deletes its start
        // page. The config itself is deleted in both cases. Any open edit session is cancelled
        // first, and the delete then runs under a progress bar. Returns false, with a type-1
        // message, when the folder is shared.
        Folder portletFolder = this.portletConfig.getFolder();

        Collection itemsToDelete = new ArrayList(2);

        if (null != portletFolder)
        {
            // Do not attempt to delete this folder if it is associated with other portlets.
            if (portletFolder.getAssociatedPortlets().size() > 1)
            {
                this.message = StringResource.get("ContentGadgetClientDeleteFailedOtherPortlets");
                this.messageType = 1;
                LOG.info("The portlet folder (id = " + portletFolder +
                         ") cannot be deleted because it is associated with other portlets");
                return false;
            }
            ((PortletObjectsEditor)getApplication()).cancel();
            itemsToDelete.add(portletFolder);
        }
        else
        {
            // Handle the case of existing content portlet.
            ((PortletObjectsEditor)getApplication()).cancel();
            Editable item = (Editable)this.portletConfig.getItem();
            if (null != item)
            {
                if (item.amEditing())
                {
                    item.cancel();
                }
                itemsToDelete.add(item);
            }
        }
        if (this.portletConfig.amEditing())
        {
            this.portletConfig.cancel();
        }
        itemsToDelete.add(this.portletConfig);
        // The collection holds two entries, the folder or item plus the config, or only the config
        // when an existing-content portlet has no item.
        PortletProgressBar progressBar = new PortletProgressBar(this, request, response,
            new DeleteTask(itemsToDelete, false), itemsToDelete.size());
        this.progressBarOperation = new ProgressBarOperation(ProgressBarOperation.OPERATION_DELETE,
                null, progressBar);
        return true;       
    }

    // Process the results of a publish. If a failure occurred, a message is emitted to the UI and "false"
    // is returned; otherwise, true.
    private boolean completePublishProcess()
    {
        // DataNotFoundException results are ignored, since the object is already gone. The first
        // other failure sets the message and returns false, and portletConfig is kept in that
        // case.
        Collection results = ((PublishTask)this.progressBarOperation.progressBar.getTask()).getResults();
        for (Iterator iter = results.iterator(); iter.hasNext();)
        {
            PublishTask.Result child = (PublishTask.Result)iter.next();
            if (null != child.exception && !(child.exception instanceof DataNotFoundException))
            {
                if (child.exception instanceof ContentException && 
                    ((ContentException)child.exception).hasUserMessage())
                {
                    this.message = child.exception.getMessage();
                }
                else
                {
                    LOG.error(child.exception.getMessage(), child.exception);
                    this.message = StringResource.get("HttpClientGeneralFailure");
                }
                this.messageType = 1;
                return false;
            }
        }

        // Null out the PortletConfig now that the progress bar operation is complete.
        this.portletConfig = null;
        return true;
    }

    // Process the results of a delete. If a failure occurred, a message is emitted to the UI and "false"
    // is returned; otherwise, true. 
    private boolean completeDeleteProcess()
    {
        // Follows the same rules as completePublishProcess: missing objects do not count as
        // failures, and only a clean run clears portletConfig.
        Collection results = ((DeleteTask)this.progressBarOperation.progressBar.getTask()).getResults();
        for (Iterator iter = results.iterator(); iter.hasNext();)
        {
            DeleteTask.Result child = (DeleteTask.Result)iter.next();
            if (null != child.exception && !(child.exception instanceof DataNotFoundException))
            {
                if (child.exception instanceof ContentException && 
                    ((ContentException)child.exception).hasUserMessage())
                {
                    this.message = child.exception.getMessage();
                }
                else
                {
                    LOG.error(child.exception.getMessage(), child.exception);
                    this.message = StringResource.get("HttpClientGeneralFailure");
                }
                this.messageType = 1;
                return false;
            }
        }

        // Null out the PortletConfig now that the progress bar operation is complete.
        this.portletConfig = null;
        return true;
    }

    /**
     * Creates and saves the new portlet folder under the chosen parent and starts copying the
     * package folder's contents into it under a progress bar. The operation code tells the
     * callback whether to publish afterwards. A null parent folder is used as given.
     */
    private void createPortletFolder(HttpServletRequest request, HttpServletResponse response, int operation)
            throws DataException, ContentException
    {
        // Create the folder which will hold copies of package objects and set up the copy operation.
        List itemList = this.packageConfig.getFolder().getContentList();
        Folder folder = session.getSite().createFolder();
        folder.setName(this.createEdits.portletName);
        folder.setContainer(this.createEdits.parentFolder);

        // The new folder starts from the nearest ACL found above it; when there is none, it starts
        // from an empty map.
        Map acl = getNearestACL(this.createEdits.parentFolder);
        if (null == acl)
        {
            acl = new HashMap();
        }
        // The current user is given Role.SECTION_ADMINISTRATOR on the new folder, replacing any
        // entry the inherited map already held for that user.
        acl.put(session.getSite().getCurrentUser(), Role.SECTION_ADMINISTRATOR);
        ContentSecurityManager.setACL(folder, acl);

        // Save the folder without using the data editor.
        folder.save();
        folder.cancel();

        PortletProgressBar progressBar = new PortletProgressBar(this, request, response,
                new CopyTask(itemList, folder), itemList.size());
        this.progressBarOperation = new ProgressBarOperation(operation, folder, progressBar);

        // Remember the parent folder as the most recently used one.
        IPortletContext portletContext = PortletContextFactory.createPortletContext(request, response);
        portletContext.getResponse().setSettingValue(SettingType.User, MRU_PARENT_FOLDER_UUID_PREF,
                this.createEdits.parentFolder.getUUID());
    }

    /**
     * Create and save a portlet config without a folder whose item is the chosen start page.
     */
    private void createExistingContentPortletConfig(HttpServletRequest request,
                                                    HttpServletResponse response)
            throws DataException
    {
        // The new config is keyed by the portal's portlet id.
        PortletToolbox toolbox = session.getSite().getPortletToolbox();
        this.portletConfig = toolbox.createPortletConfig(new PortletId(this.portletId));

        this.portletConfig.setItem(this.createEdits.portletItem);

        // A null folder is what marks the config as existing content: updatePage, deletePortlet
        // and the factory all branch on getFolder() being null.
        this.portletConfig.setFolder(null);
        // An empty editor configuration means no object groups, so the client stays on non-group
        // pages for this portlet.
        PortletConfigEditor.setPortletEditorConfiguration(this.portletConfig, new PortletEditorConfiguration());

        this.portletConfig.save();
        this.portletConfig.cancel();
    }

    /**
     * Builds the config for a freshly copied package. Every reference that pointed into the
     * package folder is moved to the corresponding object in the copy, so the new portlet never
     * edits the package's own objects.
     */
    private void createPackagePortletConfig(Folder folder) throws DataException
    {
        PortletToolbox toolbox = session.getSite().getPortletToolbox();
        PortletId portletPortalId = new PortletId(this.portletId);
        PortletConfig newConfig = toolbox.createPortletConfig(portletPortalId);

        // Take the community setting from the package, and use the copy of the package's item.
        newConfig.enableCommunityConfig(this.packageConfig.isCommunityConfigEnabled());
        // The start page is mapped into the copy; a start page outside the package folder is kept
        // as is.
        newConfig.setItem((Publishable)getCorrespondingObject(this.packageConfig.getFolder(),
                folder,
                (Folderable)this.packageConfig.getItem()));

        // Get folders in new package folder corresponding to the workflow folder, security folder,
        // and the objects of the object groups.
        PortletEditorConfiguration config =
            (PortletEditorConfiguration)PortletConfigEditor.getPortletEditorConfiguration(
                    this.packageConfig).clone();
        if (config.getSecurityFolder() != null)
        {
            config.setSecurityFolder((Folder)getCorrespondingObject(this.packageConfig.getFolder(),
                    folder, config.getSecurityFolder()));
        }
        if (null != config.getWorkflowFolder())
        {
            config.setWorkflowFolder((Folder)getCorrespondingObject(this.packageConfig.getFolder(),
                    folder, config.getWorkflowFolder()));
        }
        for (Iterator iter = config.getObjectGroups().iterator(); iter.hasNext();)
        {
            PortletEditorConfiguration.ObjectGroup group = (PortletEditorConfiguration.ObjectGroup)iter.next();
            for (Iterator iter2 = group.getPortletObjects().iterator(); iter2.hasNext();)
            {
                PortletEditorConfiguration.PortletObject child = (PortletEditorConfiguration.PortletObject)iter2.next();
                child.setObject(getCorrespondingObject(this.packageConfig.getFolder(),
                                                       folder, child.getObject()));
            }
        }

        // Commit the portlet config changes.
        newConfig.setFolder(folder);
        PortletConfigEditor.setPortletEditorConfiguration(newConfig, config);
        // Folder ACLs are written before the config is saved; a DataException there leaves the
        // config unsaved.
        performPortletSecurityMap(folder, this.packageConfig, portletPortalId);
        newConfig.save();
        newConfig.cancel();
        // Assigned only after a successful save, so a failure keeps the client in creation mode.
        this.portletConfig = newConfig;
    }

    /**
     * If origObject is contained in origFolder's tree of objects, returns the object in newFolder equivalent
     * to origObject. If origObject is not contained in origFolder's tree, returns origObject.
     */
    private static Folderable getCorrespondingObject(Folder origFolder, Folder newFolder, Folderable origObject)
            throws DataException
    {
        // Works on "/"-separated paths. For example, with origFolder at /Pkg, the object
        // /Pkg/Sub/Item gives relative path /Sub/Item, and /Pkg itself gives "" and maps to
        // newFolder. The extra "/" in the prefix test keeps /Pkgs/Item from counting as inside
        // /Pkg.
        String origFolderPath = origFolder.getPath("/");
        String origObjectPath = origObject.getPathName("/");

        // If origObject is not in origFolder, return origObject since we don't
        // know how to map it to an object in newFolder
        if (!origObjectPath.equals(origFolderPath) && !origObjectPath.startsWith(origFolderPath + "/"))
            return origObject;

        String relativePath = origObjectPath.substring(origFolderPath.length());

        if (relativePath.equals(""))
        {
            return newFolder;
        }
        // The lookup uses the original object's class, so the match must have the same runtime
        // type; what getObjectByPath returns when nothing matches depends on that method.
        Folderable object = newFolder.getObjectByPath(relativePath, origObject.getClass());
        return object;
    }

    /**
     * Returns the ACL of the given folder or of its nearest non-root ancestor that has one,
     * or null if there is none.
     */
    private static Map getNearestACL(Folder folder)
                        throws DataException
    {
        // Starts at the folder itself and walks up through the containers. For a chain A/B/C,
        // starting at C, it checks C, then B, then A, and stops before the root, whose ACL is
        // never read. It returns the first non-null ACL found. A null folder, or a root folder,
        // returns null at once.
        Folder parent = folder;
        Map acl = null;
        while (parent != null && !parent.isRoot())
        {
            acl = ContentSecurityManager.getACL(parent);
            if (acl != null)
                break;
            parent = parent.getContainer();
        }
        return acl;
    }

    /**
     * For each package folder that has a portal role map, the corresponding folder in the new
     * portlet folder gets an ACL entry keyed by this portlet's id. That entry holds the roles the
     * package defined.
     */
    private static void performPortletSecurityMap(
            Folder portletFolder, PortletConfig packageConfig, PortletId portletId)
    throws DataException
    {
        // Folders without an ACL of their own start from the ACL inherited by the
        // portlet folder's container.
        Map inheritedACL = getNearestACL(portletFolder.getContainer());
        if (inheritedACL == null)
        {
            inheritedACL = new HashMap();
        }

        PackageSettings packageSettings = PackageConfigEditor.getPackageSettings(packageConfig);
        Map folderMap = packageSettings.getFolderMap();

        // Keys are folders inside the package; a key that lies outside it maps to itself through
        // getCorrespondingObject.
        for (Iterator iter = folderMap.keySet().iterator(); iter.hasNext();)
        {
            Folder packageRoleFolder = (Folder)iter.next();
            PortalAccessRoleMap packageRoleMap = (PortalAccessRoleMap)folderMap.get(packageRoleFolder);
            if (null != packageRoleMap)
            {
                // Set the ACL for the corresponding folder in the portlet folder: keep security settings
                // that have been explicitly set on it and add the portlet's role map.

                Folder portletRoleFolder =
                    (Folder)getCorrespondingObject(packageConfig.getFolder(), portletFolder, packageRoleFolder);
                Map portletFolderACL = ContentSecurityManager.getACL(portletRoleFolder);
                // A folder without its own ACL starts from a copy of the inherited map, so changes
                // here do not alter inheritedACL for the next folder.
                if (portletFolderACL == null || portletFolderACL.isEmpty())
                {
                    portletFolderACL = new HashMap(inheritedACL);
                }
                PortalAccessRoleMap portletRoleMap = new PortalAccessRoleMap(portletId);
                // accessType accumulates bits rather than resetting, so the four passes use 1, 3,
                // 7 and 15. Each of those keys copies the package role map's role into the portlet
                // role map.
                for (int accessType = 0, bit = 0; bit < 4; bit++)
                {
                    accessType |= 1 << bit;
                    portletRoleMap.setRole(accessType, packageRoleMap.getRole(accessType));
                }
                portletFolderACL.put(portletId, portletRoleMap);

                // Save the permission.
                DataEditor dataEditor = new DataEditor(portletRoleFolder);
                // The ACL is set and then saved through a DataEditor on the folder, and the editor
                // is closed even when saving fails.
                try
                {
                    ContentSecurityManager.setACL(portletRoleFolder, portletFolderACL);
                    dataEditor.save();
                }
                finally
                {
                    dataEditor.close();
                }
            }
        }
    }

	/**
	 * Looks up a publishable object by its unique id string and returns the URL it was last
	 * published at.
	 */
	public static URL getPortletUrl(String portletXId) throws DataException
	{
		URL u = null;
		Site cs = DataAccess.getSite();
		u = ((Publishable)cs.getUniqueObject(portletXId)).getLastPublishedUrl();
		return u;
	}

	/**
	 * Asks the site's portlet toolbox for the URL of a portlet on a given community page.
	 */
	public static URL getPortletUrl(int portletId, int community_id, int page_id) throws DataException
	{
		URL u = null;
		Site cs = DataAccess.getSite();
		u = cs.getPortletToolbox().getURL(new PortletId(portletId),
				new CommunityId(community_id), page_id);
		return u;
	}

	/**
	 * Returns the published date of the object with the given unique id string; an unpublished
	 * object gives whatever getPublishedDate returns, which the set-item action treats as null.
	 */
	public static Date getPortletLastPublished(String portletXId) throws DataException
	{
		Date lastPublished = null;
		Site cs = DataAccess.getSite();
		lastPublished = ((Publishable)cs.getUniqueObject(portletXId)).getPublishedDate();
		return lastPublished;
	}

	/**
	 * A DataException from the lookup is swallowed, so callers receive null both when no community
	 * config exists and when the lookup fails.
	 */
	public static CommunityPortletConfig getCommunityPortletConfig(int portlet_id, int community_id, int page_id)
	throws DataException
	{
		CommunityPortletConfig commPortletConfig = null;
		Site cs = DataAccess.getSite();
		try
		{
			commPortletConfig = cs.getPortletToolbox().getCommunityPortletConfig(new PortletId(portlet_id),
					new CommunityId(community_id), page_id);
		} catch (DataException e)
		{
			//don't do anything, commPortletConfig simply won't be set
		}
		return commPortletConfig;
	}

    // CAUTION: Property positions coming from the html form are offset by
    // object index * PROPERTY_POSITION_FACTOR so that the properties of several
    // inline-edited objects stay distinct. The object index is the quotient and
    // the original property position the remainder.
    //
    // E.g. the properties of the 2. object are offset by (2-1) * 1000.
    //

    private static final int PROPERTY_POSITION_FACTOR = 1000;

    /**
     * The position divided by 1000 selects the editor within the active group. For example, 1005
     * selects object 1, and 5 selects object 0.
     */
    private ContentItemPortalEditor getContentItemEditorApplication(int propertyPosition)
    {
        // CAUTION: see PROPERTY_POSITION_FACTOR
        return ((PortletObjectsEditor)getApplication()).getEditor(this.activeObjectGroupIndex, propertyPosition / PROPERTY_POSITION_FACTOR);
    }

    /**
     * The remainder is the position within that object's own property list. For example, 1005
     * gives 5.
     */
    private int convertPropertyPosition(int propertyPosition)
    {
        // CAUTION: see PROPERTY_POSITION_FACTOR
        return propertyPosition % PROPERTY_POSITION_FACTOR;
    }
    // Methods implementing api for ContentItemEditorClient
    
    public ContentItemEdits.Property getContentItemEditsProperty(int propertyPosition)
    {
        // Reads from the editor's current edits, so unsaved changes made through updateState are
        // visible here.
        ContentItemEdits edits = getContentItemEditorApplication(propertyPosition).getEdits();
        return (ContentItemEdits.Property)edits.propertyList.get(convertPropertyPosition(propertyPosition));
    }

    public void setContentItemEditsProperty(ContentItemEdits.Property property, int propertyPosition)
    {
        // The changed list is written back with updateEdits after the property is replaced.
        ContentItemPortalEditor application = getContentItemEditorApplication(propertyPosition);
        ContentItemEdits edits = application.getEdits();
        edits.propertyList.set(convertPropertyPosition(propertyPosition), property);
        application.updateEdits(edits);
    }
    /**
     * Returns the property's type description, taken from getProperties() at the same local index
     * as the edits.
     */
    public ContentItemPortalEditor.Property getContentItemEditsPropertyType(int propertyPosition)
    {
        return (ContentItemPortalEditor.Property)getContentItemEditorApplication(propertyPosition).
                getProperties().get(convertPropertyPosition(propertyPosition));
    }

    public String getContentItemName(int propertyPosition)
    {
        return getContentItemEditorApplication(propertyPosition).getEdits().name;
    }

    public String getContentItemId(int propertyPosition)
    {
        return getContentItemEditorApplication(propertyPosition).getId();
    }

    public ContentItem getContentItem(int propertyPosition)
    {
        return getContentItemEditorApplication(propertyPosition).getContentItem();
    }

    /**
     * Display data for one object in a group table. All text shown in HTML is escaped here, and
     * the category picks the icon, tooltip and JavaScript handler.
     */
    public static class PortletObjectUiObject
    {
        PortletObjectUiObject(PortletEditorConfiguration.PortletObject portletObject) throws DataException
        {
            // Constructors chain down to the three-argument one, so every path fills the same
            // fields.
            this(portletObject.getObject(), portletObject.getComments());
        }

        PortletObjectUiObject(ContentItemPortalEditor editor, String comments)
        {
            this(editor.getContentItem(), editor.getContainer(), comments);
        }

        PortletObjectUiObject(Folderable folderable, String comments) throws DataException
        {
            this(folderable, folderable.getContainer(), comments);
        }

        /**
         * If a DataException occurs partway, the fields already set keep their values and the rest
         * keep their defaults. The error is logged and not passed on.
         */
        PortletObjectUiObject(Folderable folderable, Folder container, String comments)
        {
            try
            {
                this.id = ((Unique)folderable).getUniqueId().uniqueString() ;
                this.name = HtmlText.escape(((Nameable)folderable).getName());
                this.containerId = container.getUniqueId().uniqueString();
                this.comments = HtmlText.escape(comments);

                this.category = DirectoryCategory.getCategory(folderable);
                // category indexes the image array, the tooltip-key array and objectActionJS
                // alike, so all three must list their entries in the same category order.
                this.imgFile = PortletObjectTableControl.sRowTypeImages[this.category];
                // type and tooltip receive the same localized string.
                this.type = this.tooltip = StringResource.get(PortletObjectTableControl.sRowTypeTooltipKeys[this.category]);
                this.actionJS = objectActionJS[this.category];

                if (folderable instanceof Publishable)
                {
                    this.isPublishable = ((Publishable)folderable).isPublishable();
                }
                else
                {
                    this.isPublishable = false;
                }
            }
            catch (DataException e)
            {
                LOG.error(e.getMessage(), e);
            }
        }

        // The id of the object.
        public String id = "";
        // The object category of the object (see DirectoryCategory).
        public int category = -1;
        // True if isPublishable() returns true.
        public boolean isPublishable = false;
        // The id of the Container of the object.
        public String containerId = "";
        // The name of the object.
        public String name = "";
        // The comments set for the object.
        public String comments = "";
        // The URI of the image corresponding to the object category.
        public String imgFile = "";
        // The tooltip string.
        public String tooltip = "";
        // The type name.
        public String type = "";
        // The action handler JS function name.
        public String actionJS = "";

        /**
         * Handler names in category order, from index 0 to 4.
         */
        private static String[] objectActionJS = {
            "OpenFolder", "OpenTemplate", "OpenContentType", "OpenContentItem", "OpenSelectionList"
        };
    }

    /**
     * UI data for an object edited inside the portlet page. It adds the edit state, lock details
     * and one UI item for each property, numbered with the shared position offset.
     */
    public static class InlinePortletObjectUiObject extends PortletObjectUiObject
    {
        InlinePortletObjectUiObject(PortletEditorConfiguration.PortletObject portletObject, int objectIndex,
                                    ContentItemPortalEditor editor,
                                    CIEditorUiHelper uiHelper)
        {
            this(editor, portletObject.getComments(), objectIndex, uiHelper);
        }

        InlinePortletObjectUiObject(ContentItemPortalEditor editor, String comments,
                                    int objectIndex,
                                    CIEditorUiHelper uiHelper)
        {
            super(editor, comments);
            this.amEditing = editor.amEditing();
            // The shared helper's editingItem flag is set for this object before its properties
            // are turned into UI items.
            uiHelper.editingItem = this.amEditing;
            if (!this.amEditing)
            {
                // The reason text is shown only when the object cannot be edited.
                this.message = editor.getNotEditingMessage();
            }
            // Unlock is offered only when the object is not being edited and the editor reports
            // the reason code 10.
            this.enableUnlock = !this.amEditing && 
                editor.getNotEditingReason() == 10;
            this.propertyList = new ArrayList();
            try
            {
                // Numbering starts at 1000 times the object index. For example, object 1 gets
                // 1000, 1001 and so on, which are the positions that convertPropertyPosition and
                // getContentItemEditorApplication split again later.
                int position = PROPERTY_POSITION_FACTOR * objectIndex;
                Iterator typeIter = editor.getProperties().iterator();
                Iterator iter = editor.getEdits().propertyList.iterator();
                ContentItemEdits.Property property = null;
                // The loop runs over the edits, and the type iterator advances in step with it;
                // this requires the property types and the edits to have the same order and
                // length.
                while (iter.hasNext())
                {
                    ContentItemPortalEditor.Property propType = (ContentItemPortalEditor.Property)typeIter.next();
                    property = (ContentItemEdits.Property)iter.next();
                    CIEditorUiHelper.PropertyUiItem uiProp = uiHelper.getPropertyUiItem(propType, property, position);
                    if (uiProp.dataExceptionMsg != null)
                    {
                        // Error texts from several properties are joined with two spaces after any
                        // message already set.
                        if (this.message != null && !this.message.equals(""))
                            this.message = this.message + "  " + uiProp.dataExceptionMsg;
                        else
                            this.message = uiProp.dataExceptionMsg;
                    }
                    // Set on every pass from the same editor call, so its value does not depend on
                    // which property comes last.
                    this.alertMsg = editor.getAlertMessage();
                    this.propertyList.add(uiProp);
                    position++;
                }
            }
            catch (DataException e)
            {
                LOG.error(e.getMessage(), e);
            }
        }

        // True iff the object is being edited.
        public boolean amEditing = true;
        public List propertyList;
        public String message = "";
        public String alertMsg = "";
        public boolean enableUnlock = false;
    }

    // ----------------------------------------------------------------
    // Inner class PortletClientFactory: PortletClientFactory
    //

    protected static class PortletClientFactory extends PortletBaseClient.PortletBaseClientFactory
    {
        /**
         * Decides which of the three client modes applies to this request and checks the
         * permissions it needs: CONTENT on the start page for an existing-content portlet, PUBLISH
         * on the folder for a package portlet, and READ on the package folder when a new package
         * portlet is created.
         */
        public HttpClient createHttpClient(HttpServletRequest request,
                                           HttpServletResponse response)
                throws ContentException, DataException, DoesNotExistException, ContentSecurityException
        {
            Session session = getSession(request, response);
            Site site = session.getSite();

            PortletClient client = null;

            IPortletContext portletContext = PortletContextFactory.createPortletContext(request, response);
            IPortletRequest portletRequest = portletContext.getRequest();

            // An explicit portletId request parameter takes priority over the id that the portal
            // request carries.
            int portletId = HttpClient.getIntParameter(request, "portletId", -1);
            if (portletId == -1)
            {
                portletId = portletRequest.getPortletID();
            }

            PortletToolbox toolbox = site.getPortletToolbox();

            // Load the existing PortletConfig; if there is none, the portlet has to be created.
            boolean portletDeleted = false;
            AccountUser user = session.getSite().getCurrentUser();

            try
            {
                PortletConfig portletConfig = toolbox.getPortletConfig(new PortletId(portletId));

                Folder portletFolder = portletConfig.getFolder();

                // A config without a folder is an existing-content portlet when it still has a
                // live item. With no item, or when marked deleted, it is handled as if the portlet
                // were missing.
                if (null == portletFolder)
                {
                    if (null != portletConfig.getItem() && !portletConfig.isDeleted())
                    {
                        if (!user.hasPermission((Folderable)portletConfig.getItem(), Permission.CONTENT))
                        {
                            throw new ContentException("User can't edit Web Page portlet because they don't have CONTENT permission on portlet item",
                                    "CreateGadgetClientWebPagePortletPermissionsError");
                        }
                    }
                    else
                    {
                        // Effectively, no portlet exists; go through similar path to catch block.
                        portletDeleted = true;
                    }
                }
                else
                {
                    if (!user.hasPermission(portletConfig.getFolder(), Permission.PUBLISH))
                    {
                        throw new ContentException("User can't edit portlet because they don't have PUBLISH permission on portlet folder",
                                "CreateGadgetClientPortletPermissionsError");
                    }
                }
                if (!portletDeleted)
                {
                    PortletEditorConfiguration config =
                        PortletConfigEditor.getPortletEditorConfiguration(portletConfig);
                    client = new PortletClient(new PortletObjectsEditor(session, config), portletConfig);
                }
            }
            catch (DataPortletNotFoundException e)
            {
                // No portlet config exists; send the user to the creation page.
                portletDeleted = true;
            }

            if (portletDeleted)
            {
                PortletConfig packageConfig = null;
                try
                {
                    // The template config decides the creation mode: null means existing content,
                    // and a value means a package folder to copy.
                    packageConfig = getPortletTemplateConfig(portletRequest, session);
                }
                catch (DataNotFoundException de)
                {
                    // The portlet template has no PortletConfig.
                    throw new ContentException("com.lansadex.content.client.content_gadget.PortletClient: PortletConfig for portlet template missing from Content Server",
                            "CreateGadgetClientMissingSettingsError");
                }

                PortletObjectsEditor application = new PortletObjectsEditor(session);

                if (packageConfig == null)
                {
                    // Existing content portlet; the PortletConfig is created later.
                    client = new PortletClient(application, portletId);
                }
                else    // Preconfigured portlet
                {
                    // Without READ permission on the package folder, the user gets a
                    // ContentException carrying a user message key instead of the exception
                    // checkPermission would raise.
                    if (!user.hasPermission(packageConfig.getFolder(), Permission.READ))
                    {
                        throw new ContentException("Portlet creation denied because user lacks READ permission on package folder",
                                "CreateGadgetClientPackagePermissionsError");
                    }
                    user.checkPermission(packageConfig.getFolder(), Permission.READ);

                    Folder mruParentFolder = null;
                    try
                    {
                        // Any failure while reading or resolving the remembered folder leaves
                        // mruParentFolder null, and the constructor then falls back to that null.
                        String folderUUID = portletRequest.getSettingValue(SettingType.User,
                                MRU_PARENT_FOLDER_UUID_PREF);
                        if (folderUUID != null)
                            mruParentFolder = (Folder)site.getUniqueObject(folderUUID);
                    }
                    catch (Exception de)
                    {
                        // ignore, as we're basically just trying to prefill a control
                    }
                    client = new PortletClient(application, portletId, packageConfig, mruParentFolder);
                }
            }

            // At this point, client should be non-null.
            initialize(client, portletContext, session, portletId);

            // Create the UI helper for managing the boilerplate in portlets that edit the content item.
            client.uiHelper = new CIEditorUiHelper(request, response, false, request.getLocale());
            // uiHelper is assigned only after initialize, and before the client is returned,
            // because updatePage and the inline UI objects write to it.
            return client;
        }

        /**
         * Builds a page that carries only a message, for cases where no client could be created.
         */
        public HttpPage createHttpPage(String message)
        {
            return new PortletPage(message);
        }
    }
}
