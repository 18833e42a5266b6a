/*
 * Edits the package settings of a portlet config, which are stored on the config as a keyed
 * attribute. initializeEdits creates a PackageConfigEdits, passes it to the superclass, then fills
 * its packageSettings from the stored attribute. Callers read a copy with getPackageEdits and can
 * change the parent folder with setPortletParentFolder. saveEdits then writes the settings back
 * onto the config before the superclass save runs.
 */
package com.lansadex.content.app;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.PortletConfig;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.content.util.portal.PortletTemplateId;

public class PackageConfigEditor extends PortletConfigEditor
{
    /**
     * This is the attribute key under which both static accessors read and write the settings
     * object on a PortletConfig.
     */
    private static final String PACKAGE_SETTINGS = "PackageSettings";

    public PackageConfigEditor( Session session, PortletTemplateId portletId ) throws DataException, ContentSecurityException
    {
        super( session, portletId );
    }
    
    public PackageConfigEditor(Session session, PortletConfig portletConfig) throws DataException, DoesNotExistException
    {
        super(session, portletConfig);
    }

    void initializeEdits() throws DataException
    {
        // initializes the portletEdits object
        PackageConfigEdits packageEdits = new PackageConfigEdits();
        super.initializeEdits(packageEdits);

        // initialize our member variable
        packageEdits.packageSettings = getPackageSettings();
        // A config that has no stored settings gets an empty PackageSettings, so later code that
        // reads packageSettings from the edits does not meet null.
        if (packageEdits.packageSettings == null)
        {
            packageEdits.packageSettings = new PackageSettings();
        }
    }

    public synchronized PackageConfigEdits getPackageEdits()
    {
        // Callers get the result of clone, not the edits field itself.
        return (PackageConfigEdits) edits.clone();
    }
    
    public synchronized void saveEdits() throws DataException
    {
        // The settings are placed on the config after confirmEditing and before super.saveEdits,
        // so they are already set when the superclass save runs.
        confirmEditing();

        // save the packageSettings
        setPackageSettings((PortletConfig)data, ((PackageConfigEdits)edits).packageSettings);

        super.saveEdits();
    }

    public PackageSettings getPackageSettings()
    {
        PackageSettings result = null;
        
        try
        {
            result = getPackageSettings((PortletConfig) data);
        }
        catch(DataException e)
        {
            // A DataException from the read is turned into an unchecked ContentRuntimeException,
            // so this method declares no checked exceptions.
            throw new ContentRuntimeException("com.lansadex.content.app.PackageConfigEditor: Error retrieving Package Settings");
        }
        
        return result;
    }

    public static PackageSettings getPackageSettings( PortletConfig packageConfig ) throws DataException
    {
        return ( PackageSettings )packageConfig.getKeyedAttribute( PACKAGE_SETTINGS );
    }
    
    public static void setPackageSettings(PortletConfig packageConfig, PackageSettings settings) throws DataException
    {
        packageConfig.setKeyedAttribute( PACKAGE_SETTINGS, settings );
    }

    public synchronized boolean setPortletParentFolder(Folder portletParentFolder)
    {
        boolean isFolderChanged;

        // Check if parent folder has been changed for the package
        Folder defaultPortletParentFolder = ((PackageConfigEdits) edits).packageSettings.getPortletParentFolder();
        try
        {
            // For example, with no stored folder the result is true. With a folder that has the
            // same ids the result is false, and with different ids it is true. A DataException
            // from the comparison also counts as a change. The new folder is stored in the edits
            // in every case.
            isFolderChanged = ((defaultPortletParentFolder == null) || !defaultPortletParentFolder.equalIds(portletParentFolder));
        }
        catch (DataException de)
        {
            isFolderChanged = true;
        }
        ((PackageConfigEdits) edits).packageSettings.setPortletParentFolder(portletParentFolder);        
        return isFolderChanged;
    }   
}
