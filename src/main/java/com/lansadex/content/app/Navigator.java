package com.lansadex.content.app;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.ImplementationManager;
import com.lansadex.content.app.directory.Directory;
import com.lansadex.content.app.directory.DirectoryFolder;
import com.lansadex.content.app.directory.DirectoryItem;
import com.lansadex.content.data.Account;
import com.lansadex.content.data.AccountToolbox;
import com.lansadex.content.data.ActiveVersion;
import com.lansadex.content.data.ArchivedVersion;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Editable;
import com.lansadex.content.data.FindContentItemsByAccount;
import com.lansadex.content.data.FindContentItemsByName;
import com.lansadex.content.data.FindContentItemsByTextValue;
import com.lansadex.content.data.FindFoldersByName;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.PortletConfig;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.TemplateSelectorByType;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.UserPermissionFilter;
import com.lansadex.content.data.Version;
import com.lansadex.content.data.Versionable;
import com.lansadex.content.data.error.DataDeletedException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataExpirationStatusException;
import com.lansadex.content.data.error.DataInvalidContainerException;
import com.lansadex.content.data.error.DataLockedException;
import com.lansadex.content.data.error.DataNotLockedException;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.management.MBeanServerStartup;
import com.lansadex.content.publish.Publisher;
import com.lansadex.content.publish.mbeans.schedule.PublishSchedulerImplMBean;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.Role;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.util.Operators;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Provides navigation around the content system, aided by a Directory object. New folders are opened
 * and closed, but the folders are not automatically refreshed when the state of the system could
 * have changed. For that you need to call refresh().
 * 
 *  power users requiring more control over items should use the item types directly.
 */
public class Navigator extends Application
{
    /**
     * Constructor
     * @param session Session object
     * @throws DataException DataException
     */
    public Navigator(Session session) throws DataException
    {
        // The base Application constructor runs first, so session state is set before the
        // directory is built from the session's site.
        super(session);

        directory = new Directory(session.getSite());
        // The root is opened at once so the tree has a visible first level; other folders stay
        // closed until openFolder is called.
        directory.getRootFolder().open();
    }

    /**
     * Looks up the configured Publisher each time it is called; returns null when none is
     * configured, so callers that use it directly fail with a NullPointerException in that case.
     */
    private static com.lansadex.content.publish.Publisher getPublisher()
    {
            com.lansadex.content.publish.Publisher result = null;
            
            try 
            {
                // The Class object is resolved lazily and cached in the static publisherClass
                // field; a missing class surfaces as NoClassDefFoundError from classForName.
                result = (com.lansadex.content.publish.Publisher) ImplementationManager.getImplementationFor((publisherClass == null) ? (publisherClass = Navigator.classForName("com.lansadex.content.publish.Publisher")) : publisherClass);
            }
            catch (ImplementationManager.NotConfiguredException e)
            {
            }
            
            return result;
    }
    
    /**
     * Must be called when done with this view object. Closes the directory, which frees memory.
     */
    public synchronized void close()
    {
        // Base cleanup runs before the directory is released.
        super.close();
        directory.close();
    }
    
    /**
     * Gets the current directory
     * @return current directory
     */
    public Directory getDirectory()
    {
        return directory;
    }

    /**
     * Opens the given folder
     * @param id id of object to be matched
     * @throws DataException DataException
     * @throws DoesNotExistException DoesNotExistException
     */
    public synchronized void openFolder(String id) throws DataException, DoesNotExistException
    {
        getFolder(id).open();
    }

    /**
     * closes the given folder; if it contains the working folder, it becomes the working folder
     * @param id id of object to be matched
     * @throws DataException DataException
     * @throws DoesNotExistException DoesNotExistException
     *
     * this is how we do tree pruning.
     */
    public synchronized void closeFolder(String id) throws DataException, DoesNotExistException
    {
        DirectoryFolder folder = getFolder(id);

        // Walks up from the working folder through its containers; if the folder being closed is
        // an ancestor (or the working folder itself), it becomes the working folder so the working
        // folder is never hidden inside a closed branch.
        for (DirectoryFolder workingFolder = directory.getWorkingFolder(); workingFolder != null; workingFolder = workingFolder.getContainer())
        {
            if (workingFolder.equals(folder))
            {
                folder.setWorking();
                break;
            }
        }

        // Closing happens after the working folder is moved, so the working folder still refers to
        // a folder that is open.
        folder.close();
    }


