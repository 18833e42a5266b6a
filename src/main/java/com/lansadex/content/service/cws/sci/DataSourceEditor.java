/*
 * Admin editor for the data source namespace. It parses the locale and offers a single login page
 * with a localized title and instructions. initialize does not use the namespace or page resources
 * passed to it, and finalize returns every page resource as an array.
 */
package com.lansadex.content.service.cws.sci;

import com.lansadex.content.StringResource;
import com.lansadex.remote.ServiceException;
import com.lansadex.remote.sci.IAdminEditor;
import com.lansadex.remote.sci.IAdminPage;
import com.lansadex.remote.sci.TypeNamespace;
import com.lansadex.remote.util.NamedValue;
import com.lansadex.remote.util.NamedValueMap;

import java.util.Locale;

public class DataSourceEditor implements IAdminEditor {
    Locale locale;
    public DataSourceEditor(String locale, TypeNamespace namespace, NamedValueMap pageResources) throws ServiceException {
        initialize(locale, namespace, pageResources);
    }

    public IAdminPage[] getPages() throws ServiceException {
        IAdminPage[] pages = null;
        pages = new IAdminPage[] { new DataSourceLoginPage(StringResource.get(
                "sci.datasource.login.title", locale), StringResource.get(
                "sci.datasource.login.instructions", locale),
                "pt_datasource_contentserver_mainsettings", null, locale)
        };
        return pages;
    }
    
    public void initialize(String locale, TypeNamespace namespace, NamedValueMap pageResources) throws ServiceException {
        // Same parsing as the crawler editor: "de_de" gives language "de" and country "DE". A
        // string shorter than five characters throws StringIndexOutOfBoundsException.
        String language = locale.substring(0, 2);
        String country = locale.substring(3,5).toUpperCase();
        this.locale = new Locale(language, country);
    }
    public NamedValue[] finalize(NamedValueMap pageResources) throws ServiceException {
        return pageResources.toArray();
    }
}
