package com.lansadex.content.publish;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Family;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.ScheduleItem;
import com.lansadex.content.data.ScheduleToolbox;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.Siteable;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.error.DataDeletedException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.util.DataEditor;
import com.lansadex.content.management.MBeanServerStartup;
import com.lansadex.content.publish.base.PropertyReference;
import com.lansadex.content.publish.base.PublishingContext;
import com.lansadex.content.publish.base.TargetedContent;
import com.lansadex.content.publish.base.TargetedFolder;
import com.lansadex.content.publish.base.TargetedItem;
import com.lansadex.content.publish.base.TargetedPublisher;
import com.lansadex.content.publish.hps.impl.DynamicPublishingContext;
import com.lansadex.content.publish.mbeans.schedule.PublishSchedulerImplMBean;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.content.security.error.ContentSecurityPermissionDeniedException;

import java.io.PrintStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Publishes, previews, expires and unexpires items and folders, including the related
 * items of their templates and the properties referenced by the targeted publishers.
 */
public class LegacyPublisher implements Publisher {

    private static final Log LOG = LogFactory.getLog(com.lansadex.content.publish.LegacyPublisher.class);

    /**
     * The current context for the operation in progress; set at the start of each public operation
     * and cleared to null in its finally block, so this object is not reentrant and the public
     * operations are synchronized.
     */
    private PublishingContext publishingContext = null;
    /**
     * Context used for template related items; for expire and unexpire it is a separate "publish"
     * context, so related items are published rather than expired or unexpired.
     */
    private PublishingContext relatedItemPublishingContext = null;
    /**
     * Only true during autoPublish or autoExpire; reset to false afterwards so manual calls never
     * skip scheduled items.
     */
    private boolean skipScheduledItems = false;
    private static String CLASS_NAME = "Publisher";

    /**
     * Publish and item and its children. If the item is a Page or a Folder, those items
     * children are recursively published.
     *
     * @param item The item to publish
     * @param log The stream to record publishing info in
     * @exception ContentException
     */
    public synchronized void publish(Publishable item, PrintStream log) throws ContentException {

        process(item, log, "publish", null);
    }

    /**
     * Publish and item and its children. If the item is a Page or a Folder, those items
     * children are recursively published.
     *
     * @param item The item to publish
     * @param log The stream to record publishing info in
     * @param headerFooter object used for evaluating header/footer on overview page
     * @exception ContentException
     */
    public synchronized void publish(Publishable item, PrintStream log, PublisherHeaderFooter headerFooter) throws ContentException {

        process(item, log, "publish", headerFooter);
    }

    /**
     * Auto Publish (publish via schedule) and item and its children.
     * If the item is a Page or a Folder, those items children are recursively published.
     *
     * @param item The item to publish
     * @param log The stream to record publishing info in
     * @param skipScheduled boolean to determine if schedule items should be skipped.
     * @exception ContentException
     */
    public synchronized void autoPublish(Publishable item, PrintStream log, boolean skipScheduled) throws ContentException {

        // The flag is restored whether publish returns normally or throws.
        skipScheduledItems = skipScheduled;
        try {
            publish(item, log);
        } finally {
            skipScheduledItems = false;
        }
    }

    /**
     * Publish an item, capturing the result instead of writing it to a destination.
     * Folders are not supported.
     *
     * @param item The item to dynamically publish.
     * @param log The stream to record publishing info in
     * @return String The content of item in its dynamically published representation.
     * @exception ContentException
     */
    public synchronized String dynamicPublish(Publishable item, PrintStream log) throws ContentException {
        if (item == null)
            throw new NullPointerException();

        if (item instanceof Folder)
            throw new IllegalArgumentException("Dynamic folder publishing not supported");

        String destinationType = "publish";

        try {
            // Replaces the shared context, so callers must hold the lock; the output is read
            // before finally closes and clears it.
            publishingContext = new DynamicPublishingContext(this, item, log, destinationType, null);
            processItem(item);
            return ((DynamicPublishingContext) publishingContext).getOutput();
        } catch (ContentException e) {
            PublishingContext.logException(item, e, log, destinationType);
            throw e;
        } catch (RuntimeException e) {
            PublishingContext.logException(item, e, log, destinationType);
            throw e;
        } finally {
            try {
                // Close failures are swallowed so they cannot hide the original exception or the
                // returned output.
                publishingContext.close();
            } catch (Exception ignored) {
            }
            publishingContext = null;
        }
    }