    /**
     * Makes the given folder the working folder
     * @param id id of object to be matched
     * @throws DataException DataException
     * @throws DoesNotExistException DoesNotExistException
     */
    public synchronized void setWorkingFolder(String id) throws DataException, DoesNotExistException
    {
        getFolder(id).setWorking();
    }

    public synchronized void setParentWorking(String id) throws DataException, DoesNotExistException
    {
        // Makes the container of the given item the working folder; an item with no container (the
        // root) makes this throw a NullPointerException.
        directory.getItem(id).getContainer().setWorking();
    }
    
    /**
     * Unlocks the publish schedule item with the given id
     */
    public synchronized boolean unlockScheduleItem(String itemId)
    {
        // The scheduler comes from the MBean server; this assumes the server was started.
        PublishSchedulerImplMBean mbean = MBeanServerStartup.getScheduler();
        return mbean.unlockScheduleItem(session.getSite(), itemId);
    }
    
    /**
     * Unlocks the given item. Users without an editing role only cancel their edits.
     * @param id
     * @throws DataException
     * @throws DoesNotExistException
     */
    public synchronized boolean unlockItem(String id) throws DataException, DoesNotExistException
    {
        //Unlock the object
        DirectoryItem item = directory.getItem(id);
        // The item's data must be Editable; any other type throws ClassCastException.
        Editable editable = (Editable)item.getData();
        
        Role role = null;
        try
        {
            // A failure to read the role is only logged, leaving role null and falling through to
            // cancel().
            role = session.getUser().getUserRole(item);
        }
        catch (ContentSecurityException e)
        {
            ContentSystem.err.println("unlockItem(); unable to getUserRole()");
        }
        
        // Users with no role, a submitter role or no access only drop their own edit; they cannot
        // release another user's lock.
        if (role == null || role == Role.SUBMITTER || role == Role.NOACCESS)
        {
            // apparently we can't determine the user's role on path.
            // try to cancel on the off chance that the user is a submitter
            editable.cancel();
        }
        else
        {
            try
            {
                // Unlocking an item that is not locked is treated as success.
                editable.unlock();
            }
            catch (DataNotLockedException e)
            {
                // well, we're pretty much where we wanted to be anyhow...
                // do nothing
            }

            // Only content items have publish schedule entries, so only they release the schedule
            // lock too.
            if (editable instanceof ContentItem)
            {
                unlockScheduleItem(id);
            }
        }
        
        
        // The result reports whether the item can still be edited after the unlock or cancel.
        return editable.couldEdit();
    }

    /**
     * Deletes the given item. Items must be deleted one at a time. 
     * @throws DoesNotExistException DoesNotExistException
     * @throws DataLockedException DataLockedException
     * @throws ContentException ContentException
     * @throws ContentSecurityException ContentSecurityException
     */
    public void deleteItem( String id ) throws DoesNotExistException, DataLockedException, ContentException, ContentSecurityException
    {
        Folderable folderable = getItem( id );
        deleteItem(folderable);
        // The working folder is refreshed because the deleted item may have been listed in it.
        directory.getWorkingFolder().refresh();
    }
    
    private Folderable getItem(String id) throws DataException
    {
        // Resolves the id through the site rather than the directory, so items in folders that are
        // not open can still be found; the result must be Folderable.
        return (Folderable)directory.getSite().getUniqueObject(directory.getSite().makeUniqueId(id));
    }
    
    /**
     * Deletes the given items. 
     * @return ArrayList of ItemResult objects for the items that could not be deleted.
     * @throws DataException DataException
     * @throws DoesNotExistException DoesNotExistException
     */
    public ArrayList deleteItems( ArrayList itemIds ) throws DataException, DoesNotExistException
    {
        ArrayList errList = new ArrayList();
        Folderable folderable = null;
        Iterator iter = itemIds.iterator();
        String id = null;
        while( iter.hasNext() )
        {
            id = (String) iter.next();
            // A bad id throws out of the loop, and the items already deleted are not reported.
            folderable = getItem(id);
            try
            {
                deleteItem(folderable);
            }
            catch (DataDeletedException e)
            {
                //just continue
            }
            catch (ContentException ce)
            {
                // Errors are keyed by the directory item for the failed object so callers can show
                // which item failed.
                errList.add(new ItemResult(directory.getItem(((Unique)folderable).getUniqueId().uniqueString()), ce));
            }
        }
        // Refreshed once after the whole batch instead of once for each item.
        directory.getWorkingFolder().refresh();
        return errList;
    }
    
