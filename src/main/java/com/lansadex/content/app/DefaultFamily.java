package com.lansadex.content.app;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.AttributeKeys;
import com.lansadex.content.data.Family;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.error.ContentSecurityException;

//*****************************************************************************
//****************************************************************************
//*****************************************************************************

/**
 * An object that manages the default family, typically for a folder.
 */
public class DefaultFamily
    extends Dialog
{
    //**************************************************************************
    //* Variables
    //**************************************************************************

    /**
     * The folder
     */
    private final Folder folder;

    //**************************************************************************
    //* Constructor
    //**************************************************************************

    /**
     * Construct a default family object.
     *
     * @param application The application that created this object.
     * @param folder The folder to work with.
     * @throws DataException
     */
    public DefaultFamily(Application application, Folder folder)
        throws ContentSecurityException, DataException
    {
        // The folder is stored even when null, and only an error line is printed; later calls on a
        // null folder throw.
        super(application);
        this.folder = folder;
        // FOLDERS permission is required on the folder; a denied check throws from the
        // constructor.
        if (folder != null)
            session.getUser().checkPermission(folder, Permission.FOLDERS);
        else
            ContentSystem.err.println("ERROR: folder is null in DefaultFamily!");
    }
    
    //**************************************************************************
    //* Operations
    //**************************************************************************

    /**
     * Return the current family name, or null if the folder does not have
     * a default family attribute. Return the empty string if the attribute
     * is set to no default family.
     *
     * @return The current family name, or null if it does not have one.
     */
    public String getFamily()
        throws DataException
    {
        // Three results: null when no attribute is set, "" when it is set to no family, or the
        // family name.
        String name = null;
        if (folder.hasKeyedAttribute(AttributeKeys.DEFAULT_FAMILY))
        {
            Object obj = folder.getKeyedAttribute(AttributeKeys.DEFAULT_FAMILY);
            if (obj != null)
            {
                name = ((Family) obj).getFamilyName();
            }
            else
            {
                // A null value stored under the key means the folder was explicitly given no
                // default family.
                name = ""; // the folder is set to have no default family
            }
        }
        return name;
    }

    /**
     * Set the default family.
     *
     * @param name The new family name, or null to clear it, or the empty string to set no default.
     */
    public void setFamily(String name)
        throws DataException
    {
        // The folder is put into edit mode before any change, then saved and released at the end.
        folder.edit();
        if (name == null)
        {
            if (folder.hasKeyedAttribute(AttributeKeys.DEFAULT_FAMILY))
            {
                folder.removeKeyedAttribute(AttributeKeys.DEFAULT_FAMILY);
            }
        }
        else
        {
            Family family = null;
            // An empty name stores a null family, which getFamily reads back as "".
            if (!"".equals(name))
            {
                family = application.getSite().getTemplateToolbox().getFamily(name);
            }
            folder.setKeyedAttribute(AttributeKeys.DEFAULT_FAMILY, family);
        }
        folder.save();
        // Cancel after save releases edit mode on the folder.
        folder.cancel();
    }

}