    /**
     * Publish and item and its children to the preview stage. If the item is a Page or a Folder, those items
     * children are recursively published.
     *
     * @param item The item to preview
     * @param log The stream to record publishing info in
     * @return The URL for the previewed item. Will be null if nothing was published (for example, empty folder)
     * @exception ContentException
     */
    public synchronized URL preview(Publishable item, PrintStream log) throws ContentException {
        return process(item, log, "preview", null);
    }

    /**
     * Not synchronized itself, but it delegates to the synchronized preview, so the shared context
     * is still guarded.
     */
    public URL preview(Publishable item, PrintStream log, Family family) throws ContentException {
        return preview(item, log);
    }

    /**
     * Publish and item and its children to the preview stage. If the item is a Page or a Folder, those items
     * children are recursively published.
     *
     * @param item The item to preview
     * @param log The stream to record publishing info in
     * @param headerFooter object used for evaluating header/footer on overview page
     * @return The URL for the previewed item. Will be null if nothing was published (for example, empty folder)
     * @exception ContentException
     */
    public synchronized URL preview(Publishable item, PrintStream log, PublisherHeaderFooter headerFooter) throws ContentException {

        return process(item, log, "preview", headerFooter);
    }

    /**
     * Preview url for item and its children. If the item is a Page or a Folder, those items
     * children are recursively previewed.
     *
     * @param item The item to preview
     * @param log The stream to record publishing info in
     * @param headerFooter object used for evaluating header/footer on overview page
     * @param family ignored
     * @return The URL for the previewed item. Will be null if nothing was previewed (for example, empty folder) or created
     * @exception ContentException
     */
    public URL preview(Publishable item, PrintStream log, PublisherHeaderFooter headerFooter, Family family) throws ContentException {

        return preview(item, log, headerFooter);
    }

    /**
     * Expire an item and all subItems
     *
     * @param item The item to expire
     * @param log The stream to record expiration info in
     * @exception ContentException
     */
    public synchronized void expire(Publishable item, PrintStream log) throws ContentException {

        process(item, log, "expire", null);
    }

    /**
     * Auto Expire (expire via schedule) and item and its children.
     * If the item is a Page or a Folder, those items children are recursively published.
     *
     * @param item The item to expire
     * @param log The stream to record expiration info in
     * @param skipScheduled boolean to determine if schedule items should be skipped.
     * @exception ContentException
     */
    public synchronized void autoExpire(Publishable item, PrintStream log, boolean skipScheduled) throws ContentException {

        skipScheduledItems = skipScheduled;
        try {
            expire(item, log);
        } finally {
            skipScheduledItems = false;
        }
    }

    /**
     * Re-publish a previously expired item
     *
     * @param item The item to unexpire
     * @param log The stream to record publishing info in
     * @exception ContentException
     */
    public synchronized void unexpire(Publishable item, PrintStream log) throws ContentException {

        process(item, log, "unexpire", null);
    }