    private synchronized void  deleteItem(Folderable folderable) throws DoesNotExistException, ContentSecurityException, DataLockedException, ContentException
    {
        // Permission is checked before the root test, so a user without rights gets a security
        // error even for the root.
        session.getUser().checkPermission(folderable);

        // The root folder can never be deleted; every other Folderable must also be Editable.
        if (folderable instanceof Folder && ((Folder)folderable).isRoot())
        {
            throw new ContentException("com.lansadex.content.app.Navigator.deleteItem(DirectoryItem): Cannot delete the root folder");

        }
        else
        {
            Editable item = (Editable)folderable;
            item.delete();
        }        
    }
    
    public void moveItem( String itemId, String folderId ) throws DataException, DoesNotExistException, ContentSecurityException
    {
        DirectoryItem item = directory.getItem( itemId );
        DirectoryFolder target = (DirectoryFolder) directory.getItem( folderId );
        moveItem( item, target );
        // Both the target and the item's container are refreshed so the item appears in one and
        // disappears from the other.
        directory.refresh( target, item.getContainer() );
    }
    
    public ArrayList moveItems( ArrayList itemIds, String folderId ) throws DataException, DoesNotExistException
    {
        DirectoryFolder target = (DirectoryFolder) directory.getItem( folderId );
        ArrayList errList = new ArrayList();
        DirectoryItem item = null;
        Iterator iter = itemIds.iterator();
        while( iter.hasNext() )
        {
            item = directory.getItem( (String) iter.next() );
            try
            {
                moveItem(item, target);
            }
            catch (DataInvalidContainerException e)
            {
                //this means that the target folder is no longer valid
                throw e;
            }
            catch ( ContentException ce )
            {
                // Other failures are collected so the remaining items are still tried.
                errList.add(new ItemResult(item, ce));
            }
        }
        // The working folder is refreshed as the source, because the items may have come from
        // several containers.
        directory.refresh( target, directory.getWorkingFolder() );
        return errList;
    }
    
   private void postCopyAutoPreview(Object dbObj)
    {
        DataAccessHelper.doAutoPreview(dbObj);
    }

    
    /**
     * Does the move on the data objects only; callers refresh the directory afterwards.
     */
    private void moveItem( DirectoryItem item, DirectoryFolder target ) throws DataException, ContentSecurityException
    {
        Folderable data = (Folderable)item.getData();
        Folder folder = (Folder)target.getData();
        folder.moveItem(data);
        // Auto preview runs on the moved item so its preview reflects the new location.
        postCopyAutoPreview(data);
    }
    
    public synchronized void copyItem(String id) throws ContentException
    {
        this.copyItem(id, null);
    }
    
    public synchronized void copyItem(String id, String targetFolderId) throws ContentException
    {
        Folderable data = (Folderable) directory.getItem(id).getData();
        
        Folder f = null;
        
        // A null target copies the item into its own container.
        if (targetFolderId == null)
        {
            f = data.getContainer();
        }
        else
        {
            f = (Folder) directory.getItem(targetFolderId).getData();
        }
                
        Object result = f.copyItem(data);
        
        // Auto preview runs on the new copy, not on the source.
        postCopyAutoPreview(result);
    }
    
    /**
     * if targetFolderId refers a valid folder, items will be copied to it
     * otherwise, the currently open folder will be used
     */
    public void copyItems( ArrayList itemIds, String targetFolderId ) throws DataException, DoesNotExistException, ContentSecurityException
    {
        Folder folder = null;
        
        // A null target or the working folder's own id both copy into the working folder.
        if (targetFolderId == null || targetFolderId.equals( directory.getWorkingFolder().getId() ))
        {
            folder = (Folder) directory.getWorkingFolder().getData();
        }
        else
        {
            folder = (Folder) directory.getItem( targetFolderId ).getData();
        }

        folder.copyItems( itemIds );

        // Auto preview is given the target folder, since the individual copies are not returned.
        postCopyAutoPreview(folder);
    }
    
