/*
 * Runs a portal editing session for one content item. It loads the item, its type's property
 * layout and any workflow record, keeps an editable snapshot of the field values, and writes that
 * snapshot back on save. The three constructors get the item in different ways: a new item in a
 * folder, an existing item with optional checkout, or an archived version shown read-only. Each
 * one ends in initialize, which reads the type, then the workflow item, then builds the property
 * descriptors, the snapshot and the workflow flags in that order, because the snapshot is indexed
 * by the descriptor list. Field values go into display form through convertPropertyValueToEdits
 * and come back through convertEditsToPropertyValue inside updateItem, which runs before save,
 * preview and previewHtml. Versioning, workflow and publishing calls act on the shared data and
 * workflow fields, then refresh, cancel or rebuild the snapshot so it matches the stored item.
 */
package com.lansadex.content.app;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.ImplementationManager;
import com.lansadex.content.StringResource;
import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.ActiveVersion;
import com.lansadex.content.data.ArchivedVersion;
import com.lansadex.content.data.AttributeKeys;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentItemToolbox;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.DataType;
import com.lansadex.content.data.Editable;
import com.lansadex.content.data.FilePropertyValue;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.FolderElementSelector;
import com.lansadex.content.data.FolderElementSelectorByClass;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.ImagePropertyValue;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.PublishingTarget;
import com.lansadex.content.data.PublishingTargetToolbox;
import com.lansadex.content.data.SelectionList;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.Version;
import com.lansadex.content.data.Versionable;
import com.lansadex.content.data.WorkflowItem;
import com.lansadex.content.data.WorkflowItemTemplate;
import com.lansadex.content.data.WorkflowToolbox;
import com.lansadex.content.data.error.DataDuplicateEnumerationEntryIdException;
import com.lansadex.content.data.error.DataEditException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataItemIdNotFoundException;
import com.lansadex.content.data.error.DataLockedException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.data.error.DataVersioningWrongUserException;
import com.lansadex.content.data.external.WorkflowServer;
import com.lansadex.content.data.external.error.ExternalDataException;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.publish.Publisher;
import com.lansadex.content.publish.PublisherHeaderFooter;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.jscontrols.JSBaseComponent;
import com.lansadex.jscontrols.common.JSImage;
import com.lansadex.jscontrols.common.JSLink;
import com.lansadex.jscontrols.form.JSRichTextControl;
import com.lansadex.util.DataBytes;
import com.lansadex.util.DataSource;
import com.lansadex.util.FileSink;
import com.lansadex.util.image.ImageInfo;
import com.lansadex.util.image.ImageUtilities;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the editing state of one item for one session. The data, site, session, reasonCode and
 * reasonMessage fields are inherited from Editor. Most methods that read or change the snapshot or
 * the item are synchronized on this editor; the workflow, preview and publish actions are not.
 */
public class ContentItemPortalEditor extends Editor
{
    /**
     * Folder the item lives in, or will be created in. It is also the base for the rich text image
     * and link menus, the relative preview URL, the workflow template lookup and the auto-start
     * attribute.
     */
    private Folder container;
    /**
     * Chain of folders from the root down to container, kept as an unmodifiable list; it is empty
     * when container is null.
     */
    private List path;
    private ContentItemToolbox toolbox;
    private ContentType dataType;
    /**
     * Workflow record for the item, or null when there is none; approve sets it back to null once
     * the workflow completes.
     */
    private WorkflowItem workflow;
    /**
     * Set only by initializeWorkflowInfo: true when workflow is enabled and a workflow exists that
     * is not complete.
     */
    private boolean isItemInWorkflow = false;
    /**
     * Path of the last file written by createTemporaryImageFile; cleanup deletes it.
     */
    private String temporaryFile = null;
    /**
     * One descriptor per type property, in the type's property order, so descriptor i matches
     * property value index i on the item and entry i of edits.propertyList.
     */
    private List propertyList;
    private boolean hasWorkflowDefinition = false;
    private boolean isAutoStartWorkflow = false;
    /**
     * True when the workflow permission check reports this user as assigned; canReject, canApprove
     * and canTransfer all require it.
     */
    private boolean isUserAssigned = false;
    /**
     * True when the workflow edit permission check did not throw for this user.
     */
    private boolean canUserEditInWorkflow = false;
    private boolean folderAllowsPublishNotInWorkflow = false;
    /**
     * Working copy of the item's name, owner, notes and field values; it is changed through the
     * snapshot methods and written to the item by updateItem.
     */
    private ContentItemEdits edits;
    /**
     * True while the active version is known to be checked out through this editor; unlock resyncs
     * it with the version's real state.
     */
    private boolean didCheckout = false;
    private String alertMsg = "";
    private String workflowErrorMessage = null;
    /**
     * When non-null, initializeWorkflowInfo formats it into the workflow error message, using one
     * of two string resources.
     */
    private String kickedOutAtStage = null;
    /**
     * reasonCode value that editMode sets when the lock refusal reports DataLockedSelf, so callers
     * can tell it apart from the default lock code 0.
     */
    public static final int REASON_INUSE_BYSELF = 10;
    /**
     * Shared log stream passed to every publish, preview and expire call made by any editor
     * instance.
     */
    public static PrintStream publishLogger = ContentSystem.out;

    /**
     * Resolves the class object lazily through the cached portalEditorClass field. While this
     * initializer runs, that field still holds its default null, so classForName is called here.
     */
    private static final Log LOG = LogFactory.getLog(ContentItemPortalEditor.portalEditorClass == null ? (portalEditorClass = classForName("com.lansadex.content.app.ContentItemPortalEditor")) : ContentItemPortalEditor.portalEditorClass);

    /**
     * Starts a session for a brand-new item of the given type in the given folder; the item is
     * created in memory and is not saved until saveEdits.
     */
    public ContentItemPortalEditor(Session session, Folder container, ContentType dataType) throws
        DataException, ContentSecurityException
    {
        super(session);

        // Check if this user has content permission on this folder
        User user = session.getUser();
        // The permission check runs before any field is set, so a user without content permission
        // gets ContentSecurityException and no half-built editor.
        user.checkPermission(container, Permission.CONTENT);

        toolbox = getSite().getContentItemToolbox();
        this.container = container;
        this.initializePath();

        // A fresh item is not persistent, so isPublishUptoDate returns true and initializeEdits
        // makes the current user the owner.
        data = toolbox.createContentItem(dataType);
        initialize((ContentItem) data);
    }

    /**
     * Opens an existing item. With doEdit set, it also checks the active version out when it is
     * not already checked out.
     */
    public ContentItemPortalEditor(Session session, ContentItem data, boolean doEdit) throws
        DataException, ContentSecurityException
    {
        super(session);

        //to be safe, check read permissions
        User user = session.getUser();
        user.checkPermission(data, Permission.READ);
        toolbox = getSite().getContentItemToolbox();

        if (doEdit)
        {
            // If the content item hasn't been checked out, check it out
            try
            {
                ActiveVersion version = (ActiveVersion) data.getVersion();
                if (!version.isCheckedOut())
                {
                    // didCheckout is set only when this editor made the checkout, not when the
                    // version was already checked out.
                    version.checkout(true);
                    didCheckout = true;
                }
            }
            catch (DataException ignore)
            {
                //if they checked out a read-only item, this should not have
                //caused it to fail
            }
        }

        // setContentItem runs editMode before initialize has loaded the workflow, so at this point
        // editMode locks only the item and skips the workflow block.
        this.setContentItem((ContentItem) getUniqueObject(data));

        initialize((ContentItem)this.data);
    }

    /**
     * Opens a stored archived version of templateBase. The editor shows the archived content but
     * takes its folder and path from templateBase.
     */
    public ContentItemPortalEditor(Session session, ContentItem templateBase, Version.Number versionNumber) throws
        DataException, ContentSecurityException
    {
        super(session);

        //note: this must be done right away on data, so that checks work properly below.
        data = (ContentItem)(templateBase.getVersion().getVersion(versionNumber)).getContent();

        //to be safe, check read permissions
        User user = session.getUser();
        user.checkPermission((Folderable)data, Permission.READ);

        toolbox = getSite().getContentItemToolbox();
        this.container = templateBase.getContainer();
        this.initializePath();

        //archived versions are always shown read-only
        this.reasonCode = 2;
        this.reasonMessage = StringResource.get("ContentItemCantEditArchive",
            versionNumber.toString());

        initialize((ContentItem)this.data);
    }

    /**
     * Example: published 10:00 and modified 09:00 gives true, equal times give true, a modified
     * date with no published date gives false, and no modified date gives true only if a published
     * date exists.
     */
    public boolean isPublishUptoDate() throws DataException
    {
        if (!((ContentItem)this.data).isPersistent())
        {
            // A new, unsaved item counts as up to date because there is nothing stored to compare.
            return true;
        }
        Date publishedDate = ((ContentItem)this.data).getPublishedDate();
        Date modifiedDate = ((ContentItem)this.data).getModifiedDate();
        if (modifiedDate == null)
        {
            return publishedDate != null;
        }
        else if (publishedDate != null)
        {
            return publishedDate.after(modifiedDate) || publishedDate.equals(modifiedDate);
        }
        else
        {
            return false;
        }
    }

    public void setContentItem(String dataId) throws DataException
    {
        setContentItem((ContentItem) getUniqueObject(dataId));
    }

    /**
     * Calls cancel() on the previous item before switching, then moves container and path to the
     * new item's folder so later menus and workflow lookups use it.
     */
    public void setContentItem(ContentItem data) throws DataException
    {
        if (this.data != null)
        {
            this.data.cancel();
        }

        this.data = data;
        this.container = data.getContainer();
        this.initializePath();

        //if we fail to go into editMode, set reasonCode, and leave.
        editMode();
    }

