/*
 * Base admin page that holds a title, instructions, image URI, help URI and locale. The
 * constructor sets them once and the getters return them unchanged. By default getContent yields
 * null markup and validatePage accepts any input, so subclasses override these to render controls
 * and check what the user submits.
 */
package com.lansadex.content.service.cws.sci;

import com.lansadex.remote.ServiceException;
import com.lansadex.remote.sci.IAdminPage;
import com.lansadex.remote.sci.ValidationException;
import com.lansadex.remote.util.NamedValueMap;

import java.util.Locale;

public class ContentServerAdminPage implements IAdminPage {
    protected String title;
    protected String instructions;
    protected String imageURI;
    protected String helpURI;
    protected Locale locale;

    protected ContentServerAdminPage(String title,
            String instructions,
            String helpURI,
            String imageURI,
            Locale locale) {
        this.title = title;
        this.instructions = instructions;
        this.helpURI = helpURI;
        this.imageURI = imageURI;
        this.locale = locale;
    }

    public String getTitle() throws ServiceException {
        return title;
    }

    public String getInstructions() throws ServiceException {
        return instructions;
    }

    public String getImageURI() throws ServiceException {
        return imageURI;
    }

    public String getHelpURI() throws ServiceException {
        return helpURI;
    }

    public String getContent(int errorCode, NamedValueMap pageResources) throws ServiceException {
        // No markup by default. Subclasses that render a page override this.
        return null;
    }

    public void validatePage(NamedValueMap pageResuorces) throws ValidationException, ServiceException {
        // do nothing
    }
}