    public void copyItems( ArrayList itemIds ) throws DataException, DoesNotExistException, ContentSecurityException
    {
        copyItems( itemIds, null );
    }
    
    /**
     * Publish the given item. Items must be published one at a time.
     * @throws ContentSecurityException ContentSecurityException
     * @throws ContentException ContentException
     */
    public void publishItem( String itemId ) throws ContentSecurityException, ContentException
    {
        publishItem((Publishable)directory.getItem(itemId).getData());
    }
    
    /**
     * Publishes the given items.
     * @return ArrayList of ItemResult objects for the items that could not be published
     * @throws DataException DataException
     * @throws DoesNotExistException DoesNotExistException
     */
    public ArrayList publishItems( ArrayList itemIds ) throws DataException, DoesNotExistException
    {
        ArrayList errList = new ArrayList();
        Iterator iter = itemIds.iterator();
        String id = null;
        DirectoryItem item = null;
        while( iter.hasNext() )
        {
            id = (String) iter.next();
            item = directory.getItem( id );
            try
            {
                publishItem((Publishable)item.getData());
            }
            catch ( ContentException ce )
            {
                errList.add(new ItemResult(item, ce));
            }
        }
        return errList;
    }
    
    public void publishItem( Publishable item ) throws ContentSecurityException, ContentException
    {
        // Output goes to ContentSystem.out; a null publisher throws NullPointerException.
        getPublisher().publish( item, ContentSystem.out );
    }

    /**
     * Returns the URL where the given item may be previewed
     * @param item Publishable item
     * @return URL of preview
     */
    public URL getPreviewUrl( Publishable item )
    {
        return getPublisher().getPreviewUrl( item );
    }

    /**
     * Return all of the families (presentations) based on the specified template type
     * @param templateType Item Type
     * @return List of names of families
     */
    public List getFamilies(ContentType templateType)
    {
        List familiesList = new java.util.ArrayList();

        try
        {
            TemplateSelectorByType templateSelector = new TemplateSelectorByType( templateType );
            Iterator selectedTemplates = getSite().getTemplateToolbox().getTemplatesSelected( templateSelector );

            Template template = null;
            while( selectedTemplates.hasNext() )
            {
                template = (Template) selectedTemplates.next();
                // Families are appended without removing duplicates, so a family shared by two
                // templates appears twice.
                familiesList.addAll( template.getFamilyList() );
            }
            return familiesList;
        }
        catch( DataException e )
        {
        }
        return familiesList;
    }
    
    /**
     * Previews the given item.
     * @param id id of object to be matched
     * @return URL of preview
     */
    public URL previewItem( String id ) throws DoesNotExistException, ContentException
    {
        DirectoryItem item = directory.getItem( id );
        return previewItem( (Publishable) item.getData() );
    }

    public ArrayList previewItems( ArrayList itemIds ) throws DoesNotExistException, ContentException
    {
        ArrayList results = new ArrayList();
        Iterator iter = itemIds.iterator();
        DirectoryItem item = null;
        String id = null;
        while( iter.hasNext() )
        {
            id = (String) iter.next();
            item = directory.getItem( id );
            try
            {
                URL url = previewItem( (Publishable) item.getData() );
                // Each id yields one result, holding either a URL or the exception.
                results.add(new ItemResult(item, url));
            }
            catch (ContentException e)
            {
                results.add(new ItemResult(item, e));
            }
        }
        return results;
    }

    public URL previewItem( Publishable item ) throws ContentException
    {
        return getPublisher().preview( item, ContentSystem.out );
    }

    /**
     * Expires the specified item in the content system
     * @param item
     */
    public void expireItem( Publishable item ) throws ContentSecurityException, DataExpirationStatusException, ContentException
    {
      getPublisher().expire( item, ContentSystem.out );
    }

    /**
     * Unexpires the specified item in the content system
     * @param item
     */
    public void unexpireItem( Publishable item ) throws ContentSecurityException, DataExpirationStatusException, ContentException
    {
      getPublisher().unexpire( item, ContentSystem.out );
    }

