/*
 * Presents a content folder as a WebDAV collection for the passport's user. It adds files from
 * uploaded streams, creates subfolders, looks up and lists children, and creates locked
 * placeholder items. Each child is wrapped with the same passport: folders as WebDavCollection and
 * content items as WebDavFileItem. Their constructors can refuse with insufficient privileges.
 * Data-layer exceptions become WebDAV ones: edit or security denials become insufficient
 * privileges, duplicates mostly become already-exists, and other failures become
 * WebDavInternalException. That exception is unchecked, since isRoot throws it without declaring
 * it.
 */
package com.lansadex.content.service.webdav;

import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.WorkflowItem;
import com.lansadex.content.data.WorkflowItemTemplate;
import com.lansadex.content.data.WorkflowToolbox;
import com.lansadex.content.data.error.DataDuplicateException;
import com.lansadex.content.data.error.DataDuplicateItemNameException;
import com.lansadex.content.data.error.DataEditPermissionDeniedException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.management.MBeanServerStartup;
import com.lansadex.content.mbeans.portal.PortalConnectorImplMBean;
import com.lansadex.content.publish.PreviewTask;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.Role;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.content.util.portal.PortalGateway;
import com.lansadex.util.file.TempFile;
import com.lansadex.util.image.ImageInfo;
import com.lansadex.webdav.error.WebDavIllegalValueException;
import com.lansadex.webdav.error.WebDavInsufficientPrivilegesException;
import com.lansadex.webdav.error.WebDavInternalException;
import com.lansadex.webdav.error.WebDavOperationNotSupportedException;
import com.lansadex.webdav.error.WebDavResourceAlreadyExistsException;
import com.lansadex.webdav.error.WebDavResourceLockedException;
import com.lansadex.webdav.error.WebDavResourceNotFoundException;
import com.lansadex.webdav.server.IWebDavCollection;
import com.lansadex.webdav.server.IWebDavFile;
import com.lansadex.webdav.server.IWebDavLock;
import com.lansadex.webdav.server.IWebDavResource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebDavCollection  extends WebDavResource implements IWebDavCollection
{
	/**
	 * Logger for this class; the Class object is looked up by name on first use and cached in the
	 * static field at the end of the file.
	 */
	private static final Log log =
        LogFactory.getLog((WebDavCollection.class$com$lansadex$content$service$webdav$WebDavCollection == null ? (class$com$lansadex$content$service$webdav$WebDavCollection = class$("com.lansadex.content.service.webdav.WebDavCollection")) : WebDavCollection.class$com$lansadex$content$service$webdav$WebDavCollection));
	/**
	 * Constructor
	 */
	protected WebDavCollection(Folder folder, WebDavPassport passport)
			throws WebDavInsufficientPrivilegesException, DataException {
		super(folder, passport);
	}

	protected Folder getFolder()
	{
		return (Folder)resource;
	}
	/**
	 * To create a file in the Folder
	 */
	public IWebDavFile addFile(String name, InputStream inputStream, int length,
			String contentType, String characterEncoding)
			throws WebDavInsufficientPrivilegesException, WebDavResourceAlreadyExistsException 
	{
		WebDavFile file = null;
		try
		{
			Folder containerFolder = (Folder)resource;
			Site site = passport.getContentServerSession().getSite();
			DataAccessHelper daHelper = new DataAccessHelper(site);
			// The upload stream is first copied into a site temp file, and both the image probe
			// and the item creation below read from that file.
			TempFile tempFile = passport.getContentServerSession().getSite().createTempFile(inputStream);
			ContentItem item = null;
			ImageInfo info = WebDavUtil.getImageInfo(contentType, name, tempFile);
			// A non-null ImageInfo makes an image item with the probed width and height and starts
			// a preview task for it; otherwise a plain file item is made.
			if(info != null)
			{
				item =
					daHelper.makeImageItem(name, containerFolder, tempFile, info.getWidth(),
						info.getHeight());
				PreviewTask previewTask = new PreviewTask(item);
				previewTask.start();
			}
			else
			{
				item = daHelper.makeFileItem(name, containerFolder, tempFile);
			}
			
			try
			{
				file = new WebDavFileItem(item, passport);
			}
			catch (WebDavOperationNotSupportedException onse)
			{
				// Converted because addFile does not declare WebDavOperationNotSupportedException.
				throw new WebDavIllegalValueException(onse);
			}
			
			WorkflowToolbox wfTools = passport.getContentServerSession().getSite().getWorkflowToolbox();
			// A workflow item is created only when the folder has a workflow item template and the
			// user's role on that folder is SUBMITTER.
			WorkflowItemTemplate template = wfTools.findWorkflowItemTemplate(containerFolder, false);
			// ensure that we check for a workflow template before we create a WorkflowItem
			if (template != null) {
				Role role = passport.getContentServerSession().getUser().getAccount().getRole(containerFolder);
				if (role.equals(Role.SUBMITTER)) 
				{
                    PortalConnectorImplMBean portalConnector = MBeanServerStartup.getPortalConnector();
                    PortalGateway gateway = null;
                    // A missing gateway is tolerated: the IllegalStateException is logged at debug
                    // level, both URLs stay null and the workflow item is created without editor
                    // or preview links.
                    try
                    {
                        gateway = portalConnector.getMyActivitesGateway();
                    }
                    catch (IllegalStateException ise)
                    {
                    	log.debug("Gateway url not captured", ise);
                    }

                    String contentItemUrl = null;
			        String contentItemPreviewUrl = null;
					if (gateway != null)
					{
                        // Both links carry the new item's unique id string as the ciid parameter,
                        // passed through the gateway.
                        contentItemUrl = gateway.gatewayContentURL("ciEditor.jsp?ciid=" + item.getUniqueId().uniqueString());
                        contentItemPreviewUrl = gateway.gatewayContentURL("/previewContentItem.jsp?ciid=" + item.getUniqueId().uniqueString()); 
					}

			        // Only the item, the template's external id and the two URLs are supplied; the
			        // other arguments are null or -1.
			        WorkflowItem workflowItem = wfTools.createWorkflowItem(item, (String)template.getExternalId(), null, null, -1, null, contentItemUrl, contentItemPreviewUrl, null);
			        workflowItem.save();
			        workflowItem.cancel();
				}
			}
		}
		catch(DataEditPermissionDeniedException depde)
		{
			throw new WebDavInsufficientPrivilegesException(depde);
		}		
		catch(DataDuplicateException dde)
		{	
			throw new WebDavResourceAlreadyExistsException(dde);
		}
		catch(DataDuplicateItemNameException ddine)
		{
			throw new WebDavResourceAlreadyExistsException(ddine);
		}		
		catch(Exception e)
		{
			// Any other exception is wrapped as WebDavInternalException.
			throw new WebDavInternalException(e);
		}
		
		// Non-null here, because every path that leaves the try without throwing has assigned it.
		return file;
	}

	/**
	 *	To create a sub folder in the current Folder
	 */
	public IWebDavCollection createSubCollection(String name)
			throws WebDavInsufficientPrivilegesException,
			WebDavResourceAlreadyExistsException {
		Folder newFolder = null;
		try
		{
			Folder containerFolder = (Folder)resource;
			if (containerFolder != null) {
				// The FOLDERS permission is checked on the parent before anything is created; a
				// denial that arrives as ContentSecurityException maps to insufficient privileges.
				passport.getContentServerSession().getUser().checkPermission(containerFolder, Permission.FOLDERS);
			}
			newFolder = passport.getContentServerSession().getSite().createFolder();
			// Name and container are set before save; duplicate exceptions from these steps become
			// WebDavResourceAlreadyExistsException.
			newFolder.setName(name);
			newFolder.setContainer(containerFolder);
			newFolder.save();
			newFolder.cancel();
			if (newFolder != null)
			{
				newFolder.refresh();
			}
			return new WebDavCollection(newFolder, passport);
		}
		catch(DataDuplicateException dde)
		{	
			throw new WebDavResourceAlreadyExistsException(dde);
		}
		catch(DataDuplicateItemNameException ddine)
		{
			throw new WebDavResourceAlreadyExistsException(ddine);
		}		
		catch (ContentSecurityException cse)
		{
			throw new WebDavInsufficientPrivilegesException(cse);
		}
		catch(DataEditPermissionDeniedException depde)
		{
			throw new WebDavInsufficientPrivilegesException(depde);
		}		
		catch(DataException de)
		{
			throw new WebDavInternalException(de);
		}
	}

	/**
	 *	return a file or folder under the folder
	 */
	public IWebDavResource getChildResource(String name)
			throws WebDavInsufficientPrivilegesException,
			WebDavResourceNotFoundException,
			WebDavOperationNotSupportedException
	{
		IWebDavResource childResource = null;
		Folder folder = (Folder)resource;
		Folderable folderable = null;
		try
		{
			// name is resolved as a path relative to this folder and limited to Folderable
			// objects; the Folderable Class is looked up by name on first use and cached in
			// folderableClass.
			folderable = folder.getObjectByPath(name, folderableClass == null ? (folderableClass = class$("com.lansadex.content.data.Folderable")) : folderableClass);
			
			// Folders become collections and content items become file items; any other Folderable
			// is rejected as not supporting WebDAV.
			if (folderable instanceof Folder)
			{
				childResource = new WebDavCollection((Folder)folderable, passport);
			}
			else if (folderable instanceof ContentItem)
			{
				childResource = new WebDavFileItem((ContentItem)folderable, passport);
			}
			else
			{
				throw new WebDavOperationNotSupportedException(name + " does not support webDAV");
			}
			return childResource;
		}
		catch (DataNotFoundException dnfe)
		{
			// A missing path becomes WebDavResourceNotFoundException; other data errors become
			// internal errors.
			throw new WebDavResourceNotFoundException(dnfe);
		}
		catch (DataException de)
		{
			throw new WebDavInternalException(de);
		}
	}
	
	/**
	 * return a list of files and subfolders in the folder
	 */
	public Collection getChildResourceList() {
		Folder folder = (Folder)resource;
		List contentList;
		List childResourceList = new ArrayList();
		try {
			contentList = folder.getContentList();
			Iterator itr = contentList.iterator();
			while(itr.hasNext())
			{
				Folderable folderable = (Folderable)itr.next();
				// An entry is listed only if it is Nameable and its name has no WebDAV-illegal
				// characters.
				if ((folderable instanceof Nameable) && ! WebDavUtil.checkNameContainsWebDavIllegalChars(((Nameable)folderable).getName()))
				{
					// Folder detection uses WebDavUtil.isFolder, but the cast below still requires
					// the object to be a Folder.
					if (WebDavUtil.isFolder(folderable))
					{
						try
						{
							childResourceList.add(new WebDavCollection((Folder)folderable, passport));
						}
						catch (WebDavInsufficientPrivilegesException ipe)
						{
							// don't add the entry if the user has no privileges to see it
						}
					}
					else
					{
						if (folderable instanceof ContentItem)
						{
							try
							{
								// Content items that the user may not see, or that refuse WebDAV,
								// are skipped without error; Folderables that are neither folders
								// nor content items never reach this point.
								childResourceList.add(new WebDavFileItem((ContentItem)folderable, passport));
							}
							catch (WebDavInsufficientPrivilegesException ipe)
							{
								// don't add the entry if the user has no privileges to see it
							}
							catch (WebDavOperationNotSupportedException onse)
							{									
							}
						}
					}
				}
				
			}
		}
		catch (DataException de) 
		{
			// A failure to read the folder's content list aborts the whole listing instead of
			// returning part of it.
			throw new WebDavInternalException(de);
		}
		return childResourceList;
	}
	
	/**
	 *	create a null object in the folder and lock it
	 */
	public IWebDavLock lockNullResource(String resourceName,
			boolean isExclusive, boolean isInfiniteLength, long timeout,
			boolean isInfiniteDepth, String owner)
			throws WebDavInsufficientPrivilegesException,
			WebDavOperationNotSupportedException
	{
		IWebDavLock lock = null;
		Site site = passport.getContentServerSession().getSite();
		try 
		{
			DataAccessHelper daHelper = new DataAccessHelper(site);
			// A placeholder item with the requested name is created in this folder, wrapped, and
			// locked with the caller's lock parameters.
			ContentItem nullItem = daHelper.makeNullItem(resourceName, (Folder)this.resource);
			WebDavFile file = new WebDavFileItem(nullItem, passport);
			lock = file.lock(isExclusive, isInfiniteLength, timeout, isInfiniteDepth, owner);
		}
		catch (DataDuplicateException dde)
		{
			// A name that is already taken makes the lock-null request unsupported instead of
			// already-exists.
			throw new WebDavOperationNotSupportedException(dde);
		}
		catch (DataDuplicateItemNameException ddine)
		{
			throw new WebDavOperationNotSupportedException(ddine);
		}
		catch (WebDavResourceLockedException rle)
		{
			// A lock conflict on the newly created placeholder is reported as an internal error,
			// not as a locked resource.
			throw new WebDavInternalException(rle);
		}
		catch (DataException de)
		{
			throw new WebDavInternalException(de);
		}

		return lock;
	}
	
	public boolean isRoot()
	{
		try
		{
			// Delegates to the folder; DataException is rethrown unchecked because isRoot declares
			// no exceptions.
			return ((Folder)resource).isRoot();
		}
		catch (DataException de)
		{
			throw new WebDavInternalException(de);
		}
	}
	
    /**
     * Looks up a class by name for the cached Class fields below, turning ClassNotFoundException
     * into NoClassDefFoundError.
     */
    static Class class$(String s) 
    {
        try {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    static Class class$com$lansadex$content$service$webdav$WebDavCollection;
    /**
     * Filled on the first getChildResource call and reused afterwards.
     */
    static Class folderableClass;
}