    /**
     * Checks permissions, then publishes, previews, expires or unexpires the item
     * (recursively for folders) and finally processes the referenced properties.
     *
     * @param item The Publishable to be processed.
     * @param log The PrintStream that relates to the log file for publishing.
     * @param destinationType The destination type.
     * @param headerFooter object used for evaluating header/footer on overview page
     * @return URL The location of the item, or null if nothing previewable was processed or the item was expired.
     * @exception ContentException
     */
    private URL process(Publishable item, PrintStream log, String destinationType, PublisherHeaderFooter headerFooter) throws ContentException {

        if (item == null)
            throw new NullPointerException();

        boolean isPreviewable = false;
        // Runs before any context is created, so a permission or expiration failure throws without
        // logging and without touching destinations.
        checkPermissionAndExpiration(item, destinationType);
        try {
            publishingContext = new PublishingContext(this, item, log, destinationType, headerFooter, false);
            // Destination types are compared by reference, so callers must pass these exact
            // literals; an equal but distinct string falls through to the publish branch.
            if (destinationType == "expire" || destinationType == "unexpire") {
                relatedItemPublishingContext = new PublishingContext(this, item, log, "publish", headerFooter, false);
            } else {
                relatedItemPublishingContext = publishingContext;
            }

            if (item instanceof Folder) {
                // A folder counts as previewable only if some nested item was processed; an empty
                // folder yields a null URL.
                isPreviewable = processFolder((Folder) item, false);
            } else {
                // If it's not a folder, it's a single object.
                processItem(item);
                isPreviewable = true;
            }

            // Properties are processed after all items so that every targeted publisher has
            // registered its referenced properties.
            processProperties();

            if (destinationType == "expire") {
                //force an immediate refresh of schedule publishing.
                MBeanServerStartup.getScheduler().refresh();
            }

            // Expire always returns null, even for a single item, because an expired item has no
            // live location.
            return ((isPreviewable && !destinationType.equals("expire")) ? publishingContext.getTargetedItem(item).getLocationUrl() : null);
        } catch (DestinationIOException ex) {
            // Destination IO failures are logged through the open context instead of the static
            // logger.
            publishingContext.logException(item, ex, destinationType);
            throw ex;
        } catch (ContentException ce) {
            PublishingContext.logException(item, ce, log, destinationType);
            throw ce;
        } catch (RuntimeException re) {
            PublishingContext.logException(item, re, log, destinationType);
            throw re;
        } finally {
            try {
                publishingContext.close();
            } catch (Exception ignored) {
            }
            if (relatedItemPublishingContext != null && relatedItemPublishingContext != publishingContext) {
                try { relatedItemPublishingContext.close(); } catch (Exception ignored) { }
            }
            relatedItemPublishingContext = null;
            publishingContext = null;
        }
    }

    private void checkPermissionAndExpiration(Publishable item, String destinationType) throws ContentException {

        // Assumes every Publishable is also Siteable and Folderable; other implementations fail
        // with ClassCastException here.
        Site site = ((Siteable) item).getSite();
        AccountUser user = site.getCurrentUser();
        if (destinationType == "preview") {

            // A null current user skips the permission checks; the content item expiration and
            // workflow checks still run.
            if (user != null)
                user.checkPermission((Folderable) item, Permission.PREVIEW);

        } else if (destinationType == "expire" || destinationType == "unexpire") {

            // check general expiration permission
            if (user != null)
                user.checkPermission((Folderable) item, Permission.EXPIRE);

            // if it's a folder, check if we can expire folders
            if (user != null && item instanceof Folder)
                user.checkPermission((Folderable) item, Permission.EXPIRE_FOLDERS);

            // if it's a content item, check its expiration
            if (item instanceof ContentItem) {
                // Expiration checks differ for unexpire, which must verify the item is currently
                // expired.
                boolean isUnexpiration = destinationType == "unexpire";
                ((ContentItem) item).checkExpiration(isUnexpiration);
            }

        } else {

            // check normal publishing permission
            if (user != null)
                user.checkPermission((Folderable) item, Permission.PUBLISH);

            // check folder publishing permission
            if (user != null && item instanceof Folder) {
                // Because of this else-if, a folder with a null user falls into the content item
                // branch only if it is also a ContentItem.
                user.checkPermission((Folderable) item, Permission.PUBLISH_FOLDERS);
            } else if (item instanceof ContentItem) {
                // check if content item is allowed to be published (via workflow settings)
                site.getWorkflowToolbox().checkWorkflowPublishPermission((ContentItem) item);
                ((ContentItem) item).checkRequiredProperties(true);
                ((ContentItem) item).checkExpiration(false);
            }

        }
    }


    public URL getPreviewUrl(Publishable item) {
        return getLocationUrl(item, "preview");
    }

    public URL getImagePreviewUrl(Folder folder) {
        return getLocationUrl(folder, "preview", false, true);
    }

    public URL getPublishingUrl(Publishable item) {
        return getLocationUrl(item, "publish");
    }