    /**
     * Archives the given item.
     * @param id id of object to be matched
     * @param comment comment describing the change
     * @return true if the item was archived; false if it hasn't changed enough.
     * @throws DataException DataException
     * @throws DoesNotExistException DoesNotExistException
     */
    public boolean archiveItem(String id, String comment) throws DataException, DoesNotExistException
    {
        DirectoryItem item = directory.getItem(id);
        Versionable vbl = (Versionable)item.getData();
        // Items whose active version is not an ActiveVersion throw ClassCastException.
        ActiveVersion version = (ActiveVersion)vbl.getVersion();
        Version.Number versionNum = version.getVersionNumber();
        version.checkin(comment);
        Version.Number newVersionNum = version.getVersionNumber();

        // A checkin that left the version number unchanged means nothing was archived, which is
        // reported as false.
        return !versionNum.equals(newVersionNum);
    }
    
    /**
     * Checks out the given item
     * @param id id of object to be matched
     * @throws DataException DataException
     * @throws DoesNotExistException DoesNotExistException
     */
    public void checkoutItem(String id) throws DataException, DoesNotExistException
    {
        DirectoryItem item = directory.getItem(id);
        Versionable vbl = (Versionable)item.getData();
        ActiveVersion version = (ActiveVersion)vbl.getVersion();
        // Checks out with the flag set to true, the same call unCheckout uses before restoring an
        // archive.
        version.checkout( true );
    }
    
    /**
     * Checks in the given item
     * @param id id of object to be matched
     * @throws DataException DataException
     * @throws DoesNotExistException DoesNotExistException
     */
    public void checkinItem(String id, String comment, boolean keepCheckedOut) throws DataException, DoesNotExistException
    {
        DirectoryItem item = directory.getItem(id);
        Versionable vbl = (Versionable)item.getData();
        ActiveVersion version = (ActiveVersion)vbl.getVersion();
        version.checkin(comment);
        if (!keepCheckedOut)
        {
            // Releases the checkout only after the checkin, so the edits are archived first.
            version.uncheckout();
        }
    }
    
    /**
     * Reverts the changes done to a given item when it was checked out
     * @param id
     * @throws DataException
     * @throws DoesNotExistException
     */
    public void unCheckout(String id, boolean deleteIfNoChangesMade) throws DataException, DoesNotExistException, ContentException, ContentSecurityException
    {
        Folderable item = getItem(id);
        Versionable vbl = (Versionable)item;
        ActiveVersion version = (ActiveVersion)vbl.getVersion();
        
        // The checkout is released first, then the item is compared with its latest archive.
        version.uncheckout();
        
        ArchivedVersion lastArchived = version.getLatestArchive();
        
        // No archive, or an archive at the current revision, means nothing changed since checkout;
        // the item is then deleted only when asked.
        if (lastArchived == null || lastArchived.getRevisionNumber().equals(version.getRevisionNumber()))
        {
            if (deleteIfNoChangesMade)
            {
                deleteItem(item);       
            }
        }
        else
        {
            // Otherwise the latest archive is restored in place under the same container and name,
            // which needs a short checkout around the restore.
            version.checkout(true);
            lastArchived.restore(item.getContainer(), ((Nameable)item).getName());
            version.uncheckout();
        }
    }
    
    /**
     * Handles detaching portlets from items
     * @param id
     * @throws ContentException
     */
    public boolean detachPortlet(String id, int portletId) throws ContentException
    {
        // Uses the site field from Application to resolve ids for items that may not be in the
        // directory.
        Folderable item = (Folderable) site.getUniqueObject(site.makeUniqueId(id));

        //Check if the portlet is associated to a ContentItem and remove it
        if (item instanceof ContentItem)
        {
            PortletConfig portlet = ((ContentItem)item).getPortletConfig();
            if ( portlet != null)
            {
                portlet.delete();
                return true;
            }
        }
        // or the portlet is associated to a template and remove it
        else if(item instanceof Template)
        {
            PortletConfig portlet = ((Template)item).getPortletConfig();
            if( portlet != null)
            {
                portlet.delete();
                return true;
            }
        }
        //or the portlet is associated to a folder and remove it
        else if(item instanceof Folder)
        {
            Set folderPortlets = ((Folder)item).getPortletConfigs();
            
            Iterator portletItr = folderPortlets.iterator();
            while(portletItr.hasNext())
            {
                PortletConfig portlet = (PortletConfig)portletItr.next();
                if(portlet.getPortletId().objectId == portletId)
                {
                    portlet.delete();
                    return true;

                }
            }
        }
        
        // False means no matching portlet config was found.
        return false;
    }
    