    /**
     * Returns true when the item, and the workflow if one exists, are in edit. Otherwise it
     * returns false and leaves reasonCode: 0 when locked by someone else, REASON_INUSE_BYSELF when
     * locked by this user, 1 for an edit, security or versioning refusal, and 2 for archived
     * content. Any other ContentException leaves the earlier reason unchanged.
     */
    public boolean editMode()
    {
        try
        {
            //archived items stay read-only.
            if (reasonCode == 2)
                return false;

            //go into and attempt to stay in edit mode.
            this.data.cancel();
            // cancel() comes before the permission check and edit(), so repeated calls start from
            // the same state; a failed permission check leaves the item cancelled rather than half
            // edited.
            session.getUser().checkPermission((Folderable)this.data, Permission.CONTENT);
            this.data.edit();
            if (this.workflow != null)
            {
                // The workflow record is cancelled and edited in the same way, so both objects end
                // up in edit together.
                this.workflow.cancel();
                this.workflow.edit();
            }
            return true;
        }
        catch (DataLockedException dle)
        {
            reasonCode = 0; //default reason code.
            reasonMessage = dle.getMessage();
            // Only the DataLockedSelf reason string selects REASON_INUSE_BYSELF; every other lock
            // reason keeps code 0.
            if (dle.getReason().equals("DataLockedSelf"))
                reasonCode = REASON_INUSE_BYSELF;
            return false;
        }
        catch (DataEditException dee)
        {
            // After an edit refusal, the workflow permission is checked as well. If it throws, its
            // message replaces the edit error; if it passes, the edit error stays. reasonCode
            // stays 1 either way.
            reasonCode = 1;
            reasonMessage = dee.getMessage();
            try
            {
                AccountUser user = site.getCurrentUser();
                WorkflowToolbox wfTBox = site.getWorkflowToolbox();
                //this call will throw if we can't edit...  otherwise, we're fine (at this point).
                wfTBox.checkWorkflowEditPermission(user, this.workflow);
            }
            catch (DataException daxe)
            {
                //we got an exception, leave the state we had and stuff in the correct data
                reasonMessage = daxe.getMessage();
            }
        }
        catch (ContentSecurityException cse)
        {
            reasonCode = 1;
            reasonMessage = cse.getMessage();
        }
        catch (DataVersioningWrongUserException dvwue)
        {
            reasonCode = 1;
            reasonMessage = dvwue.getMessage();
        }
        catch (ContentException slse)
        {
        }
        return false;
    }

    /**
     * Refreshes lock information from storage before asking amEditing, so the answer reflects
     * locks taken by other sessions. A DataException makes it return false.
     */
    public synchronized boolean amEditingInDatabase()
    {
        boolean amEditing = false;
        try
        {
            this.data.refreshLocks();
            amEditing = amEditing();
        }
        catch (DataException de)
        {
        }
        return amEditing;
    }

    public void unlock()
    {
        try
        {
            // Releases the item lock first, then the workflow lock.
            this.data.unlock();
            if (this.workflow != null)
                this.workflow.unlock();

            //get didCheckout set...
            ActiveVersion version = (ActiveVersion)((Versionable)this.data).getVersion();
            // didCheckout is reread from the version, because unlocking can leave the version
            // checked out or not depending on its stored state.
            didCheckout = version.isCheckedOut();
        }
        catch (DataException de)
        {
            LOG.debug("Error unlocking item:", de);
        }
    }

    /**
     * The steps run in a fixed order: initializeEdits indexes into propertyList, so
     * initializePropertyTypes must run first, and initializeWorkflowInfo reads the workflow field
     * set just above.
     */
    public void initialize(ContentItem item) throws DataException
    {
        dataType = (ContentType) item.getType();

        WorkflowToolbox wfToolbox = this.getSite().getWorkflowToolbox();
        workflow = wfToolbox.getWorkflowItem(item, true);

        initializePropertyTypes();
        initializeEdits();
        initializeWorkflowInfo();
    }

    public boolean isPublishable()
    {
        return dataType.isPublishable();
    }

    /**
     * Example: if container is C inside B inside root R, the loop collects C and B, then R is
     * added, and the reverse gives R, B, C.
     */
    private void initializePath() throws DataException
    {
        path = new ArrayList();

        if (container != null)
        {
            Folder f = container;
            // The loop stops at the first folder that reports isRoot, and that folder is added
            // after the loop so the root is always included.
            while (!f.isRoot())
            {
                path.add(f);
                f = f.getContainer();
            }
            path.add(f);
            Collections.reverse(path);
        }

        // The list is wrapped as unmodifiable so callers of getPath cannot change it.
        path = Collections.unmodifiableList(path);
    }

    public boolean allowMultiSelect(StructuredType.EnumProperty property)
        throws DataException
    {
        return property.getStyle() == 2;
    }

    /**
     * Builds the descriptor for each property in order. Selection lists become EnumProperty
     * holding the DataType itself. Long rich text becomes JSControlProperty with a configured
     * control. Everything else becomes a plain Property holding the type key string.
     */
    private void initializePropertyTypes() throws DataException
    {
        Property newProp;

        List dataPropertyList = dataType.getPropertyList();
        int count = dataPropertyList.size();
        ArrayList propertyList = new ArrayList(count);

        Iterator properties = dataPropertyList.iterator();
        JSImage options[] = null;
        JSLink availableLinks[] = null;
        while (properties.hasNext())
        {
            newProp = null;

            StructuredType.Property property = (StructuredType.Property) properties.next();

            DataType type = property.getPropertyType();
            String typeKey = type.getTypeKey();
            if (type instanceof SelectionList)
            {
                newProp = new EnumProperty();
                // Storing the DataType here rather than a key string means later instanceof String
                // checks skip value conversion for selection lists.
                newProp.type = type;
                ((EnumProperty) newProp).multi = allowMultiSelect((StructuredType.EnumProperty) property);
            }
            else
            {
                if (typeKey.equals("type.text.long"))
                {
                    if (property.isRichText())
                    {
                        newProp = new JSControlProperty();
                        JSRichTextControl rtc = new JSRichTextControl();
                        // A relative base URL is set only when LTCUseRelativeURLs is on (default
                        // true) and the folder has a preview URL.
                        if (ContentSystem.getBoolProperty("LTCUseRelativeURLs", true) && container.getPreviewUrl() != null)
                        {
                            // Rich text properties read container here, so a new item needs a
                            // non-null container; a folder with no publishing target has no preview
                            // address to resolve relative URLs against.
                            String basePage = container.getPreviewUrl().toString();
                            LOG.debug("Setting Relative Base URL on RTC to  " + basePage);
                            rtc.setRelativeBaseURL(basePage);
                        }
                        // The image and link menus are fetched once, on the first rich text
                        // property, and the same arrays are reused for every later rich text
                        // property of the type.
                        if (options == null)
                        {
                            options = getAvailableRTCImages();
                        }
                        rtc.setAvailableImages(options);
                        if (availableLinks == null)
                        {
                            availableLinks = getAvailableRTCLinks();
                        }
                        ((JSControlProperty) newProp).control = rtc;
                        ((JSControlProperty) newProp).containerId = container.getUniqueId().uniqueString();

                    }
                    else
                    {
                        newProp = new Property();
                    }
                }
                else
                {
                    newProp = new Property();
                }
                newProp.type = typeKey;
            }

            // A null or empty display name falls back to the internal property name, so every
            // descriptor has a non-empty label as long as the property name is set.
            String name = property.getDisplayName();
            if (name == null || name.equals(""))
            {
                name = property.getName();
            }
            newProp.name = name;
            newProp.description = property.getDescription();

            int value = 0;
            // System types never get a length limit; for other types only the two text kinds read
            // getMaxLength.
            if (!dataType.isSystemType())
            {
                //only short and long text carry a maximum length
                if ("type.text.short".equals(typeKey) || "type.text.long".equals(typeKey))
                {
                    value = property.getMaxLength();
                }
            }
            // A maximum of 0 is stored as null, which convertEditsToPropertyValue treats as no
            // limit. Example: a short text with maximum 80 stores Integer 80.
            newProp.maxLength = value == 0 ? null : new Integer(value);

            // The descriptor keeps the rich text and publish/check-in requirement flags of the
            // type property.
            newProp.isRichText = property.isRichText();

            newProp.isRequiredToPublish = property.isRequiredToPublish();
            newProp.isRequiredToCheckIn = property.isRequiredToCheckIn();

            propertyList.add(newProp);
        }

        this.propertyList = Collections.unmodifiableList(propertyList);
    }

    /**
     * Builds the rich text image menu: images from the item's own folder first, then from each
     * direct subfolder, stopping at LTCMaxImagesInMenu entries (default 20). Example: with 15
     * images in the folder and 10 in the first subfolder, all 15 are taken plus the first 5 of the
     * subfolder, and later subfolders add nothing.
     */
    public JSImage[] getAvailableRTCImages() throws DataException
    {
        List options = new ArrayList();

        // This selector picks folders, so the listing further down returns the direct subfolders
        // of container.
        FolderElementSelector selector =
            new FolderElementSelectorByClass(
                folderClass == null ? (folderClass = classForName("com.lansadex.content.data.Folder")) : folderClass);
        int max = ContentSystem.getIntProperty("LTCMaxImagesInMenu", 20);

        //get items for the containing folder
        List imgs = getRTCImagesInFolder(this.container);
        for (int i = 0; i < imgs.size(); i++)
        {
            // Each entry is added only while the menu is below the cap, so the array never holds
            // more than max images.
            if (options.size() < max)
            {
                options.add(imgs.get(i));
            }
        }

        //add items for all subfolders
        List items = this.container.getContentList(selector);
        if (items != null)
        {
            for (int i = 0; i < items.size(); i++)
            {
                // Once the cap is reached, later subfolders are not queried at all.
                if (options.size() < max)
                {
                    imgs = getRTCImagesInFolder((Folder) items.get(i));

                    for (int j = 0; j < imgs.size(); j++)
                    {
                        if (options.size() < max)
                        {
                            options.add(imgs.get(j));
                        }
                    }
                }
            }
        }

        //convert list into array of JSImage
        return (JSImage[]) options.toArray(new JSImage[0]);

    }