    public URL getImagePublishingUrl(Folder folder) {
        return getLocationUrl(folder, "publish", false, true);
    }


    public URL getPreviewTransferUrl(Publishable item) {
        return getLocationUrl(item, "preview", true, false);
    }

    public URL getImagePreviewTransferUrl(Folder folder) {
        return getLocationUrl(folder, "preview", true, true);
    }

    public URL getPublishingTransferUrl(Publishable item) {
        return getLocationUrl(item, "publish", true, false);
    }

    public URL getImagePublishingTransferUrl(Folder folder) {
        return getLocationUrl(folder, "publish", true, true);
    }


    private synchronized URL getLocationUrl(Publishable item, String type, boolean transferUrl, boolean useAlternateTarget) {

        if (item == null)
            return null;

        URL url = null;

        try {
            publishingContext = new PublishingContext(this, item, ContentSystem.debug, type, null, useAlternateTarget);
            if (transferUrl)
                url = publishingContext.getTargetedItem(item).getTransferUrl();
            else
                url = publishingContext.getTargetedItem(item).getLocationUrl();
        } catch (Exception e) {
            // Lookup failures return null rather than throwing, so a missing target just means no
            // URL.
            LOG.debug("Could not look up Location URL", e);
        } finally {
            try { publishingContext.close(); } catch (Exception ignored) { }
            publishingContext = null;
        }

        return url;
    }

    private URL getLocationUrl(Publishable item, String type) {
        return getLocationUrl(item, type, false, false);
    }

    public synchronized URL getPublishingUrl(PropertyReference propertyReference, Publishable item) {

        if (propertyReference == null || item == null)
            return null;

        URL url = null;

        try {
            publishingContext = new PublishingContext(this, item, ContentSystem.debug, "publish", null, false);
            url = publishingContext.getTargetedItem(propertyReference).getLocationUrl();
        } catch (Exception x) {
        } finally {
            try { publishingContext.close(); } catch (Exception ignored) { }
            publishingContext = null;
        }

        return url;
    }

    /**
     * Returns the preview URL of the item; the family is ignored.
     */
    public URL getPreviewUrl(Publishable item, Family family) {
        return getPreviewUrl(item);
    }

    /**
     * Recursively publish all items inside a folder or subfolder
     *
     * @param item The folder to publish items from
     * @param previewable Is this folder still determined to be previable. Once any nested page is found,
     * this is set to true for now and all time.
     * @return boolean Is this folder previewable. It is if any page under it is published.
     * @exception ContentException
     */
    private boolean processFolder(final Folder item, boolean previewable) throws ContentException {

        // Schedule state is read once per folder and used to decide which children to skip.
        final boolean hasSchedule = hasSchedule(item, publishingContext.getType());
        Iterator itemList = item.getContents();
        if (publishingContext.verboseLogging()) {
            String name = item.getName("UnknownItem");
            String operation = (publishingContext.getType().equals("expire") ? "Expiring" : "Publishing");
            publishingContext.getLog().println(operation + " contents of \"" + name + "\"");
        }

        TargetedFolder targetedFolder = null;
        // When expiring, a folder never published is left untouched; targetedFolder stays null and
        // no published marker is written.
        if (publishingContext.getType() != "expire" || item.getPublishedDate() != null) {
            //don't make updates to a folder which has never been published.
            targetedFolder = publishingContext.getTargetedItem(item);
            targetedFolder.publishing();
        }

        boolean aborted = false;
        try {
            while (itemList.hasNext()) {

                final Object maybePublishable = itemList.next();

                // Non-publishable contents are ignored silently.
                if (maybePublishable instanceof Publishable == false)
                    continue;

                {
                    // When skipping scheduled items inside a scheduled folder, leave items with their own schedule alone.
                    if (skipScheduledItems && hasSchedule && hasSchedule((Publishable) maybePublishable, publishingContext.getType()))
                        continue;
                }

                try {
                    if (maybePublishable instanceof Folder) {
                        // The previewable flag is threaded through recursion so one page anywhere
                        // below makes the whole tree previewable.
                        previewable = processFolder((Folder) maybePublishable, previewable);
                    } else if (((Publishable) maybePublishable).isPublishable()) {
                        processItem((Publishable) maybePublishable);
                        previewable = true;
                    }
                } catch (DataDeletedException e) {
                	//Item Deleted.
                } catch (PublishingAbortedException cae) {
                	// Marks the folder as aborted before rethrowing so finally reports the abort
                	// to the targeted folder.
                	aborted = true;
                    throw cae;
                } catch (MissingTemplateException mte) {
                	//Don't print this exception. There is a custom message printed in PublishingContext.getTemplateInstance()
                } catch (Exception e) {
                    // Any other child failure is logged and the loop continues with the remaining
                    // siblings.
                    this.publishingContext.logException((Publishable) maybePublishable, e, this.publishingContext.getType());
                }
            }

            if (publishingContext.getType() == "publish") {
                // Reached only for publish, where targetedFolder was always created above, so it
                // is non-null here.
                item.published(targetedFolder.getLocationUrl(), targetedFolder.getTransferUrl());
            } else if (publishingContext.getType() == "expire") {
                disableScheduleItems(item);
            }
            return previewable;
        } finally {
            if (targetedFolder != null) {
                // Runs on both success and failure so the targeted folder is always closed out.
                targetedFolder.published(aborted);
            }
        }
    }