    public List getContentItemsByAccount(String accountId, String typeId) throws Exception
    {
        Site ourSite = session.getSite();
        
        Unique.Id id = ourSite.makeUniqueId(accountId);
        AccountToolbox acctToolbox = ourSite.getAccountToolbox();
        
        Account account = acctToolbox.getAccountById(id);
        
        return getContentItemsByAccount(account, typeId);
    }
    
    public List getContentItemsByAccount( Account account, String typeId) throws Exception
    {
        FindContentItemsByAccount finder;
       
        if (typeId != null)
        {
            ContentType type = (ContentType) directory.getItem(typeId).getData();
            finder = new FindContentItemsByAccount(type, account);
        }
        else
        {
            finder = new FindContentItemsByAccount(account);
        }

        //limit to just the results you're allowed to see
        UserPermissionFilter filter = new UserPermissionFilter(session.getUser().getAccount(), Permission.READ);
        // Results are filtered so that only items the current user can READ are returned.
        List objs = Operators.findObjects(finder, filter, null);
 
        return objs;
    }
   
    public List getContentItemsByName(String name, String typeId) throws Exception
    {
        FindContentItemsByName finder;
        
        if (typeId != null)
        {
            ContentType type = (ContentType) directory.getItem(typeId).getData();
            finder = new FindContentItemsByName(type, name);
        }
        else
        {
            finder = new FindContentItemsByName(session.getSite(), name);
        }

        //limit to just the results you're allowed to see
        UserPermissionFilter filter = new UserPermissionFilter(session.getUser().getAccount(), Permission.READ);
        List objs = Operators.findObjects(finder, filter, null);
 
        return objs;
    }
    
    public List getFoldersByName(String name) throws Exception
    {
        FindFoldersByName finder;
        
        finder = new FindFoldersByName(session.getSite(), name);

        //limit to just the results you're allowed to see
        UserPermissionFilter filter = new UserPermissionFilter(session.getUser().getAccount(), Permission.READ);
        List objs = Operators.findObjects(finder, filter, null);
 
        return objs;
    }
    
    /**
     * Finds the content items whose text values match the given text,
     * optionally limited to the given content type.
     */
    public List getContentItemsByText(String text, String typeId) throws Exception
    {
    	FindContentItemsByTextValue finder;
        
        if (typeId != null)
        {
            ContentType type = (ContentType) directory.getItem(typeId).getData();
            finder = new FindContentItemsByTextValue(type, text);
        }
        else
        {
            finder = new FindContentItemsByTextValue(session.getSite(), text);
        }

        //limit to just the results you're allowed to see
        UserPermissionFilter filter = new UserPermissionFilter(session.getUser().getAccount(), Permission.READ);
        List objs = Operators.findObjects(finder, filter, null);
 
        return objs;
    }

    
    
    
    /**
     * Refreshes the directory 
     * @throws DataException DataException
     */
    public synchronized void refresh() throws DataException
    {
        directory.refresh();
    }
    
    /**
     * Logs off the session.
     */
    public synchronized void logOff()
    {
        session.logOff();
    }
    
    /**
     * Used to turn a DirectoryItem into a DirectoryFolder.
     * @param id id of object to be matched
     * @throws DataException DataException
     * @throws DoesNotExistException DoesNotExistException
     */
    private DirectoryFolder getFolder( String id ) throws DataException, DoesNotExistException
    {
        try
        {
            // An id that names a non-folder item is reported as not existing rather than as a cast
            // error.
            return (DirectoryFolder) directory.getItem( id );
        }
        catch ( ClassCastException ce )
        {
            throw new DoesNotExistException( "com.lansadex.content.app.Navigator.getFolder(String): Folder not found: " + id );
        }
    }

    private final Directory directory;
    
    static Class publisherClass;

    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    /**
     * Holds the outcome of one item in a batch: the item with either an exception or a preview
     * URL.
     */
    public class ItemResult
    {
        ItemResult(DirectoryItem dirItem, ContentException ex)
        {
            item = dirItem;
            exception = ex;
        }
        ItemResult(DirectoryItem dirItem, URL itemUrl)
        {
            item = dirItem;
            url = itemUrl;
        }
        public DirectoryItem item = null;
        public ContentException exception = null;
        public URL url = null;
    }
  

    
}
