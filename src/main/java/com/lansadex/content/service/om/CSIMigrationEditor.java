/*
 * Admin editor for object migration that returns a single CSIMigrationPage. The page is titled for
 * export or for import according to the namespace passed to initialize. initialize must run first,
 * because getPages reads the locale and namespace it stores. finalize returns the submitted values
 * as an array without changes.
 */
package com.lansadex.content.service.om;

import com.lansadex.content.StringResource;
import com.lansadex.remote.ServiceException;
import com.lansadex.remote.sci.IAdminEditor;
import com.lansadex.remote.sci.IAdminPage;
import com.lansadex.remote.sci.TypeNamespace;
import com.lansadex.remote.util.NamedValue;
import com.lansadex.remote.util.NamedValueMap;

import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CSIMigrationEditor
  implements IAdminEditor
{
  private ResourceBundle bundle;
  private Locale locale;
  private TypeNamespace namespace;
  private static final Log log = LogFactory.getLog(CSIMigrationEditor.class);

  public void initialize(String locale, TypeNamespace namespace, NamedValueMap parentInfo)
  {
    // Expects a locale string shaped like "en_us". The first two characters give the language, and
    // characters 3 and 4 give the country, uppercased to "US". A string shorter than five
    // characters throws StringIndexOutOfBoundsException.
    String language = locale.substring(0, 2); String country = locale.substring(3, 5).toUpperCase();
    this.locale = new Locale(language, country);
    this.namespace = namespace;
  }

  public IAdminPage[] getPages() throws ServiceException {
    IAdminPage[] pages = new IAdminPage[1];
    try {
      // Any namespace other than export is treated as import.
      boolean isExportNamespace = this.namespace.equals(TypeNamespace.NS_MIGRATION_EXPORT);
      // For both kinds of page, the instructions and help URL stay empty strings.
      String title = "";
      String instructions = "";
      String helpURL = "";
      boolean isImportPage = false;
      if (isExportNamespace) {
        title = StringResource.get("migration.export.title", this.locale);
      } else {
        title = StringResource.get("migration.import.title", this.locale);

        isImportPage = true;
      }
      CSIMigrationPage page = new CSIMigrationPage(title, instructions, helpURL, this.namespace, this.locale);
      // Only the import page gets setPageType(1); the export page is left without a setPageType
      // call.
      if (isImportPage) page.setPageType(1);
      pages[0] = page;
    }
    catch (Exception e) {
      log.error("GET PAGES ERROR:", e);
      if ((e instanceof ServiceException)) throw ((ServiceException)e);

    }

    return pages;
  }

  public NamedValue[] finalize(NamedValueMap pageInfo)
  {
    return pageInfo.toArray();
  }
}
