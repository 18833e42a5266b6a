/*
 * Admin editor for the crawler namespace. It parses the locale and opens a content server session
 * from the data source settings. It then offers a starting-point page and an options page that
 * share that locale. The session goes to the starting-point page, which shows a connection-failed
 * message when the session is null. Finalizing returns every submitted page resource unchanged, as
 * an array.
 */
package com.lansadex.content.service.cws.sci;

import com.lansadex.content.StringResource;
import com.lansadex.content.app.Session;
import com.lansadex.content.service.cws.CWSUtil;
import com.lansadex.remote.ServiceException;
import com.lansadex.remote.sci.IAdminEditor;
import com.lansadex.remote.sci.IAdminPage;
import com.lansadex.remote.sci.TypeNamespace;
import com.lansadex.remote.util.NamedValue;
import com.lansadex.remote.util.NamedValueMap;

import java.util.Locale;

public class CrawlerEditor implements IAdminEditor {

    private TypeNamespace typeNamespace;
    private Locale locale;
    private NamedValueMap dataSourceInfo;
    private Session csSession;
    public CrawlerEditor(String locale, TypeNamespace namespace, NamedValueMap pageResources) throws ServiceException {
        initialize(locale, namespace, pageResources);
    }

    public IAdminPage[] getPages() throws ServiceException {
        IAdminPage[] pages = null;
        
        // Any other namespace yields null instead of pages.
        if (typeNamespace == TypeNamespace.NS_CRAWL)
            pages = new IAdminPage[] { new CrawlerStartingPointPage(
                    	StringResource.get("sci.crawler.startingpoint.title",locale),
                    	StringResource.get("sci.crawler.startingpoint.instructions",locale),
                    	"pt_crawler_contentserver_mainsettings", 
                    	locale,
                    	csSession
                    		),
                    new CrawlerOptionsPage(
                            StringResource.get("sci.crawler.options.title",locale),
                            StringResource.get("sci.crawler.options.instructions",locale),
                            "pt_crawler_contentserver_crawloptions", 
                            locale
                        ) };
        
        return pages;
    }

    public void initialize(String locale, TypeNamespace typeNamespace, NamedValueMap dataSourceInfo) throws ServiceException {
        // Expects a locale string of at least five characters: a language, a separator, then a
        // country. For example, "en_us" gives language "en" and country "US". Shorter input throws
        // StringIndexOutOfBoundsException.
        String language = locale.substring(0,2);
        String country = locale.substring(3,5).toUpperCase();
        this.locale = new Locale(language, country);
        this.typeNamespace = typeNamespace;
        this.dataSourceInfo = dataSourceInfo;
        
        try {
            // If connecting fails in any way, csSession stays null and initialization still
            // succeeds.
            csSession = CWSUtil.getContentServerSession(dataSourceInfo);
        } catch (Exception ex){
        }
    }

    public NamedValue[] finalize(NamedValueMap pageResources) throws ServiceException {
        return pageResources.toArray();
    }
}