    /**
     * Lists up to LTCMaxImagesInMenu content items in one folder and turns each image-type item
     * that has a URL and a stored image value into a JSImage.
     */
    private List getRTCImagesInFolder(Folder folder) throws DataException
    {
        ArrayList options = new ArrayList();

        // Get a list of all of the images in the folder
        FolderElementSelectorByClass selector =
            new FolderElementSelectorByClass(
                contentItemClass
                    == null
                    ? (contentItemClass = classForName("com.lansadex.content.data.ContentItem"))
                    : contentItemClass);
        // The limit applies to items of any type, so a folder whose first items are not images can
        // contribute fewer images than the limit.
        selector.setMaximum(
            ContentSystem.getIntProperty("LTCMaxImagesInMenu", 20));
        List items = folder.getContentList(selector);
        for (int i = 0; i < items.size(); i++)
        {
            ContentItem item = (ContentItem) items.get(i);
            ContentType type = item.getContentType();
            if (type.isSystemImageType())
            {
                // Get a preview URL
                PublishingTargetToolbox publishToolbox = getSite().getPublishingTargetToolbox();
                // The publishing target is looked up for each image, and its separate-image-target
                // setting decides which URL is used.
                PublishingTarget target = publishToolbox.findPublishingTarget(folder);
                boolean useSeparateImgTarget = target.getPublishDetail().useSeparateImageTarget();

                URL url = null;
                // The preview URL is used only when images share the page target and relative URLs
                // are on; otherwise the publishing URL is used.
                if ((useSeparateImgTarget == false) && (ContentSystem.getBoolProperty("LTCUseRelativeURLs", true)))
                {
                    url = item.getPreviewUrl();
                }
                else
                {
                    url = item.getPublishingUrl();
                }
                if (url != null)
                {
                    // Create a JSImage object
                    ImagePropertyValue propValue = (ImagePropertyValue) item.getPropertyValue(0);
                    if (propValue != null)
                    {
                        JSImage image = new JSImage();
                        image.setAltText(item.getName());
                        image.setTooltip(item.getName()); //if we can't find the alt of the image, at least put up the title

                        image.setImgSrc(url.toExternalForm());
                        // Set the height and width if they exist
                        if (propValue.getHeight() > 0)
                        {
                            image.setImgHeight("" + propValue.getHeight());
                        }
                        if (propValue.getWidth() > 0)
                        {
                            image.setImgWidth("" + propValue.getWidth());
                        }
                        options.add(image);
                    }
                }
            }
        }

        return options;
    }

