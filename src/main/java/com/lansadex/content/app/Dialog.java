/*
 * Base for dialogs opened from another application: each one runs as an application of its own on
 * the creating application's session and keeps that creator so subclasses can reach it, as the
 * default family dialog does for the site's template toolbox.
 */
package com.lansadex.content.app;

import com.lansadex.content.data.error.DataException;

//*****************************************************************************
//*****************************************************************************
//*****************************************************************************

/**
 * The super class for any dialog.
 */
public class Dialog extends Application
{
    //**************************************************************************
    //* Variables
    //**************************************************************************

    /**
     * The application that created this object.
     */
    protected final Application application;

    //**************************************************************************
    //* Constructor
    //**************************************************************************

    /**
     * Construct a dialog.
     */
    public Dialog(Application application)
        throws DataException
    {
        // Sharing the creator's session means the dialog acts for the same user, so permission
        // checks in subclasses see that user.
        super(application.session);
        this.application = application;
    }

    //**************************************************************************
    //* Access functions
    //**************************************************************************

    /**
     * Return my application.
     *
     * @return My application.
     */
    public Application getApplication()
    {
        return application;
    }
}