    private void processItem(Publishable item) throws ContentException {
        // A fresh visited set per top-level item; related items share it, so cycles among related
        // items terminate.
        processItem(item, new HashSet());
    }

    private void processItem(Publishable item, Set processedItems) throws ContentException {

        // just get the string we'll use in logging the item type. Makes
        // the logging look a little better.
        String action = (publishingContext.getType().equals("expire") ? "Expiring" : "Publishing");

        // Get the unique ID of this item, then check the pulished items
        // are there are no duplicates.
        Unique.Id id = item.getUniqueId();
        // Ids are recorded before the permission check, so an item that failed once is not retried
        // within this traversal.
        if (processedItems.contains(id))
            return;
        processedItems.add(id);

        // Validate the permissions on the item. If we could not check the permissions,
        // do not publish this item.
        try {
            checkPermissionAndExpiration(item, publishingContext.getType());
        } catch (ContentException e) {
            if (publishingContext.verboseLogging())
                publishingContext.getLog().println(CLASS_NAME + " " + action + " \""
                    + item.getName("UnknownItem") + "\" failed: " + e);

            // Permission or expiration failures skip only this item; the caller is not told beyond
            // the verbose log line.
            return;
        }

        // If this is hidden content type, skip it.
        if (item instanceof ContentItem) {
            ContentType type = (ContentType) ((ContentItem) item).getType();
            // Hidden content types are never published, expired or logged.
            if (type.isHidden())
                return;
        }

        // Print the name of the item into the log file.
        if (publishingContext.verboseLogging()) {
            String name = item.getName("UnknownItem");
            publishingContext.getLog().println(action + " \"" + name + "\"");
        }

        if (LOG.isDebugEnabled())
            LOG.debug(CLASS_NAME + ".processItem(): "
                + action + " \""
                + item.getName("UnknownItem") + "\"");

        // The thing we'll be publishing and updating to.
        TargetedItem destination = null;

        // Get the destination type.
        String destinationType = publishingContext.getType();
        if (destinationType == "expire") {
            // Expire the item. Check to see if it was published first.
            if (item.getPublishedDate() != null) {
                destination = publishingContext.getTargetedItem(item);
                destination.expire();
            }
            
            if (item instanceof ContentItem) {
            }

            // Mark the item expired, noting whether it had been published.
            item.expired(item.getPublishedDate() != null);

            // remove the item from the collection of publishable content items
            if (item instanceof ContentItem) {
                ((Siteable) item).getSite().getContentItemToolbox().removeFromContentTypeCollection((ContentItem) item);
            }
            // Expired items keep no active schedules, so the scheduler does not pick them up
            // again.
            disableScheduleItems(item);

        } else {

            destination = publishingContext.getTargetedItem(item);

            if (destinationType == "unexpire") {

                // If the item was expired and published when it was unexpired,
                // then we must publish it now.
                if (item.isExpiredPublished()) {
                    destination.publish();
                    item.unexpired(destination.getLocationUrl(), destination.getTransferUrl());
                } else {
                    // this item was already expired, so it should not have any url data.
                    item.unexpired(null, null);
                }

                // add this item to the collection of publishable content items
                if (item instanceof ContentItem) {
                    ((Siteable) item).getSite().getContentItemToolbox().addToContentTypeCollection((ContentItem) item);
                }
            } else if (destinationType == "publish") {
                destination.publish();
                // Record the published location and transfer URLs on the item.
                item.published(destination.getLocationUrl(), destination.getTransferUrl());
            } else if (destinationType == "preview") {
                // Call publish on the destination object.
                destination.publish();
            }
        }

        // Always false, so preview operations are never written to the publishing log.
        boolean LOG_PREVIEWS = false;
        if (destinationType != "preview"
                || LOG_PREVIEWS) {
            String operation = PublishingContext.getActionType(destinationType) + ": ";
            if (item instanceof Folderable) {
                publishingContext.getLog().println(operation + ((Folderable) item).getPathName("/"));
            } else {
                publishingContext.getLog().println(operation + item.getName());
            }
        }

        // Publish all related items. A dynamic publish sets no related item context, so it
        // returns the item's own page and leaves its related items alone.
        if (destination != null && destination instanceof TargetedContent && relatedItemPublishingContext != null)
            publishRelatedItems((TargetedContent) destination, processedItems);
    }