    /**
     * Reloads the image menu into every rich text control already built. The menu is fetched once,
     * on the first such control, and shared by all of them; a fetch failure is logged and the
     * controls keep their old images.
     */
    public void updateRTCImages()
    {
        // Walk through the list of controls and set the new options...
        int count = this.getPropertyCount();
        JSImage options[] = null;

        Iterator propertyTypes = this.getProperties().iterator();
        for (int i = 0; i < count; i++)
        {
            Property prop = (Property) propertyTypes.next();
            Object type = prop.type;
            // Only long-text descriptors can hold a rich text control, so other descriptors are
            // skipped before the instanceof test.
            if (type.equals("type.text.long"))
            {
                //if it is Rich text
                if (prop instanceof JSControlProperty)
                {
                    JSControlProperty jsType = (JSControlProperty) prop;
                    if (jsType.control != null && jsType.control instanceof JSRichTextControl)
                    {
                        try
                        {
                            if (options == null)
                            {
                                options = getAvailableRTCImages();
                            }
                            ((JSRichTextControl) jsType.control).setAvailableImages(options);
                        }
                        catch (DataException de)
                        {
                            LOG.error("Error setting available images for RTC", de);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the link menu in the same way as the image menu, but with LTCMaxLinksInMenu as the
     * cap. Subfolders are listed only if the own folder left room, and each subfolder is still
     * listed even after the cap is reached, with its extra entries dropped.
     */
    public JSLink[] getAvailableRTCLinks() throws DataException
    {
        List options = new ArrayList();

        FolderElementSelector selector =
            new FolderElementSelectorByClass(
                folderClass == null ? (folderClass = classForName("com.lansadex.content.data.Folder")) : folderClass);
        int max = ContentSystem.getIntProperty("LTCMaxLinksInMenu", 20);

        //get items for the containing folder
        List linkLabels = getRTCLinksInFolder(this.container);
        for (int i = 0; i < linkLabels.size(); i++)
        {
            if (options.size() < max)
            {
                options.add(linkLabels.get(i));
            }
        }

        if (options.size() < max)
        {
            //add items for all subfolders
            List items = this.container.getContentList(selector);
            if (items != null)
            {
                for (int i = 0; i < items.size(); i++)
                {
                    linkLabels = getRTCLinksInFolder((Folder) items.get(i));
                    for (int j = 0; j < linkLabels.size(); j++)
                    {
                        if (options.size() < max)
                        {
                            options.add(linkLabels.get(j));
                        }
                    }
                }
            }
        }

        //convert list into array of JSLink
        return (JSLink[]) options.toArray(new JSLink[0]);

    }

    /**
     * Collects linkable entries from one folder: up to the limit of content items, followed by the
     * publishable templates found by a second limited query. Each entry that has a URL becomes a
     * JSLink.
     */
    private List getRTCLinksInFolder(Folder folder) throws DataException
    {
        ArrayList options = new ArrayList();
        // Get a list of all of the link items including templates in the folder
        FolderElementSelectorByClass selector =
            new FolderElementSelectorByClass(
                contentItemClass
                    == null
                    ? (contentItemClass = classForName("com.lansadex.content.data.ContentItem"))
                    : contentItemClass);
        selector.setMaximum(
            ContentSystem.getIntProperty("LTCMaxLinksInMenu", 20));
        // This list is appended to below, so templates come after content items in the result.
        List items = folder.getContentList(selector);

        selector =
            new FolderElementSelectorByClass(
                templateClass == null
                    ? (templateClass = classForName("com.lansadex.content.data.Template"))
                    : templateClass);
        selector.setMaximum(
            ContentSystem.getIntProperty("LTCMaxLinksInMenu", 20));
        List tItems = folder.getContentList(selector);

        if (tItems != null)
        {
            for (int i = 0; i < tItems.size(); i++)
            {
                Template temp = (Template) tItems.get(i);
                // Templates that are not publishable are skipped and never appear as link targets.
                if (temp.isPublishable())
                    items.add(temp);
            }
        }

        for (int i = 0; i < items.size(); i++)
        {
            Publishable item = (Publishable) items.get(i);

            ContentType type = null;
            if (item instanceof ContentItem)
                type = ((ContentItem) item).getContentType();

            // Get a preview URL

            URL url = null;
            // Image items follow the same separate-image-target rule as the image menu; templates
            // and other items use the preview URL whenever LTCUseRelativeURLs is on.
            if (type != null && type.isSystemImageType())
            {
                PublishingTargetToolbox publishToolbox = getSite().getPublishingTargetToolbox();
                PublishingTarget target = publishToolbox.findPublishingTarget(folder);
                boolean useSeparateImgTarget = target.getPublishDetail().useSeparateImageTarget();
                if ((useSeparateImgTarget == false) && (ContentSystem.getBoolProperty("LTCUseRelativeURLs", true)))
                {
                    url = item.getPreviewUrl();
                }
                else
                {
                    url = item.getPublishingUrl();
                }
            }
            else
            {
                if (ContentSystem.getBoolProperty("LTCUseRelativeURLs", true))
                {
                    url = item.getPreviewUrl();
                }
                else
                {
                    url = item.getPublishingUrl();
                }
            }
            if (url != null)
            {
                // Create a JSLink object
                JSLink link = new JSLink();

                link.setLinkLabel(item.getName());

                link.setURL(url.toExternalForm());

                JSImage image = new JSImage();

                // The icon names are bare file names; updateRTCLinks prefixes them with the
                // content image location before they are handed to the controls.
                if (item instanceof Template)
                {
                    image.setImgSrc("iconPresentTemplatePub16.gif");
                }
                else
                {
                    image.setImgSrc("iconContentItem16.gif");
                }
                // Icons are sized 16 by 16 to match the bundled icon files.
                image.setImgHeight("16");
                image.setImgWidth("16");

                link.setIcon(image);

                options.add(link);
            }
        }

        return options;
    }

    /**
     * Reloads the link menu and prefixes each icon with contentImageUri. Example: with "/img/",
     * the icon "iconContentItem16.gif" becomes "/img/iconContentItem16.gif". The array is shared
     * by all rich text controls, and the startsWith guard keeps a later pass from adding the
     * prefix twice.
     */
    public void updateRTCLinks(String contentImageUri)
    {
        // Walk through the list of controls and set the new options...
        int count = this.getPropertyCount();
        JSLink options[] = null;

        Iterator propertyTypes = this.getProperties().iterator();
        for (int i = 0; i < count; i++)
        {
            Property prop = (Property) propertyTypes.next();
            Object type = prop.type;
            if (type.equals("type.text.long"))
            {
                //if it is Rich text
                if (prop instanceof JSControlProperty)
                {
                    JSControlProperty jsType = (JSControlProperty) prop;
                    if (jsType.control != null && jsType.control instanceof JSRichTextControl)
                    {

                        // get a list of the options

                        try
                        {
                            if (options == null)
                            {
                                options = getAvailableRTCLinks();
                            }
                            //prefix the link icons with the content image location
                            for (int j = 0; j < options.length; j++)
                            {
                                JSImage image = options[j].getIcon();
                                if (image != null)
                                {
                                    String imgSrc = image.getImgSrc();
                                    // The icon path is lower-cased before the prefix test, but
                                    // contentImageUri is compared as given.
                                    if (imgSrc != null && !imgSrc.toLowerCase().startsWith(contentImageUri))
                                    {
                                        image.setImgSrc(
                                            contentImageUri.concat(imgSrc));
                                    }
                                }
                            }
                            ((JSRichTextControl) jsType.control).setAvailableLinks(options);
                        }
                        catch (DataException de)
                        {
                            LOG.error("Error setting available links for RTC", de);
                        }
                    }
                }
            }
        }

    }

    private void initializeEdits() throws DataException
    // if we're getting called here, we're editing the item we used initialize with.
    {
        initializeEdits(null);
    }

    /**
     * Rebuilds the snapshot from dataBase, or from the current item when null, by reading name,
     * target, language, notes, owner, each property value in descriptor order, and the
     * publish-outside-workflow flag.
     */
    private void initializeEdits(Editable dataBase) throws DataException
    {
        if (dataBase == null)
            dataBase = this.data;

        edits = new ContentItemEdits();

        edits.name = ((Nameable) dataBase).getName();

        edits.target = ((ContentItem) dataBase).getTarget();
        // A null target is stored as an empty string; updateItem maps an empty string back to null
        // when writing.
        if (edits.target == null)
            edits.target = "";

        // get locale data
        edits.indexLanguage = ((ContentItem) dataBase).getIndexLanguage();

        edits.itemNotes =
            (String) ((ContentItem) dataBase).getKeyedAttribute(AttributeKeys.CONTENT_ITEM_NOTES);

        // A saved item keeps its stored owner; a new item is proposed with the current user as
        // owner.
        if (dataBase.isPersistent())
            edits.owner = ((ContentItem) dataBase).getOwnerUser();
        else
            edits.owner = site.getCurrentUser();

        edits.propertyList = new ArrayList(this.propertyList.size());
        Iterator properties = this.propertyList.iterator();
        int item = 0;
        while (properties.hasNext())
        {
            Property property = (Property) properties.next();

            Object type = property.type;
            // The item counter ties value index i to descriptor i, so this relies on propertyList
            // matching the type's property order.
            Object value = ((ContentItem) dataBase).getPropertyValue(item++);

            // Only descriptors holding a type key string are converted; selection list values keep
            // their stored form.
            if (type instanceof String)
            {
                value = convertPropertyValueToEdits((String) type, value);
            }
            edits.propertyList.add(new ContentItemEdits.Property(value));
        }

        Boolean allowPublishCI =
            (Boolean) ((ContentItem) dataBase).getKeyedAttribute(AttributeKeys.WORKFLOW_PUBLISHABLE);
        // A missing WORKFLOW_PUBLISHABLE attribute counts as false.
        edits.itemAllowsPublishNotInWorkflow =
            allowPublishCI != null ? allowPublishCI.booleanValue() : false;
    }

    /** 
     * convert property values from the native form in a persistent object to a 
     * human readable form used in the edits copy of the property value
     * 
     * @return The converted property value
     * 
     * @param type the type of the property
     * @param value the native value of the property
     */
    static public Object convertPropertyValueToEdits(String type, Object value)
        throws DataException
    {
        // A null value is returned as it is for every type.
        if (value == null)
            return value;

        Locale locale = StringResource.getContextLocale();
        NumberFormat numFormat = NumberFormat.getNumberInstance(locale);
        // Grouping is off, so 12345 shows as "12345" and not "12,345" in an English locale. The
        // decimal mark still follows the context locale, so 1.5 shows as "1,5" in a German locale.
        numFormat.setGroupingUsed(false);
        if (type.equals("type.integer"))
            value = numFormat.format(value);
        else if (type.equals("type.date"))
            value = new ContentItemEdits.DateProperty((Date) value);
        else if (type.equals("type.reference"))
        {
            // refresh confirms the referenced item still exists; when it is gone, the reference is
            // shown as empty.
            ContentItem citem = (ContentItem) value;
            boolean skip = false;
            try
            {
                // this may throw an exception if item no longer exists...
                citem.refresh();
            }
            catch (DataItemIdNotFoundException dinfe)
            {
                skip = true;
            }
            if (skip)
            {
                value = null;
            }
            else
            {
                value = new ContentItemEdits.ItemRefProperty(citem);
            }
        }
        else if (type.equals("type.collection"))
        {
            // Missing items are left out of the list, so the edited collection can be shorter than
            // the stored one.
            ArrayList collection = new ArrayList();
            Iterator items = ((Collection) value).iterator();
            value = collection;
            while (items.hasNext())
            {
                ContentItem citem = (ContentItem) items.next();
                // If an item no longer exists, don't display it
                boolean skip = false;
                try
                {
                    // this may throw an exception if item no longer exists...
                    citem.refresh();
                }
                catch (DataItemIdNotFoundException dinfe)
                {
                    skip = true;
                }
                if (!skip)
                {
                    collection.add(new ContentItemEdits.ItemRefProperty(citem));
                }
            }
        }
        else if (type.equals("type.image"))
        {
            value = new ContentItemEdits.ImageProperty((ImagePropertyValue) value);
        }
        else if (type.equals("type.file"))
        {
            value = new ContentItemEdits.FileProperty((FilePropertyValue) value);
        }
        else if (type.equals("type.real"))
            value = numFormat.format(value);
        else if (type.equals("type.boolean"))
            value = ((Boolean) value).toString();
        // all other values are passed through unchanged.

        return value;
    }

    /**
     * Turns a snapshot value back into the stored form for the given type key. An empty string
     * becomes null for integer, real and boolean. Unparsable numbers raise PropertyValueException,
     * and text longer than maxLength raises PropertyValueException carrying the limit. Types it
     * does not name pass through unchanged.
     */
    static public Object convertEditsToPropertyValue(
        String type,
        Object property,
        Integer maxLength,
        String propertyName)
        throws PropertyValueException
    {
        Object value = property;

        Locale locale = StringResource.getContextLocale();
        NumberFormat numFormat = NumberFormat.getNumberInstance(locale);
        try
        {
            if (property == null)
                return null;

            // parseIntegerOnly stops at the decimal mark, so "12.7" in an English locale gives 12.
            // The parser reads only the leading number, so trailing text is ignored rather than
            // rejected.
            if (type.equals("type.integer"))
            {
                String integer = (String) property;
                if (!integer.equals(""))
                {
                    numFormat.setParseIntegerOnly(true);
                    value = new Integer(numFormat.parse(integer).intValue());
                }
                else
                {
                    value = null;
                }
            }
            else if (type.equals("type.date"))
            {
                value = ((ContentItemEdits.DateProperty) property).getDate();
            }
            else if (type.equals("type.reference"))
            {
                value = ((ContentItemEdits.ItemRefProperty) property).item;
            }
            else if (type.equals("type.collection"))
            {
                final ArrayList collection = new ArrayList();
                Iterator items = ((ArrayList) property).iterator();
                value = collection;
                while (items.hasNext())
                {
                    collection.add(((ContentItemEdits.ItemRefProperty) items.next()).item);
                }
            }
            else if (type.equals("type.file"))
            {
                // Newly uploaded bytes move into filePropertyValue, and bytes is cleared, so
                // converting the same snapshot again returns the stored value instead of the
                // upload.
                ContentItemEdits.FileProperty file = (ContentItemEdits.FileProperty) property;
                if (file.bytes != null)
                {
                    //return a filePropertyValue
                    file.filePropertyValue = file.bytes;
                    file.filePropertyValue.setName(file.name);
                    file.bytes = null;
                    value = file.filePropertyValue;
                }
                else
                {
                    value = file.filePropertyValue;
                }
            }
            else if (type.equals("type.image"))
            {
                ContentItemEdits.ImageProperty image = (ContentItemEdits.ImageProperty) property;
                // parse the edited size, an empty value means unset

                int width = image.width.equals("") ? -1 : Integer.parseInt(image.width);
                int height = image.height.equals("") ? -1 : Integer.parseInt(image.height);
                // For a new upload, the size is copied only when at least one side is positive.
                // Without an upload, both sizes are written to the existing value, including -1
                // for an empty field.
                if (image.bytes != null)
                {
                    ImagePropertyValue nvalue = (ImagePropertyValue) image.bytes;
                    nvalue.setName(image.name);

                    if (width > 0 || height > 0)
                    {
                        nvalue.setWidth(width);
                        nvalue.setHeight(height);
                    }

                    image.bytes = null;
                    image.filePropertyValue = nvalue;
                    value = nvalue;
                }
                else
                {
                    //return the image property value.
                    value = image.filePropertyValue;
                    ((ImagePropertyValue) value).setHeight(height);
                    ((ImagePropertyValue) value).setWidth(width);
                }
            }
            else if (type.equals("type.real"))
            {
                // Parsing follows the context locale, so "1,5" gives 1.5 in a German locale but 15
                // in an English one, where the comma is read as grouping.
                String real = (String) property;
                if (!real.equals(""))
                {
                    numFormat.setParseIntegerOnly(false);
                    // normalize the exponent marker to upper case before parsing
                    real = real.replace('e', 'E');
                    value = new Double(numFormat.parse(real).doubleValue());
                }
                else
                {
                    value = null;
                }
            }
            else if (type.equals("type.boolean"))
            {
                // The Boolean constructor gives true only for "true" in any case; any other
                // non-empty text, such as "yes", gives false.
                String bool = (String) property;
                if (!bool.equals(""))
                {
                    value = new Boolean(bool);
                }
                else
                {
                    value = null;
                }
            }
            else if (type.equals("type.text.short") || type.equals("type.text.long"))
            {
                String text = (String) property;
                // Example: with maxLength 10, an 11-character text throws; a null maxLength means
                // any length is accepted. The text itself is returned unchanged.
                if (maxLength != null && text.length() > maxLength.intValue())
                {
                    throw new PropertyValueException(
                        "com.lansadex.content.app.ContentItemPortalEditor.updateItem(ContentItem):Text exceeds allowed max length",
                        property,
                        propertyName,
                        maxLength);
                }
            }
        }
        catch (NumberFormatException nepe)
        {
            // A NumberFormatException can come from the image width or height fields; it is turned
            // into an unchecked error rather than PropertyValueException.
            throw new ContentRuntimeException(
                "com.lansadex.content.app.ContentItemPortalEditor.updateItem(ContentItem):Unexpected expection: NumberFormatException: "
                    + nepe);
        }
        catch (ParseException pe)
        {
            // ParseException comes from the integer and real parsers and becomes a
            // PropertyValueException naming the property.
            throw new PropertyValueException(
                "ContentItemPortalEditor.updateItem(ContentItem): ParseException: " + pe,
                property,
                propertyName);
        }
        return value;
    }

    /**
     * Replaces the workflow record, for example after an outside change, and recomputes all
     * workflow flags from it.
     */
    public void initializeWorkflowInfo(WorkflowItem workflow) throws DataException
    {
        this.workflow = workflow;
        initializeWorkflowInfo();
    }

    /**
     * Recomputes the assignment, edit and in-workflow flags. When workflow is enabled and no live
     * workflow exists, it looks up the folder's template to decide hasWorkflowDefinition and the
     * folder's publish-outside-workflow flag. hasWorkflowDefinition and
     * folderAllowsPublishNotInWorkflow are not reset at the start, so when workflow is disabled
     * they keep earlier values.
     */
    private void initializeWorkflowInfo() throws DataException
    {
        //clear the error message before we try to generate a new one.
        workflowErrorMessage = null;

        //start assuming we aren't editing
        isItemInWorkflow = false;
        isUserAssigned = false;
        canUserEditInWorkflow = false;

        try
        {
            WorkflowToolbox wfTBox = site.getWorkflowToolbox();
            // The permission check returns the assignment flag, or throws when the user may not
            // edit; reaching the next line means editing is allowed.
            isUserAssigned =
                wfTBox.checkWorkflowEditPermission(getSession().getUser().getAccount(), workflow);
            canUserEditInWorkflow = true;
        }
        catch (DataException dax)
        {
            canUserEditInWorkflow = false;
        }

        if (WorkflowServer.isWorkflowEnabled())
        {
            // A completed workflow is treated like no workflow, so the template lookup decides
            // whether a new one could be started.
            if (workflow == null || workflow.isComplete())
            {
                WorkflowItemTemplate template = null;
                try
                {
                    // If the lookup throws, template stays null and hasWorkflowDefinition becomes
                    // false, with the failure recorded in workflowErrorMessage.
                    template = site.getWorkflowToolbox().findWorkflowItemTemplate(container, false);
                }
                catch (ExternalDataException ede)
                {
                    if (kickedOutAtStage != null)
                    {
                        String[] myArgs = new String[] { kickedOutAtStage };
                        workflowErrorMessage =
                            StringResource.get("WorkflowItemAndTemplateInvalidAssignment", myArgs);
                    }
                    else
                    {
                        workflowErrorMessage = ede.getMessage();
                    }
                }
                hasWorkflowDefinition = template != null;
                if (hasWorkflowDefinition)
                {
                    Folder templateFolder = template.getFolder();
                    Boolean allowPublishFolder =
                        (Boolean) templateFolder.getKeyedAttribute(AttributeKeys.WORKFLOW_PUBLISHABLE);
                    // A missing WORKFLOW_PUBLISHABLE attribute on the template's folder counts as
                    // false.
                    folderAllowsPublishNotInWorkflow =
                        allowPublishFolder != null ? allowPublishFolder.booleanValue() : false;
                }
            }
            else
            {
                // A live workflow implies a definition exists, so no template lookup is made.
                hasWorkflowDefinition = true;
                isItemInWorkflow = true;
            }
            // A message set by a failed template lookup takes priority; otherwise a non-null
            // kickedOutAtStage still produces a message here.
            if (workflowErrorMessage == null && kickedOutAtStage != null)
            {
                String[] myArgs = new String[] { kickedOutAtStage };
                workflowErrorMessage = StringResource.get("WorkflowItemInvalidAssignment", myArgs);
            }
        }
    }

    public synchronized Folder getContainer()
    {
        return container;
    }

    public synchronized List getPath()
    {
        return path;
    }

    public synchronized boolean isSystemType()
    {
        return dataType.isSystemType();
    }

    public synchronized String getTypeName()
    {
        try
        {
            return dataType.getName();
        }
        catch (DataException ce)
        {
            // A DataException is rethrown unchecked so callers of this getter need no throws
            // clause.
            throw new ContentRuntimeException(
                "com.lansadex.content.app.ContentItemPortalEditor.getTypeName():Unexpected expection: DataException: "
                    + ce);
        }
    }

    public synchronized String getTypeInstructions() throws DataException
    {
        return dataType.getInstructions();
    }

    public synchronized ContentType.ItemNameProperty getItemNameProperty()
        throws DataException
    {
        return dataType.getItemNameProperty();
    }

    public synchronized int getPropertyCount()
    {
        return propertyList.size();
    }

    public synchronized List getProperties()
    {
        return propertyList;
    }

    public synchronized ContentItemEdits getEdits()
    {
        // Returns edits.clone(), so changes by the caller reach this editor only through
        // updateEdits.
        return (ContentItemEdits) edits.clone();
    }

    public synchronized void updateEdits(ContentItemEdits edits)
    {
        // Stores the result of clone() rather than the caller's object.
        this.edits = (ContentItemEdits) edits.clone();
    }

    public synchronized void cancelEdits() throws DataException
    {
        // Throws away snapshot changes by rebuilding the snapshot from the item's current
        // in-memory values.
        initializeEdits();
    }

    /**
     * Writes the snapshot to the item and saves it. A failed conversion throws before save, so
     * nothing is stored.
     */
    public synchronized void saveEdits()
        throws
            DataException,
            ValueException,
            ContentSecurityException
    {
        this.confirmEditing();

        // editingNew is read before saving, because after the save the item is persistent and the
        // check would no longer report it as new.
        boolean editingNew = editingNew();
        this.updateItem((ContentItem) this.data);

        //save() will commit the edits to the persistent object.
        save();

        // A newly created item is checked out right after its first save, so this editor goes on
        // holding it as a checked-out version.
        if (editingNew)
        {
            ActiveVersion version = (ActiveVersion) ((Versionable) this.data).getVersion();
            version.checkout(true);
            this.didCheckout = true;
        }
    }

    /**
     * Saves the item, then the workflow record if it is not deleted, editing it first if needed
     * and cancelling it after saving. If anything throws before saved is set, both objects are
     * refreshed to roll back in-memory changes, and the exception still reaches the caller.
     */
    public synchronized void save() throws DataException
    {
        boolean saved = false;
        try
        {
            this.data.save();

            // save the workflow object as needed...
            if (this.workflow != null)
            {
                if (!this.workflow.isDeleted())
                {
                    if (!this.workflow.amEditing())
                    {
                        this.workflow.edit();
                    }
                    this.workflow.save();
                    this.workflow.cancel(); //cancel after save
                }
                else
                {
                    // A deleted workflow record is dropped, so the item is treated as having no
                    // workflow from here on.
                    this.workflow = null;
                }
            }

            // saved is set before the auto preview, so a preview failure does not roll back the
            // save that already happened.
            saved = true;
            //DataAccessHelper.doAutoPreview will check if we should do anything,
            //  and if so, will do it.
            DataAccessHelper.doAutoPreview(this.data);
        }
        finally
        {
            if (!saved)
            {
                try
                {
                    // only if the save failed, rollback...
                    this.data.refresh();
                    if (this.workflow != null)
                        this.workflow.refresh();
                }
                catch (DataException ice)
                {
                }
            }
        }
    }

    /**
     * Checks in the active version and returns true only if the version number changed. Example:
     * 1.2 becoming 1.3 gives true; a check-in that keeps 1.2 gives false. The version stays
     * checked out.
     */
    public synchronized boolean archive(String comments) throws DataException
    {
        ActiveVersion version = (ActiveVersion) ((Versionable) data).getVersion();
        Version.Number before = version.getVersionNumber();
        version.checkin(comments);
        Version.Number after = version.getVersionNumber();
        return !before.equals(after);
    }

    /**
     * Checks the item out, reloads the workflow and its flags, then re-enters edit mode;
     * didCheckout is set even if editMode returns false.
     */
    public synchronized void checkout() throws DataException
    {
        ActiveVersion version = (ActiveVersion) ((Versionable) data).getVersion();
        version.checkout(true);
        workflow = getSite().getWorkflowToolbox().getWorkflowItem((ContentItem) data, true);
        initializeWorkflowInfo();
        editMode();
        didCheckout = true;
    }

    /**
     * Returns whether the check-in made a new version number. Unless holdCheckedOut is set, the
     * version is released and the editor's item and workflow are cancelled.
     */
    public synchronized boolean checkin(String comments, boolean holdCheckedOut)
        throws DataException
    {
        ActiveVersion version = (ActiveVersion) ((Versionable) data).getVersion();
        Version.Number before = version.getVersionNumber();
        version.checkin(comments);
        Version.Number after = version.getVersionNumber();
        boolean success = !before.equals(after);
        if (!holdCheckedOut)
        {
            version.uncheckout();
            cancel();
        }
        return success;
    }

    /**
     * Releases the checkout. With revert set, it also restores the latest archive when that
     * archive's revision differs from the active one, then reloads item and snapshot from storage.
     */
    public synchronized void uncheckout(boolean revert) throws DataException
    {
        ActiveVersion version = (ActiveVersion) ((Versionable) data).getVersion();
        version.uncheckout();
        ArchivedVersion archived = version.getLatestArchive();
        if (revert
            && archived != null
            && !archived.getRevisionNumber().equals(version.getRevisionNumber()))
        {
            // The version is checked out again only for the restore, and the finally block
            // releases it even when the restore throws.
            version.checkout(true);
            try
            {
                //if we _would_ restore the item, then do the following
                archived.restore(((Folderable) data).getContainer(), ((Nameable) data).getName());
            }
            finally
            {
                version.uncheckout();
            }
        }
        // cancel, refresh, then cancelEdits, so the snapshot is rebuilt from the freshly loaded
        // item values.
        this.cancel();
        this.data.refresh();
        this.cancelEdits();
    }

    /**
     * Reverts the item to its latest archive when one exists and rebuilds the snapshot. The item
     * is refreshed afterwards, even when the revert throws.
     */
    public synchronized void revert() throws DataException
    {
        Version version = ((Versionable) data).getVersion();
        ArchivedVersion archive = version.getLatestArchive();
        try
        {
            if (archive != null)
                data.revert(archive);
            initializeEdits();
        }
        finally
        {
            this.data.refresh();
        }
    }

    public synchronized void restore(String versionNum) throws DataException
    {
        // The cast needs versionNum to name an archived version; getVersion can return null, and
        // restore is then skipped.
        ArchivedVersion archive = (ArchivedVersion) getVersion(versionNum);

        //check the object back in.
        Version version = ((Versionable) data).getVersion();
        ActiveVersion active = version.getActiveVersion();
        // The current state is checked in before the restore, with a comment naming versionNum.
        active.checkin(StringResource.get("VersionControlCheckinComments", versionNum));

        if (archive != null)
            archive.restore(((Folderable) data).getContainer(), ((Nameable) data).getName());
        this.cancel();
        this.data.refresh();
        this.cancelEdits();
    }

    /**
     * Any failure, checked or unchecked, yields an empty list, so callers can iterate without
     * handling errors.
     */
    public synchronized List getVersionList()
    {
        List versionList;
        try
        {
            Version version = ((Versionable) data).getVersion();
            versionList = version.getAllVersions();
        }
        catch (Exception ce)
        {
            versionList = new ArrayList();
        }
        return versionList;
    }

    public synchronized Version getVersion(String versionNumber) throws DataException
    {
        Version version = ((Versionable) data).getVersion();
        // The string is turned into a version number through the site before the lookup.
        return version.getVersion(getSite().makeVersionNumber(versionNumber));
    }

    public synchronized Version getVersion(Version.Number versionNumber) throws DataException
    {
        Version version = ((Versionable) data).getVersion();
        return version.getVersion(versionNumber);
    }

    /**
     * Reads the image size for the snapshot property at propertyIndex; on failure it sets the
     * alert message returned by getAlertMessage.
     */
    public synchronized boolean getImageSize(int propertyIndex)
    {
        boolean success = getImageSize(
            (ContentItemEdits.Property) edits.propertyList.get(propertyIndex));
        if (!success)
            alertMsg = StringResource.get("ContentItemGetImageSizeError");
        return success;
    }

    /**
     * Fills the width and height strings of an image snapshot value from its bytes. It returns
     * false for an empty name, unreadable bytes, any exception, or a value that is not an image.
     */
    public static boolean getImageSize(ContentItemEdits.Property property)
    {
        Object prop = property.value;
        if (prop != null && prop instanceof ContentItemEdits.ImageProperty)
        {
            try
            {
                ContentItemEdits.ImageProperty image = (ContentItemEdits.ImageProperty) prop;
                if (image == null || image.name.equals(""))
                    return false;

                DataSource imageBytes =
                    (image.bytes == null ? image.filePropertyValue : image.bytes);

                ImageInfo info = ImageUtilities.getImageInfo(imageBytes, image.name);
                if (info == null)
                    return false;

                //if we found the image size...
                image.width = Integer.toString(info.getWidth());
                image.height = Integer.toString(info.getHeight());
                property.value = image;
                return true;
            }
            catch (Exception x)
            {
            }
            return false;
        }
        else
        {
            LOG.warn("ContentItemPortalEditor.getImageSize() internal error");
            return false;
        }
    }

    public synchronized boolean validateLinks(int propertyIndex)
    {
        boolean changed = false;
        Object prop = ((ContentItemEdits.Property) edits.propertyList.get(propertyIndex)).value;
        if (prop != null && prop instanceof String)
        {
        }
        return changed;
    }

    /**
     * Returns the Publisher implementation, looked up through ImplementationManager with a cached
     * class object; on failure it logs and returns null.
     */
    private Publisher getPublisher()
    {
        Publisher publisher = null;
        try
        {
            publisher =
                (Publisher) ImplementationManager.getImplementationFor(
                    publisherClass
                        == null
                        ? (publisherClass = classForName("com.lansadex.content.publish.Publisher"))
                        : publisherClass);
        }
        catch (Exception e)
        {
            LOG.error("INTERNAL ERROR getPublisher() exception:", e);
        }
        return publisher;
    }

    /**
     * Copies the snapshot into the item in a fixed order: name, target, language, notes, owner and
     * flag (each only with permission), every property value by index, and finally the container.
     */
    private void updateItem(ContentItem item)
        throws DataException, PropertyValueException, ContentSecurityException
    {
        item.setName(edits.name);

        // An empty target is written as null, undoing the null-to-empty mapping in
        // initializeEdits.
        item.setTarget(
            edits.target == null || edits.target.equals("") ? (String) null : edits.target);

        item.setIndexLanguage(edits.indexLanguage);

        item.setKeyedAttribute(AttributeKeys.CONTENT_ITEM_NOTES, edits.itemNotes);

        User user = session.getUser();
        // Without CHANGE_OWNER permission, an owner change in the snapshot is silently not
        // applied.
        if (user.hasPermission(item, Permission.CHANGE_OWNER))
            item.setOwnerUser(edits.owner);

        // The publish-outside-workflow flag is written only for users with WORKFLOW permission.
        if (user.hasPermission(item, Permission.WORKFLOW))
        {
            item.setKeyedAttribute(
                AttributeKeys.WORKFLOW_PUBLISHABLE,
                new Boolean(edits.itemAllowsPublishNotInWorkflow));
        }

        int count = edits.propertyList.size();
        Iterator properties = edits.propertyList.iterator();
        for (int i = 0; i < count; i++)
        {
            // convert each property value into the corret datatype we need... and then...
            Object property = ((ContentItemEdits.Property) properties.next()).value;
            Property editsProperty = ((Property) propertyList.get(i));
            // Selection list values are stored as they are; other values go through
            // convertEditsToPropertyValue, which can throw before later properties are set,
            // leaving earlier ones already on the item.
            if (editsProperty.type instanceof String)
            {
                property =
                    convertEditsToPropertyValue(
                        (String) editsProperty.type,
                        property,
                        editsProperty.maxLength,
                        editsProperty.name);
            }
            item.setPropertyValue(i, property);
        }
        // set the folder here.
        item.setContainer(container);
    }

    public ContentItem getContentItem()
    {
        return (ContentItem) data;
    }

    public WorkflowItem getWorkflowItem()
    {
        return workflow;
    }

    /**
      * returns a collection of portlets associated with this content item
      */
    public Collection getAssociatedPortlets()
    {
        // A lookup failure is logged and an empty list is returned, so callers always get a
        // collection.
        Collection portlets = null;
        try
        {
            portlets = ((ContentItem) data).getAssociatedPortlets();
        }
        catch (DataException dx)
        {
            LOG.warn("Failed to get associated portlets", dx);
            portlets = new ArrayList();
        }
        return portlets;
    }

    public boolean isItemInWorkflow()
    {
        return isItemInWorkflow;
    }

    public boolean hasWorkflowDefinition()
    {
        return hasWorkflowDefinition;
    }

    public boolean isAutoStartWorkflow()
    {
        return isAutoStartWorkflow;
    }

    public boolean folderAllowsPublishNotInWorkflow()
    {
        return folderAllowsPublishNotInWorkflow;
    }

    public boolean itemAllowsPublishNotInWorkflow()
    {
        return edits.itemAllowsPublishNotInWorkflow;
    }

    /**
     * With no workflow, or a completed one, the item is publishable; otherwise the current stage
     * decides.
     */
    public boolean isActivityPublishable() throws DataException
    {
        if (workflow == null || workflow.isComplete())
            return true;
        return workflow.getStage().isPublishable();
    }

    /**
     * Returns an empty string when there is no live workflow, otherwise the current stage's
     * external id.
     */
    public String getActivityId() throws DataException
    {
        if (workflow == null || workflow.isComplete())
            return "";
        return workflow.getStage().getExternalId().toString();
    }

    /**
       * @return whether or not this user is assigned to the current workflow activity.
       */
    public boolean isUserAssigned()
    {
        return isUserAssigned;
    }

    /**
       * @return whether or not this user can edit the item in its workflow.
       */
    public boolean canEditInWorkflow()
    {
        // With no workflow the user can always edit; otherwise the flag from the permission check
        // decides.
        return workflow == null || canUserEditInWorkflow;
    }

    /**
     * Rejecting needs a live workflow, a stage that allows rejection, and this user being
     * assigned; canApprove and canTransfer follow the same pattern.
     */
    public boolean canReject() throws DataException
    {
        if (workflow == null || workflow.isComplete())
            return false;
        return workflow.getStage().isRejectable() && isUserAssigned;
    }

    public boolean canApprove() throws DataException
    {
        if (workflow == null || workflow.isComplete())
            return false;
        return workflow.getStage().isApproveable() && isUserAssigned;
    }

    public boolean canTransfer() throws DataException
    {
        if (workflow == null || workflow.isComplete())
            return false;
        return workflow.getStage().isTransferable() && isUserAssigned;
    }

    /**
     * Writes the item's image to a file in the temp files location, named after the item, and
     * returns its path, or an empty string on any failure.
     */
    public String createTemporaryImageFile()
    {
        String filename = "";
        try
        {
            ContentItem item = (ContentItem) data;
            DataSource imageBytes = null;
            Iterator properties = edits.propertyList.iterator();
            // Only the first snapshot property is read, because image items keep their image at
            // index 0; an empty or missing image name returns at once.
            if (properties.hasNext())
            {
                ContentItemEdits.ImageProperty imageProp =
                    (ContentItemEdits.ImageProperty) ((ContentItemEdits.Property) properties.next()).value;
                if (imageProp == null || imageProp.name.equals(""))
                    return "";
                imageBytes = imageProp.bytes;
            }
            //no data in edits, just see what we saved
            if (imageBytes == null)
            {
                // With no pending upload, the saved image value is copied instead.
                imageBytes = (ImagePropertyValue) item.getPropertyValue(0);
            }
            String tempLocation = ContentSystem.getTempFilesLocation();
            // The name is appended directly to the location, so the location must end with a
            // separator. Example: "/tmp/x/" plus "a.png" passes the check below, while "/tmp/x"
            // gives "/tmp/xa.png", which fails it and returns an empty string.
            String candidate = tempLocation + item.getName();
            if (!isInsideFolder(new File(tempLocation), new File(candidate)))
            {
                throw new IOException("Temporary file is outside the temp files location: " + candidate);
            }
            // temporaryFile is set only after the path check passes, so cleanup never deletes a
            // path outside the temp location.
            temporaryFile = candidate;

            DataBytes.copy(imageBytes, new FileSink(new File(temporaryFile)));
            filename = temporaryFile;
        }
        catch (Exception pve)
        {
            LOG.debug("ContentItemClient.updatePage(): temp file creation exception:", pve);
        }

        return filename;
    }

    /**
     * Compares canonical paths, so ".." and links are resolved first. The added separator makes
     * "/tmp/xy/f" fail for base "/tmp/x", which a plain prefix test would accept.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException
    {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath = basePath + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Deletes the last temporary image file if it still exists; any failure is only logged at
     * debug level.
     */
    public void cleanup()
    {
        if (temporaryFile != null)
        {
            try
            {
                File file = new File(temporaryFile);
                if (file.exists())
                    file.delete();
            }
            catch (Exception pve)
            {
                LOG.debug("ContentItemClient.close(): temp file cleanup exception:", pve);
            }
        }
    }

    /**
     * Previews the item with unsaved snapshot changes applied, then refreshes the item so those
     * changes are dropped from it again, whether or not the preview succeeded.
     */
    public String preview() throws ContentException
    {
        URL url = null;

        try
        {
            // if there are edits, we want to preview them, so apply them to the item...
            if (amEditing())
                this.updateItem((ContentItem) this.data);

            url = getPublisher().preview((Publishable) this.data, publishLogger);

        }
        finally
        {
            // back to last save, in case we did 'temp-updateItem' above.
            this.data.refresh();
        }

        return url.toString();
    }

    /**
     * Like preview, but returns the generated HTML from dynamicPublish instead of a URL.
     */
    public String previewHtml() throws ContentException
    {
        String previewHtml = null;
        try
        {
            // if there are edits, we want to preview them, so apply them to the item...
            if (amEditing())
                updateItem((ContentItem) data);
            previewHtml = getPublisher().dynamicPublish((Publishable) data, publishLogger);
        }
        finally
        {
            // back to last save, in case we did 'temp-updateItem' above.
            data.refresh();
        }
        return previewHtml;
    }

    public void publish() throws ContentSecurityException, ContentException
    {
        getPublisher().publish((Publishable) data, publishLogger);
    }

    /**
     * Publishes every content item in the item's folder, one publisher call each; the first
     * failure stops the loop and leaves later items unpublished.
     */
    public void publishContainer() throws ContentSecurityException, ContentException
    {
        Folder container = ((Folderable) data).getContainer();
        FolderElementSelector selector = new FolderElementSelectorByClass(
                contentItemClass
                    == null
                    ? (contentItemClass = classForName("com.lansadex.content.data.ContentItem"))
                    : contentItemClass);
        Iterator itr = container.getContentsSelected(selector);
        while (itr.hasNext())
        {
            ContentItem pubItem = (ContentItem) itr.next();
            getPublisher().publish(pubItem, publishLogger);
        }
    }

    /**
     * Only single-reference values are published; collection values are lists, not
     * ItemRefProperty, so their items are skipped.
     */
    public void publishItemRefs() throws ContentSecurityException, ContentException
    {
        // Publish only the property values that are item references
        Iterator propIter = edits.propertyList.iterator();
        while (propIter.hasNext())
        {
            ContentItemEdits.Property prop = (ContentItemEdits.Property) propIter.next();
            if (prop.value instanceof ContentItemEdits.ItemRefProperty)
            {
                ContentItem pubItem = ((ContentItemEdits.ItemRefProperty) prop.value).item;
                getPublisher().publish(pubItem, publishLogger);
            }
        }
    }

    /**
     * Publishes each direct subfolder of the item's folder with the given header and footer.
     */
    public void publishContainerSubfolders(PublisherHeaderFooter headerFooter)
        throws ContentSecurityException, ContentException
    {
        Folder container = ((Folderable) data).getContainer();
        FolderElementSelector selector = new FolderElementSelectorByClass(
                folderClass == null ? (folderClass = classForName("com.lansadex.content.data.Folder")) : folderClass);
        Iterator itr = container.getContentsSelected(selector);
        while (itr.hasNext())
        {
            Folder subFolder = (Folder) itr.next();
            getPublisher().publish(subFolder, publishLogger, headerFooter);
        }
    }

    /**
     * Returns true for system image types, whose items need a new preview after their image
     * changes.
     */
    public boolean repreviewImageItem()
    {
        return dataType.isSystemImageType();
    }

    public String getPreviewUrl()
    {
        return getPreviewUrl((Publishable) this.data);
    }

    public String getPreviewUrl(Publishable item)
    {
        // A null preview URL gives a null string rather than an error.
        URL previewUrl = getPublisher().getPreviewUrl(item);

        return (previewUrl == null) ? null : previewUrl.toString();
    }

    /**
     * The item is refreshed after expiring so its in-memory state shows what the publisher stored;
     * unexpire does the same.
     */
    public void expire() throws ContentSecurityException, ContentException
    {
        getPublisher().expire((Publishable) this.data, publishLogger);
        this.data.refresh();
    }

    public void unexpire() throws ContentSecurityException, ContentException
    {
        getPublisher().unexpire((Publishable) this.data, publishLogger);
        this.data.refresh();
    }

    public String getWorkflowError()
    {
        return workflowErrorMessage;
    }

    /**
       * Approve the current activity in workflow.
       */
    public void approve() throws DataException
    {

        // When workflow is disabled, approve does nothing and raises no error.
        if (WorkflowServer.isWorkflowEnabled())
        {
            this.confirmEditing();

            if (workflow == null)
            {
                throw new DataException("WorkflowItemNotRunning", null);
            }
            // The workflow record must be in edit before approve, so it is put into edit here
            // unless this session already holds it.
            if (!this.workflow.amEditing())
            {
                this.workflow.edit();
            }
            this.workflow.approve(null);

            // A completed workflow has already removed its row (RdbiWorkflowItemRemote), so its
            // edit lock is dropped without rereading the row, and the item counts as not in
            // workflow from here on.
            if (workflow.isComplete())
            {
                this.workflow.unlock();
                // and the important part:  set workflow to null
                this.workflow = null;
            }
            else
            {
                // An unfinished workflow keeps its record: the new stage is saved and the edit
                // released.
                this.workflow.save();
                this.workflow.cancel();
            }

            // The flags are recomputed; with workflow now null, this repeats the template lookup
            // for the folder.
            initializeWorkflowInfo();
        }
    }

    /**
     * Creates and saves a workflow for the item from its folder's template. Optionally it approves
     * the first stage at once when the caller asks for it and the folder allows it.
     */
    public void startWorkflow(
        boolean autoStart,
        String comments,
        String notificationUrl,
        String notificationPreviewUrl)
        throws DataException
    {
        if (WorkflowServer.isWorkflowEnabled())
        {
            // An item that already has a workflow record, even a completed one still held here,
            // cannot start another.
            if (workflow != null)
            {
                throw new DataException("WorkflowItemUpdateFailed", null);
            }
            this.confirmEditing();

            WorkflowToolbox wfTools = site.getWorkflowToolbox();
            Folder folder = ((ContentItem) data).getContainer();
            // A missing template throws DataNotFoundException before anything is created.
            WorkflowItemTemplate template = wfTools.findWorkflowItemTemplate(folder, true);
            if (template == null)
            {
                throw new DataNotFoundException("WorkflowTemplateNotFound", null);
            }
            this.workflow =
                wfTools.createWorkflowItem(
                    (ContentItem) data,
                    template.getExternalId().toString(),
                    null,
                    null,
                    -1,
                    comments,
                    notificationUrl,
                    notificationPreviewUrl,
                    null);
            // Saved before initializeWorkflowInfo, so the new workflow counts as live when the
            // flags are recomputed.
            this.workflow.save();
            initializeWorkflowInfo();

            // if autoStart is requested and also turned on
            //  for the folder, auto-approve the item.
            Boolean autoStartWorkflow = (Boolean) container.getKeyedAttribute("isAutoStartWorkflow");
            // Auto-start needs both the caller's flag and a true isAutoStartWorkflow attribute on
            // container; a missing attribute counts as off.
            if (autoStart && autoStartWorkflow != null && autoStartWorkflow.booleanValue() == true)
            {
                approve();
            }
        }
    }

    /**
     * Works on the stored snapshot entry directly, not a copy, so the change is visible to the
     * next getEdits.
     */
    public void insertCollectionItem(int propertyIndex, int itemIndex, String uniqueId)
        throws DataException
    {
        insertCollectionItem(
            this.site,
            (ContentItemEdits.Property) edits.propertyList.get(propertyIndex),
            itemIndex,
            uniqueId);
    }

    /**
     * Inserts the referenced item at itemIndex, creating the list when the property is empty. An
     * item already present raises DataDuplicateEnumerationEntryIdException.
     */
    static public void insertCollectionItem(
        Site site,
        ContentItemEdits.Property property,
        int itemIndex,
        String uniqueId)
        throws DataException
    {
        ArrayList collection = (ArrayList) property.value;
        ContentItem item = (ContentItem) Editor.getUniqueObject(site, uniqueId);

        if (collection == null)
        {
            // if we need it, create it...
            collection = new ArrayList();
            property.value = collection;
        }
        else
        {
            // reject the item if it is already in the collection
            Iterator iterCollection = collection.iterator();
            while (iterCollection.hasNext())
            {
                ContentItem itemCurrent = ((ContentItemEdits.ItemRefProperty) (iterCollection.next())).item;
                if (itemCurrent.getUUID() == item.getUUID())
                {
                    throw new DataDuplicateEnumerationEntryIdException(item.getId());
                }

            }
        }
        // ArrayList.add needs 0 <= itemIndex <= size, so an empty or new list accepts only index
        // 0.
        collection.add(itemIndex, new ContentItemEdits.ItemRefProperty(item));
    }

    static public void toggleCollectionItem(ContentItemEdits.Property property, int itemIndex)
    {
        ArrayList collection = (ArrayList) property.value;
        ContentItemEdits.ItemRefProperty colItem =
            (ContentItemEdits.ItemRefProperty) collection.get(itemIndex);
        // expanded only affects how the entry is displayed and is not written to the item.
        colItem.expanded = !colItem.expanded;
    }

    static public void removeCollectionItem(ContentItemEdits.Property property, int itemIndex)
    {
        ArrayList collection = (ArrayList) property.value;
        collection.remove(itemIndex);
        // Removing the last entry sets the value to null, so an emptied collection is stored as no
        // value rather than an empty list.
        if (collection.size() == 0)
        {
            property.value = null;
        }
    }

    static public void moveCollectionItemTop(ContentItemEdits.Property property, int itemIndex)
    {
        ArrayList collection = (ArrayList) property.value;
        if (itemIndex > 0)
        {
            // Example: [A,B,C,D] with index 2 becomes [C,A,B,D]; index 0 is left alone.
            collection.add(0, collection.remove(itemIndex));
        }
    }

    static public void moveCollectionItemUp(ContentItemEdits.Property property, int itemIndex)
    {
        ArrayList collection = (ArrayList) property.value;
        if (itemIndex > 0)
        {
            // Example: [A,B,C,D] with index 2 removes C, then inserts it at 1, giving [A,C,B,D].
            collection.add(itemIndex - 1, collection.remove(itemIndex));
        }
    }

    static public void moveCollectionItemDown(ContentItemEdits.Property property, int itemIndex)
    {
        ArrayList collection = (ArrayList) property.value;
        if ((itemIndex + 1) < collection.size())
        {
            // Example: [A,B,C,D] with index 1 removes B, then inserts it at 2, giving [A,C,B,D];
            // the last index is left alone.
            collection.add(itemIndex + 1, collection.remove(itemIndex));
        }
    }

    static public void moveCollectionItemBottom(ContentItemEdits.Property property, int itemIndex)
    {
        ArrayList collection = (ArrayList) property.value;
        if ((itemIndex + 1) < collection.size())
        {
            // Example: [A,B,C,D] with index 1 gives [A,C,D,B].
            collection.add(collection.remove(itemIndex));
        }
    }

    static public void removeCollection(ContentItemEdits.Property property)
    {
        property.value = null;
    }

    static public void expandCollection(ContentItemEdits.Property property)
    {
        ArrayList collection = (ArrayList) property.value;
        // An empty property is skipped, so expanding or collapsing never creates a list.
        if (collection != null)
        {
            Iterator items = collection.iterator();
            while (items.hasNext())
            {
                (((ContentItemEdits.ItemRefProperty) items.next())).expanded = true;
            }
        }
    }

    static public void collapseCollection(ContentItemEdits.Property property)
    {
        ArrayList collection = (ArrayList) property.value;
        if (collection != null)
        {
            Iterator items = collection.iterator();
            while (items.hasNext())
            {
                (((ContentItemEdits.ItemRefProperty) items.next())).expanded = false;
            }
        }
    }

    public void setItemRef(int propertyIndex, String uniqueId) throws DataException
    {
        setItemRef(
            this.site,
            (ContentItemEdits.Property) edits.propertyList.get(propertyIndex),
            uniqueId);
    }

    /**
     * Replaces any earlier reference with a new entry, so expanded starts at its default.
     */
    static public void setItemRef(Site site, ContentItemEdits.Property property, String uniqueId)
        throws DataException
    {
        ContentItem item = (ContentItem) Editor.getUniqueObject(site, uniqueId);
        ContentItemEdits.ItemRefProperty itemRef = new ContentItemEdits.ItemRefProperty(item);
        property.value = itemRef;
    }

    static public void clearItemRef(ContentItemEdits.Property property)
    {
        property.value = null;
    }

    static public void toggleItemRef(ContentItemEdits.Property property)
    {
        ContentItemEdits.ItemRefProperty itemRef =
            (ContentItemEdits.ItemRefProperty) property.value;
        // Toggling an empty reference does nothing.
        if (itemRef != null)
        {
            itemRef.expanded = !itemRef.expanded;
        }
    }

    /**
     * Changes the snapshot's owner directly; updateItem writes it only if the user has
     * CHANGE_OWNER permission.
     */
    public void setOwner(AccountUser owner)
    {
        edits.owner = owner;
    }

    /**
     * Cancels the workflow record first and ignores its errors, so the item itself is always
     * cancelled by the base class.
     */
    public synchronized void cancel()
    {
        //cancel our workflow item, checking to make sure the data was set up first.
        try
        {
            if (workflow != null)
                workflow.cancel();
        }
        catch (DataException ice)
        {
        }
        super.cancel();
    }

    public synchronized void close()
    {
        super.close();
    }

    /**
     * Lets the caller know whether this editor holds the checkout, for example to release it when
     * the session ends.
     */
    public boolean didCheckout()
    {
        return didCheckout;
    }

    public String getAlertMessage()
    {
        return alertMsg;
    }

    /** reset the alert message
     */
    public void clearAlertMessage()
    {
        alertMsg = "";
    }

    // Subclasses

    static public class Property
    {
        /**
         * Holds a DataType for EnumProperty and a type key string for every other descriptor; code
         * checks instanceof String to tell them apart.
         */
        public Object type = null;
        public String name = null;
        public String description = null;
        /**
         * Null means no length limit; it is null for system types and for properties whose maximum
         * is 0.
         */
        public Integer maxLength = null;
        /**
         * The default is always overwritten by initializePropertyTypes from the type property.
         */
        public boolean isRichText = true;
        public boolean isRequiredToPublish = false;
        public boolean isRequiredToCheckIn = false;
    }

    static public class EnumProperty extends Property
    {
        /**
         * Set from allowMultiSelect for each selection list property.
         */
        public boolean multi = false;
    }

    static public class JSControlProperty extends Property
    {
        /**
         * The rich text control built for this property, with its image and link menus attached.
         */
        public JSBaseComponent control = null;
        public String containerId = null;
        public boolean initialized = false;
    }

    /**
     * Turns a missing class into NoClassDefFoundError, so the cached lookups can run inside
     * expressions without a checked exception.
     */
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    // cached class lookups
    static Class folderClass;
    /**
     * Filled on first use by the expressions that call classForName; until then they are null.
     */
    static Class contentItemClass;
    static Class templateClass;
    static Class publisherClass;
    static Class portalEditorClass;
}
