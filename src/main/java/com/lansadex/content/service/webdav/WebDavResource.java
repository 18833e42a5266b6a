/*
 * Base class for WebDAV resources that wrap a content item or folder together with the caller's
 * passport. The constructor checks that the passport's user may access the item. The other methods
 * map WebDAV operations onto data-layer calls. Data errors are translated to WebDAV errors: a
 * duplicate name becomes already-exists, security and edit-permission errors become insufficient
 * privileges, lock and wrong-user versioning errors become locked (in move and setName) or
 * insufficient privileges (in delete), and any other DataException becomes an unchecked internal
 * exception. New and parent resources are wrapped with the same passport, so each wrap repeats the
 * access check.
 */
package com.lansadex.content.service.webdav;

import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Editable;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.Siteable;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.error.DataDuplicateItemNameException;
import com.lansadex.content.data.error.DataEditPermissionDeniedException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataLockedException;
import com.lansadex.content.data.error.DataVersioningWrongUserException;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.Role;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.webdav.error.WebDavInsufficientPrivilegesException;
import com.lansadex.webdav.error.WebDavInternalException;
import com.lansadex.webdav.error.WebDavOperationNotSupportedException;
import com.lansadex.webdav.error.WebDavResourceAlreadyExistsException;
import com.lansadex.webdav.error.WebDavResourceLockedException;
import com.lansadex.webdav.server.IWebDavCollection;
import com.lansadex.webdav.server.IWebDavResource;

import java.util.Date;

