/*
 * Supplies the admin editor for this data source. It offers a page only when it is initialized
 * under the crawl namespace, and that page is a FakeCrawlerWarningPage that rejects every
 * submission. initialize must run before getPages, because getPages reads the locale and namespace
 * that initialize stores. finalize returns the submitted page values as an array without changing
 * them.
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

public class FakeCrawlerEditor
  implements IAdminEditor
{
  Locale locale;
  TypeNamespace typeNamespace;

  public IAdminPage[] getPages()
    throws ServiceException
  {
    IAdminPage[] pages = new IAdminPage[0];
    // This is a reference comparison. Any other namespace, or a call made before initialize while
    // typeNamespace is still null, returns the empty array.
    if (this.typeNamespace == TypeNamespace.NS_CRAWL)
    {
      pages = new IAdminPage[] { new FakeCrawlerWarningPage(StringResource.get("sci.crawler.fake.title", this.locale), StringResource.get("sci.crawler.fake.instructions", this.locale), "pt_crawler_remote_mainsettings", this.locale) };
    }
    return pages;
  }

  public void initialize(String locale, TypeNamespace typeNamespace, NamedValueMap parentInfo)
    throws ServiceException
  {
    // The whole locale string becomes the language code. Unlike the migration editor, it is not
    // split into a language and a country.
    this.locale = new Locale(locale);
    this.typeNamespace = typeNamespace;
  }

  public NamedValue[] finalize(NamedValueMap pageInfo)
    throws ServiceException
  {
    return pageInfo.toArray();
  }
}
