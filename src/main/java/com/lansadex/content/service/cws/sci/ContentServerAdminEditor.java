/*
 * Picks an admin editor by type namespace and forwards page and finalize calls to it. The crawler
 * namespace gets a CrawlerEditor and the data source namespace a DataSourceEditor. initialize must
 * run first, because until then both forwarding methods return null.
 */
package com.lansadex.content.service.cws.sci;

import com.lansadex.remote.ServiceException;
import com.lansadex.remote.sci.IAdminEditor;
import com.lansadex.remote.sci.IAdminPage;
import com.lansadex.remote.sci.TypeNamespace;
import com.lansadex.remote.util.NamedValue;
import com.lansadex.remote.util.NamedValueMap;

public class ContentServerAdminEditor implements IAdminEditor {

    /**
     * Delegate chosen by initialize. It is null until the first successful initialize and is
     * replaced by each later one.
     */
    private IAdminEditor cwsEditor;

    public ContentServerAdminEditor() {
    }

    public IAdminPage[] getPages() throws ServiceException {
        if (cwsEditor != null)
            return cwsEditor.getPages();
        else
            return null;
    }

    public void initialize(String locale, TypeNamespace namespace, NamedValueMap pageResources) throws ServiceException {
        if (TypeNamespace.NS_CRAWL.equals(namespace))
            cwsEditor = new CrawlerEditor(locale, namespace, pageResources);
        else if (TypeNamespace.NS_DS.equals(namespace)) {
            cwsEditor = new DataSourceEditor(locale, namespace, pageResources);
        } else {
            // Any other namespace fails here and leaves the previous delegate in place.
            throw new IllegalStateException("Unhandled namespace: " + namespace);
        }
    }

    public NamedValue[] finalize(NamedValueMap pageResources) throws ServiceException {
        if (cwsEditor != null)
            return cwsEditor.finalize(pageResources);
        else
            return null;
    }
}