    private void publishRelatedItems(TargetedContent destination, Set publishedItems) throws ContentException {
        // Set the Publishing Context to the context for this item.
        PublishingContext mainPublishingContext = publishingContext;
        // Swaps in the related item context; finally restores the main one even when a permission
        // error propagates.
        publishingContext = relatedItemPublishingContext;
        try {
            // Get the template for the item.
            Template templateData = destination.getTemplate();

            // Get the related items for the template.
            Set relatedItems = templateData.getRelatedItems();
            Iterator i = relatedItems.iterator();

            // If there are related items, print out the list.
            if (relatedItems.size() > 0)
                publishingContext.getLog().println("Publishing Related Items for: " + destination.getItemName());

            // Loop through all the related items for the target object.
            while (i.hasNext()) {
                // Get the related item.
                Object object = null;
                Publishable pubObject = null;
                try {
                    object = i.next();

                    // If the item extends publishable, grab it.  If it is a string, then
                    // use it to look up the object.  Otherwise, alert the user that the type
                    // is not supported.
                    if (object instanceof Publishable) {
                        pubObject = (Publishable) object;
                    } else if (object instanceof String) {
                        // Relative related paths are resolved from the container folder of the
                        // item being published.
                        Folder folder = ((Folderable) destination.getItem()).getContainer();
                        try {
                            pubObject = (ContentItem) folder.getObjectByPath((String) object, ContentItem.class);
                        } catch (Exception e) {
                            publishingContext.getLog().println("Failed to publish related path: " + e);
                            continue;
                        }
                    } else {
                        publishingContext.getLog().println("Unrecognized related object: " + object);
                        continue;
                    }

                    // make sure it is not a folder, or something we can't publish.
                    if (!pubObject.isPublishable()) {
                        publishingContext.getLog().println("Skipping un-publishable item: " + pubObject.getName());
                        continue;
                    }

                    processItem(pubObject, publishedItems);
                } catch (ContentException e) {
                    // A failure before pubObject is set, such as in next(), is dropped without
                    // logging.
                    if (pubObject != null) {
                        this.publishingContext.logException(pubObject, e, this.publishingContext.getType());
                    }
                } catch (ContentSecurityPermissionDeniedException cspde) {
                    if (pubObject != null) {
                        ContentSecurityException cse = new ContentSecurityException("User does not have permission to publish related item : " + destination.getItemName(), "PublishingRelatedItemPermissionDenied", new String[]{pubObject.getName()});
                        // Set the cause so we can track it down later.
                        cse.setCause(cspde);
                        // Permission denial on a related item aborts the whole operation, unlike
                        // other related item failures.
                        throw cse;
                    }
                }
            }
        } finally {
            // Reset the main context.
            publishingContext = mainPublishingContext;
        }
    }