public abstract class WebDavResource extends WebDavResourceBase implements
        IWebDavResource
{

    /**
     * Folder instances make this a collection; see isCollection.
     */
    protected Folderable resource;

    protected WebDavPassport passport;

    protected WebDavResource(Folderable resource, WebDavPassport passport)
            throws WebDavInsufficientPrivilegesException, DataException
    {
        // The portal user id is the account's portal id objectId, or 0 when the passport has no
        // content-server session.
        super(passport.isRequestGatewayed(), passport.isEditInPlaceRequest(),
                passport.getContentServerSession() != null ? passport.getContentServerSession().getUser().getAccount().getPortalId().objectId : 0);
        this.resource = resource;
        this.passport = passport;
        try
        {
            // A root folder skips the user check entirely; every other resource goes through it.
            if(!(resource instanceof Folder) || !((Folder) resource).isRoot())
            {
                try
                {
                    // A siteable item is accepted only if its site's current user matches the
                    // passport's account. A passport without a content-server session is
                    // rejected here.
                    if((resource instanceof Siteable)
                            && (passport.getContentServerSession() == null
                            || !((Siteable) resource).getSite().getCurrentUser().getUniqueId().equals(passport
                                    .getContentServerSession().getUser().getAccount().getUniqueId())))
                        throw new WebDavInsufficientPrivilegesException(
                                "The user passed is not a valid user for this object");
                } catch(ContentSecurityException cse)
                {
                    // Security failures while resolving the site or its user are reported as
                    // missing privileges, not as internal errors.
                    throw new WebDavInsufficientPrivilegesException(
                            "The user does not have sufficient privileges to access this folder", cse);
                }
            }
        } catch(DataException de)
        {
            // Any other data failure during the check is wrapped as an internal error.
            throw new WebDavInternalException(de);
        }
    }

    public IWebDavResource copy(IWebDavCollection destinationCollection, String destinationName)
            throws WebDavInsufficientPrivilegesException, WebDavResourceAlreadyExistsException,
            WebDavOperationNotSupportedException
    {
        WebDavResource newResource = null;
        try
        {
            // The destination must be a WebDavCollection; any other implementation fails on this
            // cast.
            Folder destinationFolder = ((WebDavCollection) destinationCollection).getFolder();
            // Only folders need FOLDERS permission on the destination here; any check for plain
            // items is left to copyItem.
            if(resource instanceof Folder)
            {
                passport.getContentServerSession().getUser().checkPermission(destinationFolder, Permission.FOLDERS);
            }
            Folderable newCopy = destinationFolder.copyItem(this.resource, destinationName);
            // The copy is wrapped by its type: a Folder becomes a collection, anything else is
            // treated as a ContentItem file.
            if(newCopy instanceof Folder)
            {
                newResource = new WebDavCollection((Folder) newCopy, passport);
            } else
            {
                newResource = new WebDavFileItem((ContentItem) newCopy, passport);
            }
        } catch(DataDuplicateItemNameException ddine)
        {
            throw new WebDavResourceAlreadyExistsException(ddine);
        } catch(ContentSecurityException cse)
        {
            throw new WebDavInsufficientPrivilegesException(cse);
        } catch(DataEditPermissionDeniedException depde)
        {
            throw new WebDavInsufficientPrivilegesException(depde);
        } catch(DataException de)
        {
            throw new WebDavInternalException(de);
        }
        return newResource;
    }

    public void delete() throws WebDavInsufficientPrivilegesException, WebDavOperationNotSupportedException
    {
        try
        {
            // Requires a content-server session in the passport; the permission checked is the one
            // Role.getItemPermission picks for this resource.
            passport.getContentServerSession().getUser().checkPermission(resource, Role.getItemPermission(resource));
            // The permission check runs before the Editable test, so an unpermitted non-editable
            // item reports a security error.
            if(!(resource instanceof Editable)) throw new WebDavOperationNotSupportedException(
                    "The resource cannot be deleted.");
            Editable writable = (Editable) resource;
            try
            {
                writable.delete();
            } catch(DataLockedException dle)
            {
                // if locked, force the unlock and delete again
                writable.unlock();
                // If this second delete still reports a lock, the outer catch turns it into an
                // insufficient-privileges error.
                writable.delete();
            }
        } catch (DataLockedException dle)
        {
            throw new WebDavInsufficientPrivilegesException(dle);
        } catch(ContentSecurityException cse)
        {
            throw new WebDavInsufficientPrivilegesException(cse);
        } catch(DataEditPermissionDeniedException depde)
        {
            throw new WebDavInsufficientPrivilegesException(depde);
        } catch(DataVersioningWrongUserException dvwue)
        {
            throw new WebDavInsufficientPrivilegesException(dvwue);
        } catch(DataException de)
        {
            throw new WebDavInternalException(de);
        }
    }

    public Date getCreatedDate()
    {
        Date date = null;
        try
        {
            date = resource.getCreatedDate();
        } catch(DataException de)
        {
            throw new WebDavInternalException(de);
        }
        return date;
    }

    public String getDisplayName()
    {
        // Same value as getName, so it is null for resources that are not Nameable.
        return getName();
    }

    public Date getModifiedDate()
    {
        Date date = null;
        try
        {
            date = resource.getModifiedDate();
        } catch(DataException de)
        {
            throw new WebDavInternalException(de);
        }
        return date;
    }

    public String getName()
    {
        String name = null;
        try
        {
            // Resources that are not Nameable yield null.
            if(resource instanceof Nameable) name = ((Nameable) resource).getName();
        } catch(DataException de)
        {
            throw new WebDavInternalException(de);
        }
        return name;
    }

    public IWebDavCollection getParentCollection() throws WebDavInsufficientPrivilegesException
    {
        WebDavCollection collection = null;
        try
        {
            // The container is wrapped with the same passport, so the constructor's access check
            // runs again for the parent.
            collection = new WebDavCollection(resource.getContainer(), passport);
        } catch(DataException de)
        {
            throw new WebDavInternalException(de);
        }
        return collection;
    }

    public String getPath()
    {
        try
        {
            // Path segments are joined with "/".
            return resource.getPathName("/");
        } catch(DataException de)
        {
            // The DataException is not attached to this exception.
            throw new WebDavInternalException();
        }
    }

    public boolean isCollection()
    {
        // Only folders count as collections; every other Folderable is a file.
        return (resource instanceof Folder);
    }

    public boolean isEqual(IWebDavResource resource)
    {
        boolean result = false;
        try
        {
            // The argument is cast to WebDavResource, and ids come from getUniqueId, which gives
            // null for resources that are not Unique.
            result = getUniqueId().equals(((WebDavResource) resource).getUniqueId());
        } catch(DataException de)
        {
            throw new WebDavInternalException(de);
        }
        return result;
    }

    public boolean isHidden()
    {
        boolean result = false;
        // Only folders can be hidden; every other resource reports false.
        if(resource instanceof Folder) result = ((Folder) resource).isHidden();
        return result;
    }

    public boolean isNullResource()
    {
        try
        {
            return WebDavUtil.isNullItem(resource);
        } catch(DataException de)
        {
            throw new WebDavInternalException(de);
        }
    }

    public void move(IWebDavCollection destinationCollection, String destinationName)
            throws WebDavInsufficientPrivilegesException, WebDavResourceAlreadyExistsException,
            WebDavResourceLockedException, WebDavOperationNotSupportedException
    {
        try
        {
            Folder destinationFolder = ((WebDavCollection) destinationCollection).getFolder();
            if(resource instanceof Folder)
            {
                // Same folder-only FOLDERS permission check as in copy.
                passport.getContentServerSession().getUser().checkPermission(destinationFolder, Permission.FOLDERS);
            }
            // The move keeps the current name; a rename follows as a separate edit only when the
            // destination name differs. If setName then throws, the item stays in the destination
            // under its old name.
            destinationFolder.moveItem(resource);
            if(!destinationName.equals(getName()))
            {
                setName(destinationName);
            }
        } catch(DataDuplicateItemNameException ddine)
        {
            throw new WebDavResourceAlreadyExistsException(ddine);
        } catch(ContentSecurityException cse)
        {
            throw new WebDavInsufficientPrivilegesException(cse);
        } catch(DataLockedException dle)
        {
            throw new WebDavResourceLockedException(dle);
        } catch(DataVersioningWrongUserException dvwue)
        {
            throw new WebDavResourceLockedException(dvwue);
        } catch(DataException de)
        {
            throw new WebDavInternalException(de);
        }
    }

    public void setName(String name) throws WebDavInsufficientPrivilegesException,
            WebDavResourceAlreadyExistsException, WebDavResourceLockedException, WebDavOperationNotSupportedException
    {
        // Renaming needs both interfaces: Nameable to set the name and Editable to open and save
        // the edit.
        if(resource instanceof Nameable && resource instanceof Editable)
        {
            Nameable namedObj = (Nameable) resource;
            Editable editObj = (Editable) resource;
            try
            {
                // The edit must be opened before setName and saved after it; the finally block
                // deals with an edit left open.
                editObj.edit();
                namedObj.setName(name);
                editObj.save();
            } catch(DataDuplicateItemNameException ddine)
            {
                throw new WebDavResourceAlreadyExistsException(ddine);
            } catch(DataEditPermissionDeniedException depde)
            {
                throw new WebDavInsufficientPrivilegesException(depde);
            } catch(DataVersioningWrongUserException dvwue)
            {
                throw new WebDavResourceLockedException(dvwue);
            } catch(DataException de)
            {
                throw new WebDavInternalException(de);
            } finally
            {
                try
                {
                    // Cancels any edit still open, so an exception from setName or save does not
                    // leave the item being edited. A DataException from cancel replaces any
                    // exception already in flight.
                    if(editObj.amEditing()) editObj.cancel();
                } catch(DataException de)
                {
                    throw new WebDavInternalException(de);
                }
            }
        } else
        {
            // Resources that cannot be both named and edited are refused outright.
            throw new WebDavOperationNotSupportedException("The resource cannot be renamed.");
        }
    }

    protected String getUniqueId() throws DataException
    {
        String id = null;
        // Resources that are not Unique get a null id.
        if(resource instanceof Unique)
        {
            id = ((Unique) resource).getUUID();
        }
        return id;
    }
}