    private void processProperties() throws ContentException {
        // A set, so a property referenced by several publishers is processed once.
        HashSet propertyRefs = new HashSet();
        Iterator publishers = publishingContext.getTargetedPublishers().iterator();
        while (publishers.hasNext())
            propertyRefs.addAll(((TargetedPublisher) publishers.next()).getReferencedProperties());
        Iterator refs = propertyRefs.iterator();
        while (refs.hasNext()) {
            PropertyReference ref = (PropertyReference) refs.next();
            try {
                if (publishingContext.getType() == "expire") {
                    publishingContext.getTargetedItem(ref).expire();
                } else {
                    publishingContext.getTargetedItem(ref).publish();
                }
            } catch (DestinationIOException e) {
                // Destination IO errors abort the run; other property failures are only logged.
                throw e;
            } catch (Exception e) {
                // log the failure and go on with the remaining properties
                this.publishingContext.logException(ref, e, this.publishingContext.getType());
            }
        }
    }


    private boolean hasSchedule(Folder folder, String destinationType) throws DataException {
        return hasScheduleHelper(folder.getUniqueId(), destinationType);
    }

    private boolean hasSchedule(Publishable item, String destinationType) throws DataException {
        return hasScheduleHelper(item.getUniqueId(), destinationType);
    }

    public static boolean hasScheduleHelper(Unique.Id idToCheck, String destinationType) throws DataException {
        boolean hasSchedule = false;

        int opType = opTypeFromDestinationType(destinationType);
        // Preview and unexpire have no scheduler operation, so they never count as scheduled.
        if (opType == -1) {
            return false;
        }

        //defer to scheduler; only the first schedule item is checked.
        PublishSchedulerImplMBean scheduler = MBeanServerStartup.getScheduler();
        Set scheduleItems = scheduler.getScheduleItem(idToCheck, opType);
        Iterator iter = scheduleItems.iterator();
        ScheduleItem item = null;
        if (iter.hasNext()) {
            item = (ScheduleItem) iter.next();

            if (item.isEnabled()) {
                // A one-time schedule is pending when it has a begin date and has never run, or
                // its begin date is after the last run.
                boolean hasOneTime = (item.getLastOperationDate() == null) ? (item.getBeginDate() != null) : (item.getBeginDate() != null && item.getBeginDate().after(item.getLastOperationDate()));
                boolean hasRecur = item.getRecurrence().hasPatterns();

                if (item.isValid() && (hasOneTime || hasRecur)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Disables all schedules for the input item. If an item is deleted or expired there is no purpose in leaving the schedule
     * valid and thus it should be disabled, so that the scheduler doesn't process the item, or in this case the folder which contained
     * the item, everytime the scheduler ticks.
     */
    private void disableScheduleItems(Publishable item) throws DataException {
        ScheduleToolbox schToolbox = ((Siteable) item).getSite().getScheduleToolbox();
        Set schItems = schToolbox.getScheduleItemsByItemId(item.getUniqueId());
        Iterator iter = schItems.iterator();
        while (iter.hasNext()) {
            ScheduleItem sItem = (ScheduleItem) iter.next();
            try {
                // Each schedule is edited in its own editor, closed even when save fails, so one
                // failing schedule does not stop the rest.
                DataEditor de = new DataEditor(sItem);
                try {
                    sItem.getRecurrence().removeAll();
                    sItem.enable(false);
                    de.save();
                } finally {
                    de.close();
                }
            } catch (DataException e) {
                publishingContext.getLog().println("Unable to disable schedule item for \"" + item.getName() + "\": " + e);
            }
        }
    }

    // Maps the destination type to the scheduler operation type: 0 publish, 1 expire, -1 none.
    private static int opTypeFromDestinationType(String destType) {
        // Reference comparison, as elsewhere; only the exact literals map to 0 or 1.
        if (destType == "publish") {
            return 0;
        } else if (destType == "expire") {
            return 1;
        } else {
            return -1;
        }
    }

}
