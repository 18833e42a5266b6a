/*
 * Builds the HTML, inline JavaScript and rich-text control setup that render a content item's
 * properties, version history and version comparisons in the editor page. A helper instance is
 * created per request and captures the image, help and stylesheet URIs, the browser, the locale
 * and whether the item is being edited. Its inner item classes read those fields through the
 * enclosing instance. getPropertyUiItem picks a PropertyUiItem subclass by property type, and each
 * item's getHtml writes a begin, body and end fragment into one buffer, with form field names
 * built from the property's position. The nested IndexLanguages class keeps static tables and
 * cached per-locale orderings of indexing languages for a language select box. Static flags read
 * from system properties at class load decide which rich-text toolbar buttons and menus exist.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.ContentItemEdits;
import com.lansadex.content.app.ContentItemPortalEditor;
import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.ArchivedVersion;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.EnumeratedType;
import com.lansadex.content.data.FilePropertyValue;
import com.lansadex.content.data.ImagePropertyValue;
import com.lansadex.content.data.PrimaryType;
import com.lansadex.content.data.SelectionList;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.Version;
import com.lansadex.content.data.VersionEvent;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.management.MBeanServerStartup;
import com.lansadex.content.mbeans.portal.PortalConnectorImplMBean;
import com.lansadex.content.service.webdav.WebDavApplications;
import com.lansadex.content.service.webdav.WebDavServerObjectVendor;
import com.lansadex.content.util.portal.PortalGateway;
import com.lansadex.jscontrols.UIMode;
import com.lansadex.jscontrols.action.JSJavaScriptAction;
import com.lansadex.jscontrols.common.JSHorizontalAlignment;
import com.lansadex.jscontrols.common.JSImage;
import com.lansadex.jscontrols.form.JSRichTextControl;
import com.lansadex.jscontrols.form.JSRichTextToken;
import com.lansadex.jscontrols.menu.JSCascadingMenuItem;
import com.lansadex.jscontrols.menu.JSContextMenu;
import com.lansadex.jscontrols.menu.JSDividerMenuItem;
import com.lansadex.jscontrols.menu.JSMenu;
import com.lansadex.jscontrols.menu.JSMenuItem;
import com.lansadex.jscontrols.menu.JSSelectMenu;
import com.lansadex.jscontrols.menu.JSSimpleMenuItem;
import com.lansadex.jscontrols.toolbar.JSToolbarDivider;
import com.lansadex.jscontrols.toolbar.JSToolbarItem;
import com.lansadex.jscontrols.toolbar.JSToolbarMenuButton;
import com.lansadex.openfoundation.internationalization.XPLocale;
import com.lansadex.util.http.BrowserInfo;
import com.lansadex.util.http.HttpUtil;
import com.lansadex.util.http.URLEncoder;
import com.lansadex.xpshared.jsutil.JSComponent;
import com.lansadex.xpshared.jsutil.JSRegistry;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class generates the snippets of HTML and other information used to
 * create the Content Editor user interface. It should not contain events specific
 * to the ContentItemEditor class
 *
 */
public class CIEditorUiHelper
{
  private static final Log LOG = LogFactory.getLog(CIEditorUiHelper.class);

  /**
   * Holds static language tables that the static initializer at the end of this class fills in a
   * fixed order. init fills the fixed code list first; discoverCSLocales runs after it because it
   * depends on that list through getLanguageCodeFromLocale. The alphabetical ordering for each
   * locale is computed on first use and cached in bundleToLanguageOrderMap, keyed by the bundle's
   * locale string.
   */
  public static class IndexLanguages
  {
    /**
     * Prefix of the resource key for a language's localized name; the full key is this prefix
     * followed by the code. A bundle that lacks the key for a code hides that language from the
     * select box, and the sort falls back to comparing the raw code.
     */
    private static final String DOCUMENT_LANGUAGE_BUNDLE_KEY = "Document_Languages_";
    /**
     * These two regional codes are the only Chinese entries in the list and are also the only
     * results of getLanguageCodeFromChineseLocale, so the mapping and the list stay consistent.
     */
    private static final String CHINESE_TRADITIONAL = "zh-tw";
    private static final String CHINESE_SIMPLIFIED = "zh-cn";

    /**
     * This List contains the identifiers of all possible indexing languages.
     * The order of the elements is determined when the List is initialized.
     * The position of a particular language code in the List is arbitrary, and should not be relied upon for sorting the elements.
     */
    private static List allLanguageCodesList;

    /**
     * According to the localized strings provided by Content Server, this List stores which locales are supported.
     * The order of this List is currently unknown, and may be dependent on the JVM implementation.
     * Don't rely on this order!
     */
    private static List csLocaleList;

    /**
     * This Map holds the Locale filenames (non-English) mapped to the corresponding document language
     *
     */
    private static Map documentLanguageToCSLocaleMap;

    /**
     * This map is used to order the document languages based on the properties bundle
     * associated with the locale.  Each entry in it maps a locale to a list of
     * integers identifying the IndexLanguages.allLanguageCodesList elements in a
     * particular order.
     */

    private static HashMap bundleToLanguageOrderMap = new HashMap(50);

    /**
     * This provides the available indexing languages as ISO codes.
     */
    private static void init()
    {
      // The cached index arrays store list positions. Inserting, removing or reordering a code
      // here therefore changes the meaning of every cached ordering, so the list must only be
      // built here, before any ordering is computed. The explicit index++ positions give the same
      // result as plain appends.
      int index = 0;
      // The capacity matches the 61 codes added below.
      allLanguageCodesList = new ArrayList(61);
      allLanguageCodesList.add(index++, "af"); //Afrikaans
      allLanguageCodesList.add(index++, "sq"); //Albanian
      allLanguageCodesList.add(index++, "ar"); //Arabic
      allLanguageCodesList.add(index++, "eu"); //Basque
      allLanguageCodesList.add(index++, "be"); //Belarusian
      allLanguageCodesList.add(index++, "bn"); //Bengali
      allLanguageCodesList.add(index++, "bg"); //Bulgarian
      allLanguageCodesList.add(index++, "ca"); //Catalan
      // Chinese appears only as two regional codes and never as plain zh. A zh locale therefore
      // never matches the list directly and is routed through getLanguageCodeFromChineseLocale.
      allLanguageCodesList.add(index++, CHINESE_SIMPLIFIED);        //Chinese
      allLanguageCodesList.add(index++, CHINESE_TRADITIONAL);
      allLanguageCodesList.add(index++, "kw"); //Cornish
      allLanguageCodesList.add(index++, "hr"); //Croatian
      allLanguageCodesList.add(index++, "cs"); //Czech
      allLanguageCodesList.add(index++, "da"); //Danish
      allLanguageCodesList.add(index++, "nl"); //Dutch
      allLanguageCodesList.add(index++, "en"); //English
      allLanguageCodesList.add(index++, "eo"); //Esperanto
      allLanguageCodesList.add(index++, "et"); //Estonian
      allLanguageCodesList.add(index++, "fo"); //Faeroese
      allLanguageCodesList.add(index++, "fi"); //Finnish
      allLanguageCodesList.add(index++, "fr"); //French
      allLanguageCodesList.add(index++, "de"); //German
      allLanguageCodesList.add(index++, "gl"); //Galician
      allLanguageCodesList.add(index++, "el"); //Greek
      allLanguageCodesList.add(index++, "he"); //Hebrew
      // Hebrew is stored only as he. The legacy code iw is translated to he in both
      // getSelectOptionsHTML and getLanguageCodeFromLocale, because iw itself never appears in the
      // list.
      allLanguageCodesList.add(index++, "hi"); //Hindi
      allLanguageCodesList.add(index++, "hu"); //Hungarian
      allLanguageCodesList.add(index++, "is"); //Icelandic
      allLanguageCodesList.add(index++, "id"); //Indonesian
      allLanguageCodesList.add(index++, "ga"); //Irish
      allLanguageCodesList.add(index++, "it"); //Italian
      allLanguageCodesList.add(index++, "ja"); //Japanese
      allLanguageCodesList.add(index++, "kl"); //Kalaallisut
      allLanguageCodesList.add(index++, "kok"); //Konkani
      allLanguageCodesList.add(index++, "ko"); //Korean
      allLanguageCodesList.add(index++, "lv"); //Latvian
      allLanguageCodesList.add(index++, "lt"); //Lithuanian
      allLanguageCodesList.add(index++, "mk"); //Macedonian
      allLanguageCodesList.add(index++, "mt"); //Maltese
      allLanguageCodesList.add(index++, "gv"); //Manx
      allLanguageCodesList.add(index++, "mr"); //Marathi
      allLanguageCodesList.add(index++, "nb"); //Norwegian
      allLanguageCodesList.add(index++, "nn"); //Norwegian Nynorsk
      allLanguageCodesList.add(index++, "fa"); //Persian (Farsi)
      allLanguageCodesList.add(index++, "pl"); //Polish
      allLanguageCodesList.add(index++, "pt"); //Portuguese
      allLanguageCodesList.add(index++, "ro"); //Romanian
      allLanguageCodesList.add(index++, "ru"); //Russian
      allLanguageCodesList.add(index++, "sr"); //Serbian
      allLanguageCodesList.add(index++, "sh"); //Serbo-Croatian
      allLanguageCodesList.add(index++, "sk"); //Slovak
      allLanguageCodesList.add(index++, "sl"); //Slovenian
      allLanguageCodesList.add(index++, "es"); //Spanish
      allLanguageCodesList.add(index++, "sw"); //Swahili
      allLanguageCodesList.add(index++, "sv"); //Swedish
      allLanguageCodesList.add(index++, "ta"); //Tamil
      allLanguageCodesList.add(index++, "te"); //Telugu
      allLanguageCodesList.add(index++, "th"); //Thai
      allLanguageCodesList.add(index++, "tr"); //Turkish
      allLanguageCodesList.add(index++, "uk"); //Ukrainian
      allLanguageCodesList.add(index++, "vi"); //Vietnamese
    }

    /**
     * Returns an array whose element i is the list position of the language that sorts i-th under
     * the bundle locale's collation. Example: if Albanian's localized name sorts first for some
     * locale, element 0 holds 1, the position of sq. Bundles whose locales print the same way
     * share one cached array.
     */
    private static Integer[] getAlphabeticOrderIndex(ResourceBundle csStringBundle)
    {
      /** Maintain a hash of bundle to language order map so it only
          needs to be computed once for each locale. */

      // if the array associated with this particular bundle does not exist, create it now
      String hashKey = getHashKey(csStringBundle);
      // The sort fetches two display names for every comparison, so it runs only when this bundle
      // locale has no cached array yet; later calls for the same locale only do a map lookup.
      if (!bundleToLanguageOrderMap.containsKey(hashKey))
      {
        addAlphabeticOrderIndexToHashMap(csStringBundle);
      }

      // The result is read back from the map rather than taken from the add step, so the first
      // call and every later call return the same stored array object.
      return retrieveAlphabeticOrderIndexFromHashMap(csStringBundle);
    }

    /**
     * Callers reach this only through getAlphabeticOrderIndex, which guarantees the entry exists.
     * A direct call for a locale that was never added would get null from the map.
     */
    private static Integer[] retrieveAlphabeticOrderIndexFromHashMap(ResourceBundle csStringBundle)
    {
      String hashKey = getHashKey(csStringBundle);
      return (Integer[]) bundleToLanguageOrderMap.get(hashKey);
    }

    /**
     * Helper method to add the arrays containing an alphabetical order of the
     * document languages based on the localized names to the static hash map
     * of bundles to arrays.
     *
     * This array will be used for sorting the document langauges in the drop-
     * down menu according to the display name if the language name.
     */
    private static void addAlphabeticOrderIndexToHashMap(ResourceBundle csStringBundle)
    {
      String hashKey = getHashKey(csStringBundle);

      // Create an array of Integers indexing the ordered array elements of allLanguageCodesList
      // Initialize numerically
      Integer[] indexArray = new Integer[allLanguageCodesList.size()];
      // Starts as the identity 0..60 so that, after sorting, each element still names a position
      // in allLanguageCodesList rather than holding a language code itself.
      for (int i = 0; i < indexArray.length; i++) {
        indexArray[i] = new Integer(i);
      }

      // Sort the array using a custom comparator
      IndexLanguages.sortIndexArray(indexArray,csStringBundle);


      // put the array in the hashmap
      bundleToLanguageOrderMap.put(hashKey,indexArray);
    }

    /**
     * Helper method to compute the Hash key to use for this bundle.
     *
     * @param csStringBundle The ResourceBundle for which we need to create a key
     * @return The String containing the hash key to use */
    private static String getHashKey(ResourceBundle csStringBundle) {
      // Keys on the bundle's own locale, which ResourceBundle reports as the locale of the bundle
      // actually loaded. That can be broader than the locale requested, so different requests
      // resolving to the same bundle reuse one cached order.
      Locale locale = csStringBundle.getLocale();
      return locale.toString();
    }

    /**
     * Helper method to order the indices in anIndexArray representing ordered elements allLanguageCodesList
     *
     * @param anIndexArray Array of Integer objects representing ordered indices in allLanguageCodesList
     */
    private static void sortIndexArray(Integer[] anIndexArray, ResourceBundle csStringBundle) {

      // Comparator for document languages based on the GUI displayeed names.
      class DocumentLanguageIndexComparator implements Comparator {
        private ResourceBundle csStringBundle;
        private Collator collator;

        /**
         * A Collator for the bundle's locale orders names by that locale's rules rather than by
         * raw char values, so accented and non-Latin names sort as readers of that language
         * expect.
         */
        DocumentLanguageIndexComparator(ResourceBundle b) {
          this.csStringBundle = b;
          Locale locale = b.getLocale();
          collator = Collator.getInstance(locale);
        }

        public int compare (Object X, Object Y)
        {
          int x = ((Integer)X).intValue();
          int y = ((Integer)Y).intValue();

          String xLanguageCode = (String)allLanguageCodesList.get(x);
          String yLanguageCode = (String)allLanguageCodesList.get(y);

          String xLanguageName = getDisplayName(xLanguageCode,csStringBundle);
          String yLanguageName = getDisplayName(yLanguageCode,csStringBundle);
          // A language with no localized name is compared by its code, which keeps the ordering
          // total. Such languages are dropped later when the select box is built, so their
          // position only matters for the sort itself.
          if (xLanguageName == null) xLanguageName = xLanguageCode;
          if (yLanguageName == null) yLanguageName = yLanguageCode;

          //use collator to do the comparison to localize for non-English locales
          return(collator.compare(xLanguageName,yLanguageName));
        }
      }

      Comparator comparator = new DocumentLanguageIndexComparator(csStringBundle);
      // Arrays.sort on an object array is stable, so languages whose names collate as equal keep
      // their relative list order in the cached array.
      Arrays.sort(anIndexArray, comparator);

    }


    /**
     * Discover the locales currently supported by the available string resource bundles
     *
     */
    private static void discoverCSLocales()
    {
      // Probes every locale the JVM offers through StringResource.getResourceBundle and keeps each
      // distinct resulting bundle locale once. The list therefore reflects the translations that
      // actually resolve, and many requested locales collapse onto the same bundle.
      csLocaleList = new ArrayList(50);
      Set localeSet = new HashSet();
      Locale[] allLocales = Locale.getAvailableLocales();
      int numLocales = allLocales.length;

      for(int i = 0; i < numLocales; i ++)
      {
        Locale nextLocale = allLocales[i];
        ResourceBundle bundle = StringResource.getResourceBundle(nextLocale);
        Locale bundleLocale = bundle.getLocale();
        String bundleLocaleDescription = bundleLocale.toString();
        // Deduplicates on the locale's string form, the same form getHashKey uses, so the two
        // tables agree on what counts as one locale.
        if(! localeSet.contains(bundleLocaleDescription))
        {
          csLocaleList.add(bundleLocale);
          localeSet.add(bundleLocaleDescription);
        }
      }

      // now create globalized name map
      int numCSLocales = csLocaleList.size();
      // Maps each bundle locale's document language code back to that locale. When two bundle
      // locales yield the same code, for example zh_CN and zh_SG both giving zh-cn, the later one
      // in list order replaces the earlier. A bundle locale with no language is stored under the
      // DefaultIndexLanguage code.
      documentLanguageToCSLocaleMap = new HashMap(numCSLocales);

      for(int i = 0; i < numCSLocales; i ++)
      {
        Locale nextCSLocale = (Locale)csLocaleList.get(i);

        String documentLanguage = getLanguageCodeFromLocale(nextCSLocale);

        documentLanguageToCSLocaleMap.put(documentLanguage, nextCSLocale);
      }

    }

    /**
     * Generates the <select> element with all possible index languages
     *
     * @param strSelectedLang           The default selected language
     * @param elementName               The name of the element to be generated
     * @param csStringBundle            The string bundle where the language options names will be retrieved.
     * @param isDisabled                Whether the select will be disabled
     * @return                          Returns the entire SELECT element complete with all possible langauge options.
     * @throws Exception                Thrown if a serious error occurs at this point.
     */
    public static String getSelectOptionsHTML(String strSelectedLang,
      String elementName, ResourceBundle csStringBundle, boolean isDisabled) throws Exception
    {
      // Normalizes the selected code before matching. Null becomes en, iw in any letter case
      // becomes he, and any code that is not among the 61 codes becomes en. As a result at most
      // one option can carry SELECTED; none will if the chosen code has no localized name in this
      // bundle.
      if (null == strSelectedLang)
      {
        strSelectedLang = "en";
      }
      // Only this test lowercases the code. The list lookup below is case-sensitive, so IW becomes
      // he but FR is not found and falls back to en.
      if ("iw".equals(strSelectedLang.toLowerCase()))
      {
        strSelectedLang = "he";
      }

      if (!allLanguageCodesList.contains(strSelectedLang))
      {
        strSelectedLang = "en";
      }

      StringBuffer buffer = new StringBuffer(400);
      String disabled = isDisabled ? "disabled" : "";
      buffer.append("<select name=\"" + elementName + "\" onChange=\"setChanged()\" class=\"formSelectText\"" + disabled + ">\n");

      // Iterates over display positions, not list positions. getLanguageCodeFromIndex maps each
      // display position through the locale's cached alphabetical order, so the options come out
      // sorted by localized name.
      int numLanguagesToShow = allLanguageCodesList.size();

      //show all supported languages
      for(int i = 0; i < numLanguagesToShow; i++)
      {
        String nextLanguageCode = getLanguageCodeFromIndex(i, csStringBundle);

        if (!"iw".equals(nextLanguageCode))
        {
          //getDisplayName returns null when the name is missing.
          String languageDisplayName = getDisplayName(nextLanguageCode, csStringBundle);

          //if the name doesn't exist for a provided option, don't show it.  Just skip it.
          if (null != languageDisplayName)
          {
            // The selected comparison uses the normalized code. A stored value of iw therefore
            // marks the he option.
            buffer.append( "<OPTION VALUE=\"" + nextLanguageCode + "\"");
            if( nextLanguageCode.equals(strSelectedLang) )
            {
              buffer.append( " SELECTED");
            }
            buffer.append( ">" + languageDisplayName + "</OPTION>\n");
          }
        }
      }
      buffer.append("</select>\n");
      return buffer.toString();

    }

    /**
     * This decides the default language based on the locale provided to CIEditorUIHelper.  This
     * does very basic mapping to the root language.  If the locale provided to CIEditorUIHelper
     * was nl zh-cn, just see if that is in the list.  If the locale was nl, just check "nl".
     *
     * This should not be used on the mapped values generated by other mapping functions, since
     * they may contain extra info like variants or encoding.
     *
     * @param locale
     * @return
     */
    public static String getLanguageCodeFromLocale(Locale locale)
    {
      // Only the language part of the locale is checked first; the country matters only for
      // Chinese.
      String localeLanguage = locale.getLanguage();
      //check for null, empty string.
      if (null == localeLanguage || 0 == localeLanguage.length())
      {
        // A locale with no language uses the DefaultIndexLanguage property, with en passed as the
        // fallback value.
        return ContentSystem.getProperty("DefaultIndexLanguage", "en");
      }
      // Examples: pt_BR gives pt because pt is listed. zh_HK has language zh, which is not listed
      // on its own, so it goes to the Chinese mapping and gives zh-tw. A language outside the list
      // and not iw gives the configured default.
      if (allLanguageCodesList.contains(localeLanguage))
      {
        return localeLanguage;
      }
      else if ("zh".equalsIgnoreCase(localeLanguage))
      {
        return getLanguageCodeFromChineseLocale(locale);
      }
      else if ("iw".equalsIgnoreCase(localeLanguage))
      {
        // Java's Locale can report Hebrew under the legacy code iw, which is not in the list, so
        // it is mapped to he explicitly here.
        return "he";
      }
      else
      {
        //there's no easy mapping that can be determined, so return a safe known
        //mapping specifed in the properties.
        return ContentSystem.getProperty("DefaultIndexLanguage", "en");
      }

    }

    /**
     * This method allows getting access to the bundle associated with the given
     * document language.  If the bundle is not available, a bundle closest to the
     * browser locale will be supplied.  If no such bundle is available, the default
     * provided by java will be supplied.
     *
     * @param languageCode
     * @return
     */
    public static ResourceBundle getBundleFromLanguageCode (String languageCode)
    {
      // Looks up the bundle locale discovered for this code. An unknown code, or one for which no
      // bundle locale was discovered, falls back to the JVM default locale rather than anything
      // from the request, and StringResource then resolves the bundle for that locale.
      Locale locale = (Locale)documentLanguageToCSLocaleMap.get(languageCode);

      if (null == locale)
      {
        locale = Locale.getDefault();
      }
      ResourceBundle bundle = StringResource.getResourceBundle(locale);

      return bundle;
    }

    /**
     * There's a particular mapping done here to look at the country code for chinese locales to find the
     * appropriate {@link ContentSystem} DocumentLanguage to return.  This allows
     * any Chinese language to find it's way to either simplified chinese or traditional chinese.
     *
     * @param locale
     * @return
     */
    public static String getLanguageCodeFromChineseLocale(Locale locale)
    {
      // Only the country decides, and the match ignores case: CN and SG give simplified; MO, HK
      // and TW give traditional. A zh locale without a country, such as Locale.CHINESE, reaches
      // the final branch and also gets zh-tw.
      String localeCountry = locale.getCountry();
      if ("MO".equalsIgnoreCase(localeCountry))
      {
        //macao is traditional chinese
        return CHINESE_TRADITIONAL;
      }
      else if ("CN".equalsIgnoreCase(localeCountry))
      {
        //china is simplified
        return CHINESE_SIMPLIFIED;
      }
      else if ("HK".equalsIgnoreCase(localeCountry))
      {
        //hong kong is traditional
        return CHINESE_TRADITIONAL;
      }
      else if ("SG".equalsIgnoreCase(localeCountry))
      {
        //singapore is simplified
        return CHINESE_SIMPLIFIED;
      }
      else if ("TW".equalsIgnoreCase(localeCountry))
      {
        //taiwan is traditional
        return CHINESE_TRADITIONAL;
      }
      else
      {
        //unknown variant, so run with traditional
        return CHINESE_TRADITIONAL;
      }
    }

    /**
     * Translates a display position into a language code. Position i reads the i-th element of the
     * locale's sorted index array, which holds a list position, and returns the code stored there.
     * The index must lie in 0..60 because the array has one element per list entry.
     */
    private static String getLanguageCodeFromIndex(int index, ResourceBundle csStringBundle) {

      // Get the ordered indices into allLanguageCodesList
      Integer[] alphabeticIndexArray = getAlphabeticOrderIndex(csStringBundle);
      Integer mappedIndexHolder = alphabeticIndexArray[index];
      int mappedIndex = mappedIndexHolder.intValue();

      // Get the code associated with that index
      return (String)allLanguageCodesList.get(mappedIndex);

    }

    /**
     * Helper method with added try/catch
     *
     * @param languageCode
     * @param csStringBundle
     * @return the localized language name, or null if it is missing
     */
    private static String getDisplayName(String languageCode, ResourceBundle csStringBundle) {
      // ResourceBundle.getString throws MissingResourceException when the key is absent. Catching
      // every exception turns that into null, which the select box treats as "hide this language"
      // and the comparator treats as "sort by code".
      String languageDisplayName = null;
      try {
        languageDisplayName = csStringBundle.getString(
        DOCUMENT_LANGUAGE_BUNDLE_KEY + languageCode);

      } catch(Exception e) {
        // Don't care
      }

      return languageDisplayName;
    }

    //static constructor
    static
    {
      // init must run before discoverCSLocales, because discoverCSLocales calls
      // getLanguageCodeFromLocale, which reads allLanguageCodesList. bundleToLanguageOrderMap is
      // already created at this point because its declaration comes earlier in the class text.
      init();
      discoverCSLocales();
    }
  }

  /**
   * Shared by all helper instances and created lazily the first time a LongTextUiItem initializes
   * a control. Its single ServerRef string is looked up only once, so every later control receives
   * the text resolved at that moment.
   */
  private static Properties sRTCStrings = null;
  /**
   * The URI fields are filled from PortalClient in the constructor. Image file names are appended
   * to them directly, as in contentImageUri + "spacer.gif", so each URI must already end with
   * whatever separator the file name needs.
   */
  protected String imageUri = "";
  protected String helpUri = "";
  protected String contentImageUri ="";
  protected String portalImageUri = "";
  protected String stylesheetUri = "";
  protected String userAgent = "" ;
  /**
   * Copied into each PropertyUiItem's amEditing when the item is constructed. Changing it later
   * does not affect items that already exist.
   */
  public boolean editingItem = false;
  /**
   * Never null after construction, because the constructor falls back to the request locale. It
   * drives date and time formatting, the date picker's first day of week and its locale argument.
   */
  public Locale locale = null;
  protected BrowserInfo browserInfo = null;
  protected com.lansadex.jscontrols.util.BrowserInfo jsBrowserInfo = null;
  /**
   * Holds Integer positions of properties that are required but have no value. It must be set
   * before items are built, because PropertyUiItem reads it in its constructor; a match adds bit 4
   * to the item's attribute.
   */
  public List missingRequiredList = null; //list of properties in the set that are flagged as required
  /**
   * Used by FileUiItem to URL-encode the file name for the download call. If this encoding is
   * unsupported, the name is escaped with JavaScript.escape instead.
   */
  public String charEncoding = "UTF-8";


  /**
   * Read once at class load, with false passed as the fallback. While this is false, long-text
   * properties always render as plain textareas, even when a rich-text control was supplied.
   */
  static final boolean useEditableDiv = ContentSystem.getBoolProperty("UseIELongTextControl", false);

  /**
   * Switches for the rich-text toolbar and context menus, each read once at class initialization
   * with true passed as the fallback. Because they are static finals, changing the property needs
   * the class to be loaded again. They are consulted only the first time each control is
   * initialized.
   */
  public static final boolean showSourceMode = ContentSystem.getBoolProperty("LTCShowSourceViewButton", true);
  public static final boolean showFormatSourceButton = ContentSystem.getBoolProperty("LTCShowFormatSourceButton", true);
  public static final boolean showLinkButtons = ContentSystem.getBoolProperty("LTCShowHyperlinkButtons", true);
  public static final boolean showFontControls = ContentSystem.getBoolProperty("LTCShowFontControls", true);
  public static final boolean showForeColorButton = ContentSystem.getBoolProperty("LTCShowForeColorButton", true);
  public static final boolean showBackColorButton = ContentSystem.getBoolProperty("LTCShowBackColorButton", true);
  public static final boolean showStylesButtons = ContentSystem.getBoolProperty("LTCShowStylesButtons", true);
  public static final boolean showAlignmentButtons = ContentSystem.getBoolProperty("LTCShowAlignmentButtons", true);
  public static final boolean showIndentButtons = ContentSystem.getBoolProperty("LTCShowIndentButtons", true);
  public static final boolean showListButtons = ContentSystem.getBoolProperty("LTCShowListButtons", true);
  public static final boolean showMarginsButton = ContentSystem.getBoolProperty("LTCShowMarginsButton", true);
  public static final boolean showTablesButton = ContentSystem.getBoolProperty("LTCShowTablesButton", true);
  public static final boolean showImagesButton = ContentSystem.getBoolProperty("LTCShowImagesButton", true);
  public static final boolean showUploadButton = ContentSystem.getBoolProperty("LTCShowUploadButton", true);
  public static final boolean showUndoRedoButtons = ContentSystem.getBoolProperty("LTCShowUndoRedoButtons", true);
  public static final boolean showPortalTagButton = ContentSystem.getBoolProperty("LTCShowPortalTagButton", true);
  public static final boolean showBasicContextMenu = ContentSystem.getBoolProperty("LTCShowBasicContextMenu", true);
  public static final boolean showTableContextMenu = ContentSystem.getBoolProperty("LTCShowTableContextMenu", true);

  public static final boolean formatSource = ContentSystem.getBoolProperty("LTCFormatSource", true);

  /**
   * Written as a literal true or false argument into the page's OpenUploadRTCImage calls;
   * areURLsRelativeToRoot is handed to each rich-text control as a Boolean.
   */
  public static final boolean useRelativeURLs = ContentSystem.getBoolProperty("LTCUseRelativeURLs", true);
  public static final boolean areURLsRelativeToRoot = ContentSystem.getBoolProperty("LTCAreURLsRelativeToRoot", false);

  // gateway web services URL, used for the Web Folders in-place editing.
  public static String gatewayWebServiceCSBaseURL = null;

  /**
   *
   * @param request
   * @param response
   * @param editingItem
   * @param locale
   */
  public CIEditorUiHelper(
    HttpServletRequest request,
    HttpServletResponse response,
    boolean editingItem,
    Locale locale)
  {
    // Captures everything the item classes need from the request and response up front: the help,
    // image, content-image, portal-image and stylesheet URIs, the User-Agent header and the
    // locale. The inner items then render from these fields alone.
    this.helpUri = PortalClient.getHelpUrl(request, response);
    this.imageUri = PortalClient.getImageServerUri(request, response);
    this.contentImageUri = PortalClient.getContentImagesUri(imageUri);
    this.portalImageUri = PortalClient.getPortalImagesUri(imageUri);
    this.stylesheetUri = PortalClient.getPortalStylesheetUri(request, response);
    this.userAgent = request.getHeader("User-Agent");
    this.editingItem = editingItem;
    // An explicit locale wins; null means the locale the browser asked for, as reported by the
    // request.
    this.locale = (locale == null) ? request.getLocale() : locale;
    this.browserInfo = new BrowserInfo(userAgent);
    // Two different BrowserInfo types parse the same User-Agent: one answers the helper's own
    // capability checks, and the other is handed to the rich-text control.
    this.jsBrowserInfo = new com.lansadex.jscontrols.util.BrowserInfo(userAgent);

    // The gateway base URL is computed by whichever helper is constructed first and is kept in the
    // static field for every later helper. Flags, community id and user id are all set to 0 on the
    // gateway before the ContentServerUrl property is passed through gateway().
    if (gatewayWebServiceCSBaseURL == null) {
      PortalConnectorImplMBean portalConnector = MBeanServerStartup.getPortalConnector();
      PortalGateway gateway = portalConnector.getContentServerGateway();
      gateway.setGatewayFlags(0);
      gateway.setCommunityId(0);
      gateway.setUserId(0);
      gatewayWebServiceCSBaseURL = gateway.gateway(ContentSystem.getProperty("ContentServerUrl"));
    }
  }

  /**
   *
   * @param richTextControl
   * @param objName
   * @param container
   * @param inputName
   * @param formName
   *
   */
  public void initializeRichTextControl(JSRichTextControl richTextControl, String objName,
    String container, String inputName, String formName)
  {
    // Applies the per-page settings every rich-text control needs: script object name, container
    // element id, form input name, form name, stylesheet, locale, browser, image server and
    // disabled state. The version comes from JSComponents.JSControls.Version; the value -1, which
    // is also the fallback when the property is unset, leaves the control's own version untouched.
    richTextControl.setObjName(objName);
    int jsControlsVer = ContentSystem.getIntProperty("JSComponents.JSControls.Version",-1);
    if(jsControlsVer!=-1)
      richTextControl.setVersion(jsControlsVer);
    richTextControl.setContainer(container);
    richTextControl.setInputName(inputName);
    richTextControl.setFormName(formName);
    richTextControl.setStylesheet(this.stylesheetUri);
    // Set the locale
    richTextControl.setLocale(locale);
    //For the image generation
    try {
      // A malformed image URI is only logged as a warning. Setup continues, and the control keeps
      // whatever image server URL it already had.
      richTextControl.setImageServerURL(new URL(imageUri));
    } catch (MalformedURLException mue) {
      LOG.warn("Could not set image server URL for RTC",mue);
    }
    richTextControl.setBrowser(jsBrowserInfo);
    richTextControl.setUIMode(UIMode.FULL);
    // Disabled whenever the helper is not editing. appendLongTextHtml sets this flag again from
    // the item's amEditing on every render.
    richTextControl.setIsDisabled(new Boolean(!editingItem));
    //For Alternate server configuration
    try{
      // The alternate image server is optional. When the property is absent nothing is set; when
      // it is malformed the error is logged, and the settings already applied above stay in
      // effect.
      String alternateImageUrl = ContentSystem.getProperty("JSComponents.AlternateImageServerUrl");
      if(alternateImageUrl!=null)
        richTextControl.setImageServerConnectionURL(new URL(alternateImageUrl));
    }catch(MalformedURLException e){
      LOG.error("Error created URL from property JSComponents.AlternateImageServerUrl in content.properties",e);
    }
  }

  /**
   * Helper to verify that a positive integer string value is passed in
   * otherwise sets it to ""
   *
   * @param value The potential size string to be checked
   * @return The size value if it is valid, "" otherwise
   */
  public static String getSizeValue(String value)
  {
    // Examples: "120" returns "120", while "0", "-5", "12px" and null return "". A number beyond
    // int range also fails to parse and returns "". The original string is returned rather than
    // the parsed number, so "007" stays "007".
    String returnValue = "";
    if (value != null && value != "")
    {
      try
      {
        int intValue = Integer.parseInt(value);
        if (intValue <= 0)
        {
          returnValue = "";
        }
        else
        {
          returnValue = value;
        }
      } catch (NumberFormatException nfe)
      {
        returnValue = "";
      }
    }
    return returnValue;
  }

  // This is a ui Property that is displayed in the client
  public PropertyUiItem getPropertyUiItem(ContentItemPortalEditor.Property propertyType, ContentItemEdits.Property property, int position)
    throws DataException
  {
    // Dispatches on the property's type object. A type key string selects the matching subclass,
    // and a SelectionList instance selects SelectionListUiItem through instanceof, because that
    // type is an object rather than a key. A type matching none of the branches returns null, so
    // callers must check for null before calling getHtml.
    PropertyUiItem uiItem = null;
    Object type = propertyType.type;
    if ( type.equals("type.text.short") )
    {
      uiItem = new ShortTextUiItem(propertyType, property, position);
    }
    else if ( type.equals("type.text.long") )
    {
      uiItem = new LongTextUiItem(propertyType, property, position);
    }
    else if ( type.equals("type.integer") )
    {
      uiItem = new IntegerUiItem(propertyType, property, position);
    }
    else if ( type.equals("type.real") )
    {
      uiItem = new RealUiItem(propertyType, property, position);
    }
    else if ( type.equals("type.boolean") )
    {
      uiItem = new BooleanUiItem(propertyType, property, position);
    }
    else if ( type instanceof SelectionList )
    {
      uiItem = new SelectionListUiItem(propertyType, property, position);
    }
    else if ( type.equals("type.date") )
    {
      uiItem = new DateUiItem(propertyType, property, position);
    }
    else if ( type.equals("type.reference") )
    {
      uiItem = new ItemRefUiItem(propertyType, property, position);
    }
    else if ( type.equals("type.collection") )
    {
      uiItem = new CollectionUiItem(propertyType, property, position);
    }
    else if ( type.equals("type.file") )
    {
      uiItem = new FileUiItem(propertyType, property, position);
    }
    else if ( type.equals("type.image") )
    {
      uiItem = new ImageUiItem(propertyType, property, position);
    }
    return uiItem;
  }

  /**
   *
   * @param name
   * @param description
   * @param dateProp
   * @param position
   * @return DateUiItem
   */
  public DateUiItem getDateUiItem(String name, String description,
    ContentItemEdits.DateProperty dateProp, int position)
  {
    // Builds a date item that is not backed by a content-type property. No required or
    // missing-required bits are set, so attribute stays 0 and the label gets neither an asterisk
    // nor error styling.
    return new DateUiItem(name, description, dateProp, position);
  }

  /**
   *
   * @param name
   * @param description
   * @param dateProp
   * @param position
   * @param changeHandler
   * @return DateUiItem
   */
  public DateUiItem getDateUiItem(String name, String description,
    ContentItemEdits.DateProperty dateProp, int position, String changeHandler)
  {
    // Same as the four-argument form, but the picker calls the given script function instead of
    // setDatePickerChanged. That function receives the position as its argument.
    return new DateUiItem(name, description, dateProp, position, changeHandler);
  }

  /**
   *
   * @param name
   * @param description
   * @param timeProp
   * @param position
   * @return DateUiItem
   */
  public DateUiItem getDateUiItem(String name, String description,
    ContentItemEdits.DateProperty.TimePickerProperty timeProp, int position)
  {
    // Time-only variant: the date stays empty and only the half-hour slot index is taken from the
    // time property.
    return new DateUiItem(name, description, timeProp, position);
  }

  /**
   *
   * @param imageUrl
   * @param width
   * @param height
   * @param position
   * @return ImagePreviewUiItem
   */
  public ImagePreviewUiItem getImagePreviewUiItem(String imageUrl, String width,
    String height, int position)
  {
    // The width and height are passed through getSizeValue inside the item, so invalid sizes
    // become empty attributes.
    return new ImagePreviewUiItem(imageUrl, width, height, position);
  }

  /**
   *
   * @param version
   * @param isChecked
   * @return VersionUiItem
   */
  public VersionUiItem getVersionUiItem(Version version, boolean isChecked)
  {
    // isChecked only presets the row's checkbox; the version details are read from the Version
    // when the item is constructed.
    return new VersionUiItem(version, isChecked);
  }

  /**
   *
   * @param event
   * @return VersionEventUiItem
   */
  public VersionEventUiItem getVersionEventUiItem(VersionEvent event)
  {
    // Reads the event's sequence number, date, user, type and description immediately. Later
    // changes to the event are not reflected in the item.
    return new VersionEventUiItem(event);
  }

  /**
   *
   * @param propId
   * @return VersionPropertyUiItem
   */
  public VersionPropertyUiItem getVersionPropertyUiItem(String propId)
  {
    // The returned item has both comparison slots empty; callers fill slots 0 and 1 through
    // setPropertyValue before rendering.
    return new VersionPropertyUiItem(propId);
  }


  /**
   *
   * @param onClick
   * @param buttonText
   * @param isActive
   * @param isBold
   * @param imgHtml
   * @return String
   */
  public static String getButtonHtml(String onClick, String buttonText,
    boolean isActive, boolean isBold, String imgHtml)
  {
    // Delegates with isBanner false, so an inactive button uses the actionbarDisabledText style.
    return getButtonHtml(onClick, buttonText, isActive, isBold, imgHtml, false);
  }

  /**
   *
   * @param onClick
   * @param buttonText
   * @param isActive
   * @param isBold
   * @param imgHtml
   * @param isBanner
   * @return String
   */
  public static String getButtonHtml(String onClick, String buttonText,
    boolean isActive, boolean isBold, String imgHtml, boolean isBanner)
  {
    // Delegates with no tooltip, so no title attribute is written.
    return getButtonHtml(onClick, buttonText, isActive, isBold, imgHtml, isBanner, null);
  }

  /**
   *
   * @param onClick
   * @param buttonText
   * @param isActive
   * @param isBold
   * @param imgHtml
   * @param isBanner
   * @param mouseOverText
   * @return String
   */
  public static String getButtonHtml(String onClick, String buttonText,
    boolean isActive, boolean isBold, String imgHtml, boolean isBanner, String mouseOverText)
  {
    // An active button is wrapped in an anchor whose onClick runs the given script and then
    // returns false, so href='#' never navigates. An inactive button gets only a styled span with
    // no script. The label goes through HtmlText.escape, while imgHtml and the script are inserted
    // as given. The script sits inside single quotes, so it must not contain a single quote
    // itself.
    StringBuffer htmlBuf = new StringBuffer(200);

    String titleText = "";
    // A null, empty or whitespace-only tooltip adds no title attribute; any other tooltip is
    // inserted inside single quotes.
    if (mouseOverText != null && mouseOverText.trim().length() > 0) {
      titleText = " title='" + mouseOverText + "'";
    }

    if (isActive)
    {
      htmlBuf.append("<a href='#' onClick='" + onClick + "; return false;'>");
      htmlBuf.append("<span class='actionbarText'");
      htmlBuf.append(titleText);
      htmlBuf.append(">");
    }
    else
    {
      //special case for the banner.
      if (isBanner)
      {
        htmlBuf.append("<span class='actionbarBanDisabledText'");
        htmlBuf.append(titleText);
        htmlBuf.append(">");
      } else {
        htmlBuf.append("<span class='actionbarDisabledText'");
        htmlBuf.append(titleText);
        htmlBuf.append(">");
      }
    }

    htmlBuf.append(imgHtml);

    if (isBold)
    {
      htmlBuf.append("<b>").append(HtmlText.escape(buttonText)).append("</b>");
    }
    else
    {
      htmlBuf.append(HtmlText.escape(buttonText));
    }
    htmlBuf.append("</span>");
    // The non-breaking space follows the span, so for active buttons it lies inside the anchor and
    // is part of the clickable area.
    htmlBuf.append("&nbsp;");
    if (isActive)
    {
      htmlBuf.append("</a>");
    }

    return htmlBuf.toString();
      }


  /**
   * Generic UI Property item that all the others derive from. A PropertyUiItem
   * is anything that one would see in a properties area (e.g. check in buttons,
   * menu buttons).
   */
  public abstract class PropertyUiItem
  {
    public String name = "";
    public String description = "";
    public int position = 0;
    /**
     * Bit set: 1 means required to publish, 2 required to check in, and 4 listed in the helper's
     * missingRequiredList. Example: a property required for both that is also missing gives 1 + 2
     * + 4 = 7.
     */
    public int attribute = 0;
    /**
     * Set by ListedItem when a referenced item no longer exists; messages from several such items
     * are joined with two spaces. It stays null otherwise.
     */
    public String dataExceptionMsg = null;
    /**
     * Snapshot of the helper's editingItem taken at construction. Every input, button and picker
     * uses it to decide between active and disabled.
     */
    public boolean amEditing = false;

    /**
     * Reads the helper's editingItem and missingRequiredList at construction time, so both must be
     * final before any item is built.
     */
    PropertyUiItem(ContentItemPortalEditor.Property propertyType, int position)
    {
      this.name = propertyType.name;
      this.description = propertyType.description;
      this.position = position;
      this.amEditing = CIEditorUiHelper.this.editingItem;
      if (propertyType.isRequiredToPublish)
        attribute++;
      if (propertyType.isRequiredToCheckIn)
        attribute += 2;
      // Positions are boxed as Integer for the contains check, so the list must hold Integer
      // objects; strings such as "3" never match.
      if (CIEditorUiHelper.this.missingRequiredList != null && CIEditorUiHelper.this.missingRequiredList.contains(new Integer(position)))
        attribute += 4;
    }

    /**
     * Used for items that have no content-type property. attribute stays 0, so the label gets no
     * asterisk and no error styling.
     */
    PropertyUiItem(String name, String description, int position)
    {
      this.name = name;
      this.description = description;
      this.position = position;
      this.amEditing = CIEditorUiHelper.this.editingItem;
    }

    /**
     * @param htmlBuf
     * @return StringBuffer
     */
    protected StringBuffer getHtmlBegin(StringBuffer htmlBuf)
    {
      // Chooses between two layouts depending on whether the subclass returns buttons. With
      // buttons: a full-width header row holding the name, an action-bar row of button cells, a
      // spacer, and then an open content table for the body. Without buttons: an open table and a
      // row whose first cell holds the name, left open for the body to add its value cell and
      // close the row.
      boolean missingReq = (attribute & 4) > 0;
      List buttonList = getButtonList();
      // The name passes through PortalPage.getShortName with limit 65 before the asterisk markup
      // is added, so the shortening never cuts into that markup.
      String propDisplayName = PortalPage.getShortName(this.name, 65);
      // Either required bit adds a single red asterisk. Bit 4, missing-required, instead switches
      // the header or subtitle style to the matching alert class.
      if ( ((attribute & 1) > 0) || ((attribute & 2) > 0) )
        propDisplayName = propDisplayName + "<span class='alertRequiredText'>" + "*" + "</span>";
      if (!buttonList.isEmpty())
      {
        htmlBuf.append("<table width='100%'" + " border='0' cellspacing='0' cellpadding='0'>");
        htmlBuf.append("<tr class='objectHeaderBg'>");
        htmlBuf.append("<td width='100%' height='20'"
          + " valign='middle' class='objectText'>"
          + "<span class='" + (missingReq ? "alertErrorHeader" : "objectHeader") + "'>"
          + propDisplayName
          + "</span></td>");
        htmlBuf.append("</tr></table>");
        htmlBuf.append("<table width='100%'" + "  border='0' cellspacing='0' cellpadding='0'>");
        htmlBuf.append("<tr class='actionbarObjectBg'>");

        Iterator buttons = buttonList.iterator();
        while (buttons.hasNext())
        {
          htmlBuf.append((String) buttons.next());
        }

        // The trailing empty cell has width 100%, which pushes the button cells to the left of the
        // action bar.
        htmlBuf.append("<td width='100%' height='25'>&nbsp;</td>");
        htmlBuf.append("</tr></table>");
        htmlBuf.append("<table width='100%' border='0'"
          + " cellspacing='0' cellpadding='0'>");
        htmlBuf.append("<tr><td><img src='" + CIEditorUiHelper.this.contentImageUri +
          "spacer." + "gif' " +
          "width='1' height='5' align='absmiddle'" +
          " border='0' alt=''" + " /></td></tr>");
        htmlBuf.append("</table>");
        // List-style items open their content table with spacing and padding 2; every other item
        // uses padding 5.
        if (this instanceof ItemListerUiItem)
        {
          htmlBuf.append("<table width='100%'"
            + " border='0' cellspacing='2' cellpadding='2'>");
        }
        else
        {
          htmlBuf.append("<table width='100%'"
            + " border='0' cellspacing='0' cellpadding='5'>");
        }
      }
      else
      {
        htmlBuf.append("<table width='100%' border='0'"
          + " cellspacing='0' cellpadding='5'>");
        htmlBuf.append("<tr class='objectContentBg'>");
        htmlBuf.append("<td width='150' valign='top'"
          + " class='objectText' nowrap>");
        htmlBuf.append("<span class='"
          + (missingReq ? "alertErrorSubtitle" : "objectSubtitle") + "'>"
          + propDisplayName + "</span>");
        htmlBuf.append("</td>");
      }

      return htmlBuf;
    }

    /**
     * @param htmlBuf
     * @return StringBuffer
     */
    protected abstract StringBuffer getHtmlBody(StringBuffer htmlBuf);

    /**
     * @return List
     */
    protected List getButtonList()
    {
      // By default there are no buttons, which selects the inline label layout in both
      // getHtmlBegin and getHtmlEnd. Each of those calls getButtonList separately, so an override
      // builds a fresh list each time and must return the same emptiness on both calls.
      return new ArrayList();
    }

    /**
     * @return String
     */
    protected abstract String getTypeString();

    /**
     * @param htmlBuf
     * @return StringBuffer
     */
    protected StringBuffer getHtmlEnd(StringBuffer htmlBuf)
    {
      // A null or empty description adds nothing but the closing table tag. In the inline layout
      // the description goes in a second row under the value column. After a button layout, or for
      // long text, the open table is closed first and the description goes in a new one-column
      // table.
      if (description != null && !description.equals(""))
      {
        if (getButtonList().isEmpty() &&
          !(this instanceof LongTextUiItem))
        {
          htmlBuf.append("<tr class='objectContentBg'><td"
            + " width='150' valign='top' class='objectText'"
            + " nowrap></td><td class='objectText'>"
            + description + "</td></tr>");
        }
        else
        {
          htmlBuf.append("</table>");
          htmlBuf.append("<table width='100%' border='0'"
            + " cellspacing='0' cellpadding='5'>");
          htmlBuf.append("<tr class='objectContentBg'><td class='objectText'>"
            + description + "</td></tr>");
        }
      }
      htmlBuf.append("</table>");
      return htmlBuf;
    }

    /**
     * @return String
     */
    public String getHtml()
    {
      // Begin, body and end must run in this order on one buffer. Begin leaves a table open, and
      // in the inline layout also a row, which the body and end fragments then complete and close.
      StringBuffer htmlBuf = new StringBuffer(1024);
      getHtmlBegin(htmlBuf);
      getHtmlBody(htmlBuf);
      getHtmlEnd(htmlBuf);
      return htmlBuf.toString();
    }

    /**
     * Holds one button icon; the URI is written into the img src attribute exactly as given, and
     * the width and height become the img size attributes.
     */
    protected class PropertyButtonImage
    {
      String imageUri;
      int imageWidth;
      int imageHeight;

      PropertyButtonImage(String imageUri, int imageWidth, int imageHeight)
      {
        this.imageUri = imageUri;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
      }
    }

    /**
     * @param onClick
     * @param buttonText
     * @param image
     * @param isActive
     * @return String
     */
    protected String getPropertyButtonHtml(String onClick, String buttonText,
      PropertyButtonImage image, boolean isActive)
    {
      // Wraps the single image in a one-element array and delegates to the multi-image form.
      PropertyButtonImage[] images = { image };
      return getPropertyButtonHtml(onClick, buttonText, images, isActive);
    }

    /**
     * @param onClick
     * @param buttonText
     * @param images
     * @param isActive
     * @return String
     */
    protected String getPropertyButtonHtml(String onClick, String buttonText,
      PropertyButtonImage[] images, boolean isActive)
    {
      // Produces one action-bar cell holding the button, followed by a 1-pixel divider cell, so
      // consecutive buttons are visually separated. Every image gets the button label as its alt
      // text. With no images, a spacer 16 pixels high keeps the label vertically aligned.
      StringBuffer htmlBuf = new StringBuffer(200);
      htmlBuf.append("<td height='25' class='actionbarObjectBtn' nowrap='nowrap'>");

      StringBuffer imgHtml = new StringBuffer();
      if (images != null && images.length != 0)
      {
        imgHtml.append("&nbsp;");
        for (int i = 0; i < images.length; i++)
        {
          imgHtml.append("<img src='");
          imgHtml.append(images[i].imageUri);
          imgHtml.append("' width='");
          imgHtml.append(images[i].imageWidth);
          imgHtml.append("' height='");
          imgHtml.append(images[i].imageHeight);
          imgHtml.append("' align='absmiddle' border='0' alt='");
          imgHtml.append(buttonText);
          imgHtml.append("'>");
        }
      }
      else
      {
        imgHtml.append("&nbsp;<img src='");
        imgHtml.append(CIEditorUiHelper.this.contentImageUri);
        imgHtml.append("spacer.gif' width='1' height='16' border='0' alt='");
        imgHtml.append(buttonText);
        imgHtml.append("' vspace='2' align='absmiddle'>");
      }
      // Property buttons are never bold or banner style. Whether a button is active is decided by
      // the caller, usually from amEditing or from whether a value exists.
      htmlBuf.append(CIEditorUiHelper.getButtonHtml(onClick, buttonText, isActive, false, imgHtml.toString()));

      htmlBuf.append("</td>");
      htmlBuf.append("<td height='25' class='actionbarObjectDivider'><img src='" +
        CIEditorUiHelper.this.contentImageUri + "spacer." +
        "gif' width='1' height='1'"
        + " align='absmiddle' border='0' alt=''" + " /></td>");

      return htmlBuf.toString();
    }
  }

  /**
   * Shared base for short and long text. It holds the text, with a null value turned into an empty
   * string, and the maximum length, which may be null when the property type defines none.
   */
  public abstract class TextUiItem extends PropertyUiItem
  {
    public Integer maxLength = null;
    public String value = null;

    TextUiItem(ContentItemPortalEditor.Property propertyType, ContentItemEdits.Property property, int position)
    {
      super(propertyType, position);
      this.maxLength = propertyType.maxLength;
      this.value = (property.value == null) ? "" : property.value.toString();
    }

    TextUiItem(String name, String description,
      ContentItemEdits.Property textProp, int position, int maxLength)
    {
      super(name, description, position);
      // The name-based constructor always has a maximum length, boxed from its int argument.
      this.maxLength = new Integer(maxLength);
      this.value = (textProp.value == null) ? "" : textProp.value.toString();
    }
  }

  public class ShortTextUiItem extends TextUiItem
  {
    /**
     * Used for the maxlength attribute only when the property type defines no limit of its own.
     */
    public static final int DEFAULT_MAX_LENGTH = 255;

    ShortTextUiItem(ContentItemPortalEditor.Property propertyType,
      ContentItemEdits.Property property, int position)
    {
      super(propertyType, property, position);
    }

    protected String getTypeString()
    {
      return StringResource.get("ContentItemShortText");
    }

    /**
     * Completes the inline row started by getHtmlBegin with an input named ptext followed by the
     * position, for example ptext4. The visible size is the limit plus 5, so a limit of 40 gives
     * size 45, or 60 when there is no limit. maxlength is the limit itself, or 255 when there is
     * none.
     */
    public StringBuffer getHtmlBody(StringBuffer htmlBuf)
    {
      htmlBuf.append("<td width='100%' class='objectText'>");
      htmlBuf.append("<input class='formInputBoxText'"
        + " type='text' alt=''");
      htmlBuf.append(" name='").append("ptext").append(this.position).append("'");
      htmlBuf.append(" value='").append(HtmlText.escape(this.value)).append("'");
      htmlBuf.append(" checkchanged='true'");
      htmlBuf.append(" size='").append((maxLength == null)   ? 60 : maxLength.intValue() + 5).append("'");
      if (!this.amEditing)
      {
        htmlBuf.append(" disabled");
      }
      htmlBuf.append(" maxlength='").append((this.maxLength == null) ? DEFAULT_MAX_LENGTH : this.maxLength.intValue()).append("' >");
      htmlBuf.append("</td></tr>");
      return htmlBuf;
    }
  }

  public class LongTextUiItem extends TextUiItem
  {
    /**
     * Height and width handed to the rich-text control on its first initialization only.
     */
    private static final String LONGTEXT_HEIGHT = "250";
    private static final String LONGTEXT_WIDTH = "98%";
    /**
     * Null unless the property type is a JSControlProperty. In that case it is the control owned
     * by that property object, shared by every item built from it.
     */
    private JSRichTextControl richTextControl = null;

    /**
     * Configures the rich-text control only the first time a given JSControlProperty is seen,
     * because the property's initialized flag is set at the end. Later items built from the same
     * property reuse its toolbar, menus and tokens as they stand. Every script name derives from
     * the position: the control object is RTEptext<n>, the container ContainerRTEptext<n> and the
     * input ptext<n>. For position 2 the menu actions therefore call methods on RTEptext2.
     */
    LongTextUiItem(ContentItemPortalEditor.Property propertyType, ContentItemEdits.Property property, int position)
    {
      super(propertyType, property, position);
      if(propertyType instanceof ContentItemPortalEditor.JSControlProperty)
      {
        // Created lazily and shared by every control. The label is looked up once, so its text
        // stays as it was first resolved.
        if (sRTCStrings == null) {
          sRTCStrings = new Properties();
          sRTCStrings.setProperty("ServerRef", StringResource.get("ContentItemRTCSelectImage"));
        }
        this.richTextControl = (JSRichTextControl)((ContentItemPortalEditor.JSControlProperty)propertyType).control;
        if(!((ContentItemPortalEditor.JSControlProperty)propertyType).initialized)
        {
          // The form name aform must match the form the page renders; the date picker script is
          // bound to the same form name.
          initializeRichTextControl(this.richTextControl,"RTE" + "ptext" + position, "ContainerRTE" + "ptext" + position, "ptext" + position, "aform");
          this.richTextControl.setCustomStrings(sRTCStrings);
          this.richTextControl.setHeight(LONGTEXT_HEIGHT);
          this.richTextControl.setWidth(LONGTEXT_WIDTH);

          // this is for allowing the User to set the areURLsRelativeToRoot property in the content.properties file
          this.richTextControl.setAreURLsRelativeToRoot(new Boolean(areURLsRelativeToRoot));



          // Buttons are collected in display order and laid out afterwards. Each optional group
          // ends with a divider, and the row-breaking loop below relies on those dividers.
          ArrayList buttons = new ArrayList();

          // The format and display-mode buttons are right aligned. The format-source button
          // appears only when source mode is shown as well.
          if(showSourceMode)
          {
            JSToolbarItem btn = null;
            if( showFormatSourceButton)
            {
              btn = JSRichTextControl.getFormatSourceButton();
              btn.setAlign(JSHorizontalAlignment.RIGHT);
              buttons.add(btn);
            }
            btn = JSRichTextControl.getDisplayModeButton();
            btn.setAlign(JSHorizontalAlignment.RIGHT);
            buttons.add(btn);
          }
          if (showFontControls)
          {
            buttons.add(JSRichTextControl.getFontNameSelect());
            buttons.add(JSRichTextControl.getFontSizeSelect());
            buttons.add(new JSToolbarDivider());
          }

          // A single divider closes the colour group, whether one or both pickers are shown.
          if( showForeColorButton || showBackColorButton)
          {
            if( showForeColorButton )
            {
              buttons.add(JSRichTextControl.getForegroundColorPickerButton());
            }
            if( showBackColorButton )
            {
              buttons.add(JSRichTextControl.getBackgroundColorPickerButton());
            }
            buttons.add(new JSToolbarDivider());
          }

          if( showStylesButtons )
          {
            buttons.add(JSRichTextControl.getBoldButton());
            buttons.add(JSRichTextControl.getItalicButton());
            buttons.add(JSRichTextControl.getUnderlineButton());
            buttons.add(new JSToolbarDivider());
          }

          if( showUndoRedoButtons )
          {
            buttons.add(JSRichTextControl.getUndoButton());
            buttons.add(JSRichTextControl.getRedoButton());
            buttons.add(new JSToolbarDivider());
          }

          if( showIndentButtons )
          {
            buttons.add(JSRichTextControl.getOutdentButton());
            buttons.add(JSRichTextControl.getIndentButton());
            buttons.add(new JSToolbarDivider());
          }

          if( showListButtons )
          {
            buttons.add(JSRichTextControl.getUnorderedListButton());
            buttons.add(JSRichTextControl.getOrderedListButton());
            buttons.add(new JSToolbarDivider());
          }

          if( showAlignmentButtons )
          {
            buttons.add(JSRichTextControl.getJustifyLeftButton());
            buttons.add(JSRichTextControl.getJustifyCenterButton());
            buttons.add(JSRichTextControl.getJustifyRightButton());
            buttons.add(new JSToolbarDivider());
          }

          if (showMarginsButton)
          {
            buttons.add(JSRichTextControl.getMarginsButton());
            buttons.add(new JSToolbarDivider());
          }

          // The link menu holds a cascading entry that offers either a web link (launchLinkEditor)
          // or a content-item picker, followed by edit link and remove link. The web entry and
          // edit link both use the add-link icon and the same launchLinkEditor call.
          if( showLinkButtons )
          {
            // the regular link button, based on a menu
            JSToolbarMenuButton menuButton = JSRichTextControl.getLinkMenuButton();
            JSSelectMenu menu = new JSSelectMenu();
            JSMenuItem sItem = null;
            JSJavaScriptAction action = null;
            JSImage image = null;

            sItem = new JSCascadingMenuItem();
            ((JSCascadingMenuItem)sItem).setText(StringResource.get("ContentItemRTCLinkToResource"));
            JSMenu subMenu = new JSMenu();
            JSSimpleMenuItem subItem = new JSSimpleMenuItem();
            image = new JSImage();
            image.setImgSrc(contentImageUri + "icon-add-link." + "gif");
            subItem.setImage(image);
            action = new JSJavaScriptAction("RTE" + "ptext" + position + ".launchLinkEditor()");
            subItem.setAction(action);
            subItem.setText(StringResource.get("ContentItemRTCWeb"));
            subMenu.addMenuItem(subItem);
            subItem = new JSSimpleMenuItem();
            image = new JSImage();
            image.setImgSrc(contentImageUri + "iconContentItem16." + "gif");
            subItem.setImage(image);
            String containerId = ((ContentItemPortalEditor.JSControlProperty)propertyType).containerId;
            // Each \\' in the Java source becomes \' inside the JavaScript string, so the nested
            // call text survives the outer single quotes. For position 2 the second argument
            // carries the text InsertContentItemLink('RTEptext2',false, and the third argument is
            // the container id.
            action = new JSJavaScriptAction("OpenPublishablePickerWithArgs(null, "+
              "'InsertContentItemLink(\\'RTE" + "ptext" + position + "\\'" +
              ",false," +
              "', '" + containerId + "')");
            subItem.setAction(action);
            subItem.setText(StringResource.get("ContentItemRTCSelectContentItem"));
            subMenu.addMenuItem(subItem);
            ((JSCascadingMenuItem)sItem).setMenu(subMenu);
            menu.addMenuItem(sItem);

            sItem = new JSSimpleMenuItem();
            image = new JSImage();
            image.setImgSrc(contentImageUri + "icon-add-link." + "gif");
            ((JSSimpleMenuItem)sItem).setImage(image);
            action = new JSJavaScriptAction("RTE" + "ptext" + position + ".launchLinkEditor()");
            ((JSSimpleMenuItem)sItem).setAction(action);
            ((JSSimpleMenuItem)sItem).setText(StringResource.get("ContentItemRTCEditLink"));
            menu.addMenuItem(sItem);

            sItem = new JSSimpleMenuItem();
            image = new JSImage();
            image.setImgSrc(contentImageUri + "icon-remove-link." + "gif");
            ((JSSimpleMenuItem)sItem).setImage(image);
            action = new JSJavaScriptAction("RTE" + "ptext" +position + ".removeLink()");
            ((JSSimpleMenuItem)sItem).setAction(action);
            ((JSSimpleMenuItem)sItem).setText(StringResource.get("ContentItemRTCRemoveLink"));
            menu.addMenuItem(sItem);

            menuButton.setMenu(menu);
            buttons.add(menuButton);

            buttons.add(new JSToolbarDivider());
          }

          if( showImagesButton )
          {
            // When upload is enabled, the upload script becomes the toolbar button's own action
            // and is also the first menu entry. A cascading link-to-image entry and an edit-image
            // entry follow, and both call launchImageEditor(true).
            JSToolbarMenuButton menuButton = JSRichTextControl.getImageMenuButton();
            JSSelectMenu menu = new JSSelectMenu();
            JSMenuItem sItem = null;
            JSJavaScriptAction action = null;
            JSImage image = null;

            if (showUploadButton)
            {
              action = new JSJavaScriptAction("window.OpenUploadRTCImage('RTE" + "ptext" + position + "', " + useRelativeURLs + ")");
              menuButton.setAction(action);
              sItem = new JSSimpleMenuItem();
              image = new JSImage();
              image.setImgSrc(contentImageUri + "action_upload." + "gif");
              ((JSSimpleMenuItem)sItem).setImage(image);
              ((JSSimpleMenuItem)sItem).setAction(action);
              ((JSSimpleMenuItem)sItem).setText(StringResource.get("ContentItemRTCUploadImage"));
              menu.addMenuItem(sItem);
            }

            sItem = new JSCascadingMenuItem();
            ((JSCascadingMenuItem)sItem).setText(StringResource.get("ContentItemRTCLinkToImage"));
            JSMenu subMenu = new JSMenu();
            JSSimpleMenuItem subItem = new JSSimpleMenuItem();
            image = new JSImage();
            image.setImgSrc(contentImageUri + "icon-add-link." + "gif");
            subItem.setImage(image);
            action = new JSJavaScriptAction("RTE" + "ptext" + position + ".launchImageEditor(true)");
            subItem.setAction(action);
            subItem.setText(StringResource.get("ContentItemRTCWeb"));
            subMenu.addMenuItem(subItem);
            subItem = new JSSimpleMenuItem();
            image = new JSImage();
            image.setImgSrc(contentImageUri + "iconContentItem16." + "gif");
            subItem.setImage(image);
            String containerId = ((ContentItemPortalEditor.JSControlProperty)propertyType).containerId;
            action = new JSJavaScriptAction("OpenImageContentItemPicker(null, "+
              "'InsertContentItemImage(\\'RTE" + "ptext" + position + "\\'" +
              ",false," +
              "', '" + containerId + "')");
            subItem.setAction(action);
            subItem.setText(StringResource.get("ContentItemRTCSelectImage"));
            subMenu.addMenuItem(subItem);
            ((JSCascadingMenuItem)sItem).setMenu(subMenu);
            menu.addMenuItem(sItem);

            sItem = new JSSimpleMenuItem();
            image = new JSImage();
            image.setImgSrc(contentImageUri + "icon-image." + "gif");
            ((JSSimpleMenuItem)sItem).setImage(image);
            action = new JSJavaScriptAction("RTE" + "ptext" + position + ".launchImageEditor(true)");
            ((JSSimpleMenuItem)sItem).setAction(action);
            ((JSSimpleMenuItem)sItem).setText(StringResource.get("ContentItemRTCEditImage"));
            menu.addMenuItem(sItem);

            menuButton.setMenu(menu);
            buttons.add(menuButton);

            buttons.add(new JSToolbarDivider());
          }

          if( showTablesButton )
          {
            buttons.add(JSRichTextControl.getTableMenuButton());
            buttons.add(new JSToolbarDivider());
          }

          // The portal tag menu inserts replacement tokens. Each entry calls
          // insertReplacementToken with the tag markup written with &lt; and &gt;, the localized
          // display text, a yellow highlight style and a tooltip. The localized strings are placed
          // unescaped inside single-quoted JavaScript arguments.
          if (showPortalTagButton)
          {
            String xmlns = "xmlns:pt=\"http://www.lansadex.com/xmlschemas/ptui/\"";
            JSToolbarMenuButton menuButton = new JSToolbarMenuButton();
            menuButton.setObjName("portalTagButton_RTE" + "ptext" + position);
            menuButton.setImage(new JSImage(contentImageUri + "tag.gif"));
            menuButton.setTooltip(StringResource.get("ContentItemRTCInsertPortalTag"));

            JSSelectMenu menu = new JSSelectMenu();
            JSSimpleMenuItem simpleItem = new JSSimpleMenuItem();
            simpleItem.setText(StringResource.get("ContentItemRTCInsertCurrentTime"));

            String actionJS = "RTE" + "ptext" + position +
              ".insertReplacementToken(" +
              "'&lt;pt:currentTime " + xmlns + "/&gt;'," +
              "'" + StringResource.get("ContentItemRTCCurrentTimeTokenReplace") +
              "','background-color:#FFFF33;border:1px dashed #B9B933;','" +
              StringResource.get("ContentItemRTCCurrentTimeTokenTooltip") + "')";
            simpleItem.setAction(new JSJavaScriptAction(actionJS));
            menu.addMenuItem(simpleItem);

            simpleItem = new JSSimpleMenuItem();
            simpleItem.setText(StringResource.get("ContentItemRTCInsertCurrentPage"));
            actionJS = "RTE" + "ptext" + position +
              ".insertReplacementToken(" +
              "'&lt;pt:pageName " + xmlns + "/&gt;'," +
              "'" + StringResource.get("ContentItemRTCPageNameTokenReplace") +
              "','background-color:#FFFF33;border:1px dashed #B9B933;','" + StringResource.get("ContentItemRTCPageNameTokenTooltip") + "')";
            simpleItem.setAction(new JSJavaScriptAction(actionJS));
            menu.addMenuItem(simpleItem);

            simpleItem = new JSSimpleMenuItem();
            simpleItem.setText(StringResource.get("ContentItemRTCInsertCurrentCommunity"));
            actionJS = "RTE" + "ptext" + position +
              ".insertReplacementToken(" +
              "'&lt;pt:realmName " + xmlns + "/&gt;'," +
              "'" + StringResource.get("ContentItemRTCRealmNameTokenReplace") +
              "','background-color:#FFFF33;border:1px dashed #B9B933;','" + StringResource.get("ContentItemRTCRealmNameTokenTooltip") + "')";
            simpleItem.setAction(new JSJavaScriptAction(actionJS));
            menu.addMenuItem(simpleItem);

            // The user-info entries share one tooltip key and differ only in their pt:name
            // attribute. The same attribute values appear in the matching token patterns further
            // down, so renaming one means renaming the other.
            JSCascadingMenuItem cascade = new JSCascadingMenuItem();
            cascade.setText(StringResource.get("ContentItemRTCInsertUserInfo"));
            JSMenu subMenu = new JSMenu();
            JSSimpleMenuItem subItem = new JSSimpleMenuItem();
            subItem.setText(StringResource.get("ContentItemRTCInsertUserInfoFullName"));
            actionJS = "RTE" + "ptext" + position + ".insertReplacementToken(" +
              "'&lt;pt:userInfo pt:name=\"FullName\" " + xmlns + "/&gt;','" + StringResource.get("ContentItemRTCFullNameTokenReplace") +
              "','background-color:#FFFF33;border:1px dashed #B9B933;','" + StringResource.get("ContentItemRTCUserInfoTokenTooltip") + "')";
            subItem.setAction(new JSJavaScriptAction(actionJS));
            subMenu.addMenuItem(subItem);

            subItem = new JSSimpleMenuItem();
            subItem.setText(StringResource.get("ContentItemRTCInsertUserInfoEmail"));
            actionJS = "RTE" + "ptext" + position + ".insertReplacementToken(" +
              "'&lt;pt:userInfo pt:name=\"Email\" " + xmlns + "/&gt;','" + StringResource.get("ContentItemRTCEmailTokenReplace") +
              "','background-color:#FFFF33;border:1px dashed #B9B933;','" + StringResource.get("ContentItemRTCUserInfoTokenTooltip") + "')";
            subItem.setAction(new JSJavaScriptAction(actionJS));
            subMenu.addMenuItem(subItem);

            subItem = new JSSimpleMenuItem();
            subItem.setText(StringResource.get("ContentItemRTCInsertUserInfoPhone"));
            actionJS = "RTE" + "ptext" + position + ".insertReplacementToken(" +
              "'&lt;pt:userInfo pt:name=\"Phone\" " + xmlns + "/&gt;','" + StringResource.get("ContentItemRTCPhoneTokenReplace") +
              "','background-color:#FFFF33;border:1px dashed #B9B933;','" + StringResource.get("ContentItemRTCUserInfoTokenTooltip") + "')";
            subItem.setAction(new JSJavaScriptAction(actionJS));
            subMenu.addMenuItem(subItem);

            subItem = new JSSimpleMenuItem();
            subItem.setText(StringResource.get("ContentItemRTCInsertUserInfoTitle"));
            actionJS = "RTE" + "ptext" + position + ".insertReplacementToken(" +
              "'&lt;pt:userInfo pt:name=\"Title\" " + xmlns + "/&gt;','" + StringResource.get("ContentItemRTCTitleTokenReplace") +
              "','background-color:#FFFF33;border:1px dashed #B9B933;','" + StringResource.get("ContentItemRTCUserInfoTokenTooltip") + "')";
            subItem.setAction(new JSJavaScriptAction(actionJS));
            subMenu.addMenuItem(subItem);

            subItem = new JSSimpleMenuItem();
            subItem.setText(StringResource.get("ContentItemRTCInsertUserInfoDepartment"));
            actionJS = "RTE" + "ptext" + position + ".insertReplacementToken(" +
              "'&lt;pt:userInfo pt:name=\"Department\" " + xmlns + "/&gt;','" + StringResource.get("ContentItemRTCDepartmentTokenReplace") +
              "','background-color:#FFFF33;border:1px dashed #B9B933;','" + StringResource.get("ContentItemRTCUserInfoTokenTooltip") + "')";
            subItem.setAction(new JSJavaScriptAction(actionJS));
            subMenu.addMenuItem(subItem);

            subItem = new JSSimpleMenuItem();
            subItem.setText(StringResource.get("ContentItemRTCInsertUserInfoManager"));
            actionJS = "RTE" + "ptext" + position + ".insertReplacementToken(" +
              "'&lt;pt:userInfo pt:name=\"Manager\" " + xmlns + "/&gt;','" + StringResource.get("ContentItemRTCManagerTokenReplace") +
              "','background-color:#FFFF33;border:1px dashed #B9B933;','" + StringResource.get("ContentItemRTCUserInfoTokenTooltip") + "')";
            subItem.setAction(new JSJavaScriptAction(actionJS));
            subMenu.addMenuItem(subItem);

            subItem = new JSSimpleMenuItem();
            subItem.setText(StringResource.get("ContentItemRTCInsertUserInfoCompany"));
            actionJS = "RTE" + "ptext" + position + ".insertReplacementToken(" +
              "'&lt;pt:userInfo pt:name=\"Company\" " + xmlns + "/&gt;','" + StringResource.get("ContentItemRTCCompanyTokenReplace") +
              "','background-color:#FFFF33;border:1px dashed #B9B933;','" + StringResource.get("ContentItemRTCUserInfoTokenTooltip") + "')";
            subItem.setAction(new JSJavaScriptAction(actionJS));
            subMenu.addMenuItem(subItem);

            subItem = new JSSimpleMenuItem();
            subItem.setText(StringResource.get("ContentItemRTCInsertUserInfoAddress"));
            actionJS = "RTE" + "ptext" + position + ".insertReplacementToken(" +
              "'&lt;pt:userInfo pt:name=\"Address\" " + xmlns + "/&gt;','" + StringResource.get("ContentItemRTCAddressTokenReplace") +
              "','background-color:#FFFF33;border:1px dashed #B9B933;','" + StringResource.get("ContentItemRTCUserInfoTokenTooltip") + "')";
            subItem.setAction(new JSJavaScriptAction(actionJS));
            subMenu.addMenuItem(subItem);

            subItem = new JSSimpleMenuItem();
            subItem.setText(StringResource.get("ContentItemRTCInsertUserInfoAddress2"));
            actionJS = "RTE" + "ptext" + position + ".insertReplacementToken(" +
              "'&lt;pt:userInfo pt:name=\"Address 2\" " + xmlns + "/&gt;','" + StringResource.get("ContentItemRTCAddress2TokenReplace") +
              "','background-color:#FFFF33;border:1px dashed #B9B933;','" + StringResource.get("ContentItemRTCUserInfoTokenTooltip") + "')";
            subItem.setAction(new JSJavaScriptAction(actionJS));
            subMenu.addMenuItem(subItem);

            subItem = new JSSimpleMenuItem();
            subItem.setText(StringResource.get("ContentItemRTCInsertUserInfoCity"));
            actionJS = "RTE" + "ptext" + position + ".insertReplacementToken(" +
              "'&lt;pt:userInfo pt:name=\"City\" " + xmlns + "/&gt;','" + StringResource.get("ContentItemRTCCityTokenReplace") +
              "','background-color:#FFFF33;border:1px dashed #B9B933;','" + StringResource.get("ContentItemRTCUserInfoTokenTooltip") + "')";
            subItem.setAction(new JSJavaScriptAction(actionJS));
            subMenu.addMenuItem(subItem);

            subItem = new JSSimpleMenuItem();
            subItem.setText(StringResource.get("ContentItemRTCInsertUserInfoState"));
            actionJS = "RTE" + "ptext" + position + ".insertReplacementToken(" +
              "'&lt;pt:userInfo pt:name=\"StateOrProvince\" " + xmlns + "/&gt;','" + StringResource.get("ContentItemRTCStateTokenReplace") +
              "','background-color:#FFFF33;border:1px dashed #B9B933;','" + StringResource.get("ContentItemRTCUserInfoTokenTooltip") + "')";
            subItem.setAction(new JSJavaScriptAction(actionJS));
            subMenu.addMenuItem(subItem);

            subItem = new JSSimpleMenuItem();
            subItem.setText(StringResource.get("ContentItemRTCInsertUserInfoZipCode"));
            actionJS = "RTE" + "ptext" + position + ".insertReplacementToken(" +
              "'&lt;pt:userInfo pt:name=\"ZipCode\" " + xmlns + "/&gt;','" + StringResource.get("ContentItemRTCZipCodeTokenReplace") +
              "','background-color:#FFFF33;border:1px dashed #B9B933;','" + StringResource.get("ContentItemRTCUserInfoTokenTooltip") + "')";
            subItem.setAction(new JSJavaScriptAction(actionJS));
            subMenu.addMenuItem(subItem);

            subItem = new JSSimpleMenuItem();
            subItem.setText(StringResource.get("ContentItemRTCInsertUserInfoCountry"));
            actionJS = "RTE" + "ptext" + position + ".insertReplacementToken(" +
              "'&lt;pt:userInfo pt:name=\"Country\" " + xmlns + "/&gt;','" + StringResource.get("ContentItemRTCCountryTokenReplace") +
              "','background-color:#FFFF33;border:1px dashed #B9B933;','" + StringResource.get("ContentItemRTCUserInfoTokenTooltip") + "')";
            subItem.setAction(new JSJavaScriptAction(actionJS));
            subMenu.addMenuItem(subItem);

            subItem = new JSSimpleMenuItem();
            subItem.setText(StringResource.get("ContentItemRTCInsertUserInfoEmployeeID"));
            actionJS = "RTE" + "ptext" + position + ".insertReplacementToken(" +
              "'&lt;pt:userInfo pt:name=\"EmployeeID\" " + xmlns + "/&gt;','" + StringResource.get("ContentItemRTCEmployeeIDTokenReplace") +
              "','background-color:#FFFF33;border:1px dashed #B9B933;','" + StringResource.get("ContentItemRTCUserInfoTokenTooltip") + "')";
            subItem.setAction(new JSJavaScriptAction(actionJS));
            subMenu.addMenuItem(subItem);

            cascade.setMenu(subMenu);
            menu.addMenuItem(cascade);


            menuButton.setMenu(menu);
            buttons.add(menuButton);

            buttons.add(new JSToolbarDivider());
          }

          // Refresh is always added last, whatever the flags say.
          buttons.add(JSRichTextControl.getRefreshButton());

          // lay the buttons out in two rows, breaking at the first divider after the 13th item
          int xIndex = 0;
          int yIndex = 0;
          for(int i = 0; i < buttons.size(); i ++)
          {
            JSToolbarItem item = (JSToolbarItem)buttons.get(i);
            item.setXIndex(xIndex++);
            item.setYIndex(yIndex);

            // The break happens after the divider has been placed, so the divider ends row 0 and
            // the next item starts row 1 at x 0. Once yIndex is 1 the test never fires again.
            // Example with every flag on: indexes 0 to 13 run from format source through redo, and
            // index 14 is the undo group's divider, so row 1 starts with outdent.
            if( yIndex < 1 && i > 12 && item instanceof JSToolbarDivider)
            {
              xIndex = 0;
              yIndex = 1;
            }
          }

          // The toolbar receives the items as an array; the x and y indexes set above decide where
          // each one appears.
          this.richTextControl.getToolbar().setButtons((JSToolbarItem[])buttons.toArray(new JSToolbarItem[0]));

          // The basic context menu repeats the image entries and adds insert table. Each part
          // appears only when both this menu's flag and the matching toolbar flag are on.
          if( showBasicContextMenu )
          {
            JSContextMenu contextMenu = new JSContextMenu();
            JSMenuItem sItem = null;
            JSJavaScriptAction action = null;
            JSImage image = null;

            if( showImagesButton )
            {
              if (showUploadButton)
              {
                sItem = new JSSimpleMenuItem();
                action = new JSJavaScriptAction("window.OpenUploadRTCImage('RTE" + "ptext" + position + "', " + useRelativeURLs + ")");
                image = new JSImage();
                image.setImgSrc(contentImageUri + "action_upload." + "gif");
                ((JSSimpleMenuItem)sItem).setImage(image);
                ((JSSimpleMenuItem)sItem).setAction(action);
                ((JSSimpleMenuItem)sItem).setText(StringResource.get("ContentItemRTCUploadImage"));
                contextMenu.addMenuItem(sItem);
              }

              sItem = new JSCascadingMenuItem();
              ((JSCascadingMenuItem)sItem).setText(StringResource.get("ContentItemRTCLinkToImage"));
              JSMenu subMenu = new JSMenu();
              JSSimpleMenuItem subItem = new JSSimpleMenuItem();
              image = new JSImage();
              image.setImgSrc(contentImageUri + "icon-add-link." + "gif");
              subItem.setImage(image);
              action = new JSJavaScriptAction("RTE" + "ptext" + position + ".launchImageEditor(true)");
              subItem.setAction(action);
              subItem.setText(StringResource.get("ContentItemRTCWeb"));
              subMenu.addMenuItem(subItem);
              subItem = new JSSimpleMenuItem();
              image = new JSImage();
              image.setImgSrc(contentImageUri + "iconContentItem16." + "gif");
              subItem.setImage(image);
              String containerId = ((ContentItemPortalEditor.JSControlProperty)propertyType).containerId;
              action = new JSJavaScriptAction("OpenImageContentItemPicker(null, "+
                "'InsertContentItemImage(\\'" + "RTE" + "ptext" + position + "\\'" +
                ",', '" + containerId + "')");
              subItem.setAction(action);
              subItem.setText(StringResource.get("ContentItemRTCSelectImage"));
              subMenu.addMenuItem(subItem);
              ((JSCascadingMenuItem)sItem).setMenu(subMenu);
              contextMenu.addMenuItem(sItem);

              sItem = new JSSimpleMenuItem();
              image = new JSImage();
              image.setImgSrc(contentImageUri + "icon-image." + "gif");
              ((JSSimpleMenuItem)sItem).setImage(image);
              action = new JSJavaScriptAction("RTE" + "ptext" + position + ".launchImageEditor(true)");
              ((JSSimpleMenuItem)sItem).setAction(action);
              ((JSSimpleMenuItem)sItem).setText(StringResource.get("ContentItemRTCEditImage"));
              contextMenu.addMenuItem(sItem);

              contextMenu.addMenuItem(new JSDividerMenuItem());
            }

            if( showTablesButton )
            {
              sItem = new JSSimpleMenuItem();
              image = new JSImage();
              image.setImgSrc(contentImageUri + "icon-newtable." + "gif");
              action = new JSJavaScriptAction("RTE" + "ptext" + position + ".launchTableEditor(true)");
              ((JSSimpleMenuItem)sItem).setImage(image);
              ((JSSimpleMenuItem)sItem).setAction(action);
              ((JSSimpleMenuItem)sItem).setText(StringResource.get("ContentItemRTCInsertTable"));
              contextMenu.addMenuItem(sItem);
            }

            this.richTextControl.setContextMenu(contextMenu);
          }

          // A second, separate menu holding the same image entries plus the table-editing actions;
          // setTableContextMenu hands it to the control alongside the basic one.
          if( showTableContextMenu )
          {
            JSContextMenu contextMenu = new JSContextMenu();
            JSMenuItem sItem = null;
            JSJavaScriptAction action = null;
            JSImage image = null;

            if( showImagesButton )
            {
              if (showUploadButton)
              {
                sItem = new JSSimpleMenuItem();
                action = new JSJavaScriptAction("window.OpenUploadRTCImage('RTE" + "ptext" + position + "', " + useRelativeURLs + ")");
                image = new JSImage();
                image.setImgSrc(contentImageUri + "action_upload." + "gif");
                ((JSSimpleMenuItem)sItem).setImage(image);
                ((JSSimpleMenuItem)sItem).setAction(action);
                ((JSSimpleMenuItem)sItem).setText(StringResource.get("ContentItemRTCUploadImage"));
                contextMenu.addMenuItem(sItem);
              }

              sItem = new JSCascadingMenuItem();
              ((JSCascadingMenuItem)sItem).setText(StringResource.get("ContentItemRTCLinkToImage"));
              JSMenu subMenu = new JSMenu();
              JSSimpleMenuItem subItem = new JSSimpleMenuItem();
              image = new JSImage();
              image.setImgSrc(contentImageUri + "icon-add-link." + "gif");
              subItem.setImage(image);
              action = new JSJavaScriptAction("RTE" + "ptext" + position + ".launchImageEditor(true)");
              subItem.setAction(action);
              subItem.setText(StringResource.get("ContentItemRTCWeb"));
              subMenu.addMenuItem(subItem);
              subItem = new JSSimpleMenuItem();
              image = new JSImage();
              image.setImgSrc(contentImageUri + "iconContentItem16." + "gif");
              subItem.setImage(image);
              String containerId = ((ContentItemPortalEditor.JSControlProperty)propertyType).containerId;
              action = new JSJavaScriptAction("OpenImageContentItemPicker(null, "+
                "'InsertContentItemImage(\\'" + "RTE" + "ptext" + position + "\\'" +
                ",', '" + containerId + "')");
              subItem.setAction(action);
              subItem.setText(StringResource.get("ContentItemRTCSelectImage"));
              subMenu.addMenuItem(subItem);
              ((JSCascadingMenuItem)sItem).setMenu(subMenu);
              contextMenu.addMenuItem(sItem);

              sItem = new JSSimpleMenuItem();
              image = new JSImage();
              image.setImgSrc(contentImageUri + "icon-image." + "gif");
              ((JSSimpleMenuItem)sItem).setImage(image);
              action = new JSJavaScriptAction("RTE" + "ptext" + position + ".launchImageEditor(true)");
              ((JSSimpleMenuItem)sItem).setAction(action);
              ((JSSimpleMenuItem)sItem).setText(StringResource.get("ContentItemRTCEditImage"));
              contextMenu.addMenuItem(sItem);

              contextMenu.addMenuItem(new JSDividerMenuItem());
            }

            if( showTablesButton )
            {
              sItem = new JSSimpleMenuItem();
              image = new JSImage();
              image.setImgSrc(contentImageUri + "icon-newtable." + "gif");
              action = new JSJavaScriptAction("RTE" + "ptext" + position + ".launchTableEditor(true)");
              ((JSSimpleMenuItem)sItem).setImage(image);
              ((JSSimpleMenuItem)sItem).setAction(action);
              ((JSSimpleMenuItem)sItem).setText(StringResource.get("ContentItemRTCInsertTable"));
              contextMenu.addMenuItem(sItem);

              sItem = new JSSimpleMenuItem();
              image = new JSImage();
              image.setImgSrc(contentImageUri + "icon-edittable." + "gif");
              action = new JSJavaScriptAction("RTE" + "ptext" + position + ".launchTableEditor(false)");
              ((JSSimpleMenuItem)sItem).setImage(image);
              ((JSSimpleMenuItem)sItem).setAction(action);
              ((JSSimpleMenuItem)sItem).setText(StringResource.get("ContentItemRTCEditTable"));
              contextMenu.addMenuItem(sItem);

              sItem = new JSSimpleMenuItem();
              image = new JSImage();
              image.setImgSrc(contentImageUri + "icon-edittablecell." + "gif");
              action = new JSJavaScriptAction("RTE" + "ptext" + position + ".launchTableCellEditor()");
              ((JSSimpleMenuItem)sItem).setImage(image);
              ((JSSimpleMenuItem)sItem).setAction(action);
              ((JSSimpleMenuItem)sItem).setText(StringResource.get("ContentItemRTCEditTableCell"));
              contextMenu.addMenuItem(sItem);

              // Insert rows and insert columns are cascading menus with fixed counts of 1, 5, 10,
              // 25 and 50, each calling insertRows(n) or insertColumns(n) on the control.
              JSMenu contextSubMenu = new JSMenu();
              sItem = new JSSimpleMenuItem();
              ((JSSimpleMenuItem)sItem).setText("1");
              ((JSSimpleMenuItem)sItem).setAction(new JSJavaScriptAction("RTE" + "ptext" + position + ".insertRows(1)"));
              contextSubMenu.addMenuItem(sItem);
              sItem = new JSSimpleMenuItem();
              ((JSSimpleMenuItem)sItem).setText("5");
              ((JSSimpleMenuItem)sItem).setAction(new JSJavaScriptAction("RTE" + "ptext" + position + ".insertRows(5)"));
              contextSubMenu.addMenuItem(sItem);
              sItem = new JSSimpleMenuItem();
              ((JSSimpleMenuItem)sItem).setText("10");
              ((JSSimpleMenuItem)sItem).setAction(new JSJavaScriptAction("RTE" + "ptext" + position + ".insertRows(10)"));
              contextSubMenu.addMenuItem(sItem);
              sItem = new JSSimpleMenuItem();
              ((JSSimpleMenuItem)sItem).setText("25");
              ((JSSimpleMenuItem)sItem).setAction(new JSJavaScriptAction("RTE" + "ptext" + position + ".insertRows(25)"));
              contextSubMenu.addMenuItem(sItem);
              sItem = new JSSimpleMenuItem();
              ((JSSimpleMenuItem)sItem).setText("50");
              ((JSSimpleMenuItem)sItem).setAction(new JSJavaScriptAction("RTE" + "ptext" + position + ".insertRows(50)"));
              contextSubMenu.addMenuItem(sItem);
              sItem = new JSCascadingMenuItem();
              image = new JSImage();
              image.setImgSrc(contentImageUri + "icon-insertrow." + "gif");
              ((JSCascadingMenuItem)sItem).setImage(image);
              ((JSCascadingMenuItem)sItem).setText(StringResource.get("ContentItemRTCInsertRows"));
              ((JSCascadingMenuItem)sItem).setMenu(contextSubMenu);
              contextMenu.addMenuItem(sItem);

              contextSubMenu = new JSMenu();
              sItem = new JSSimpleMenuItem();
              ((JSSimpleMenuItem)sItem).setText("1");
              ((JSSimpleMenuItem)sItem).setAction(new JSJavaScriptAction("RTE" + "ptext" + position + ".insertColumns(1)"));
              contextSubMenu.addMenuItem(sItem);
              sItem = new JSSimpleMenuItem();
              ((JSSimpleMenuItem)sItem).setText("5");
              ((JSSimpleMenuItem)sItem).setAction(new JSJavaScriptAction("RTE" + "ptext" + position + ".insertColumns(5)"));
              contextSubMenu.addMenuItem(sItem);
              sItem = new JSSimpleMenuItem();
              ((JSSimpleMenuItem)sItem).setText("10");
              ((JSSimpleMenuItem)sItem).setAction(new JSJavaScriptAction("RTE" + "ptext" + position + ".insertColumns(10)"));
              contextSubMenu.addMenuItem(sItem);
              sItem = new JSSimpleMenuItem();
              ((JSSimpleMenuItem)sItem).setText("25");
              ((JSSimpleMenuItem)sItem).setAction(new JSJavaScriptAction("RTE" + "ptext" + position + ".insertColumns(25)"));
              contextSubMenu.addMenuItem(sItem);
              sItem = new JSSimpleMenuItem();
              ((JSSimpleMenuItem)sItem).setText("50");
              ((JSSimpleMenuItem)sItem).setAction(new JSJavaScriptAction("RTE" + "ptext" + position + ".insertColumns(50)"));
              contextSubMenu.addMenuItem(sItem);
              sItem = new JSCascadingMenuItem();
              image = new JSImage();
              image.setImgSrc(contentImageUri + "icon-insertcolumn." + "gif");
              ((JSCascadingMenuItem)sItem).setImage(image);
              ((JSCascadingMenuItem)sItem).setText(StringResource.get("ContentItemRTCInsertColumns"));
              ((JSCascadingMenuItem)sItem).setMenu(contextSubMenu);
              contextMenu.addMenuItem(sItem);

              sItem = new JSSimpleMenuItem();
              image = new JSImage();
              image.setImgSrc(contentImageUri + "icon-deleterow." + "gif");
              action = new JSJavaScriptAction("RTE" + "ptext" + position + ".deleteRow()");
              ((JSSimpleMenuItem)sItem).setImage(image);
              ((JSSimpleMenuItem)sItem).setAction(action);
              ((JSSimpleMenuItem)sItem).setText(StringResource.get("ContentItemRTCDeleteRow"));
              contextMenu.addMenuItem(sItem);
              sItem = new JSSimpleMenuItem();
              image = new JSImage();
              image.setImgSrc(contentImageUri + "icon-deletecolumn." + "gif");
              action = new JSJavaScriptAction("RTE" + "ptext" + position + ".deleteColumn()");
              ((JSSimpleMenuItem)sItem).setImage(image);
              ((JSSimpleMenuItem)sItem).setAction(action);
              ((JSSimpleMenuItem)sItem).setText(StringResource.get("ContentItemRTCDeleteColumn"));
              contextMenu.addMenuItem(sItem);

              sItem = new JSSimpleMenuItem();
              image = new JSImage();
              image.setImgSrc(contentImageUri + "icon-mergerow." + "gif");
              action = new JSJavaScriptAction("RTE" + "ptext" + position + ".mergeRow()");
              ((JSSimpleMenuItem)sItem).setImage(image);
              ((JSSimpleMenuItem)sItem).setAction(action);
              ((JSSimpleMenuItem)sItem).setText(StringResource.get("ContentItemRTCMergeRow"));
              contextMenu.addMenuItem(sItem);
              sItem = new JSSimpleMenuItem();
              image = new JSImage();
              image.setImgSrc(contentImageUri + "icon-mergecolumn." + "gif");
              action = new JSJavaScriptAction("RTE" + "ptext" + position + ".mergeColumn()");
              ((JSSimpleMenuItem)sItem).setImage(image);
              ((JSSimpleMenuItem)sItem).setAction(action);
              ((JSSimpleMenuItem)sItem).setText(StringResource.get("ContentItemRTCMergeColumn"));
              contextMenu.addMenuItem(sItem);
              sItem = new JSSimpleMenuItem();
              image = new JSImage();
              image.setImgSrc(contentImageUri + "icon-mergecells." + "gif");
              action = new JSJavaScriptAction("RTE" + "ptext" + position + ".launchMergeCellsEditor()");
              ((JSSimpleMenuItem)sItem).setImage(image);
              ((JSSimpleMenuItem)sItem).setAction(action);
              ((JSSimpleMenuItem)sItem).setText(StringResource.get("ContentItemRTCMergeCells"));
              contextMenu.addMenuItem(sItem);
              sItem = new JSSimpleMenuItem();
              image = new JSImage();
              image.setImgSrc(contentImageUri + "icon-splitcell." + "gif");
              action = new JSJavaScriptAction("RTE" + "ptext" + position + ".splitCell()");
              ((JSSimpleMenuItem)sItem).setImage(image);
              ((JSSimpleMenuItem)sItem).setAction(action);
              ((JSSimpleMenuItem)sItem).setText(StringResource.get("ContentItemRTCSplitCell"));
              contextMenu.addMenuItem(sItem);
            }

            this.richTextControl.setTableContextMenu(contextMenu);
          }

          // Each token pairs a pattern for a portal tag in the stored text with the same display
          // text, style and tooltip the menu uses when inserting that tag. The 18 tokens fill the
          // array exactly, indexes 0 to 17, so adding a token needs a larger array. Each pattern
          // has two alternatives: the self-closing tag, or the paired tag with a lazily matched
          // body.
          JSRichTextToken[] tokens = new JSRichTextToken[18];
          int i = 0;
          tokens[i] = new JSRichTextToken("(<PT:CURRENTTIME[^>]*/>)|(<PT:CURRENTTIME[^>]*>(.*?)</PT:CURRENTTIME\\s*>)", StringResource.get("ContentItemRTCCurrentTimeTokenReplace"));
          tokens[i].setStyle("background-color:#FFFF33;border:1px dashed #B9B933;");
          tokens[i].setTooltip(StringResource.get("ContentItemRTCCurrentTimeTokenTooltip"));
          i++;
          tokens[i] = new JSRichTextToken("(<PT:PAGENAME[^>]*/>)|(<PT:PAGENAME[^>]*>(.*?)</PT:PAGENAME\\s*>)", StringResource.get("ContentItemRTCPageNameTokenReplace"));
          tokens[i].setStyle("background-color:#FFFF33;border:1px dashed #B9B933;");
          tokens[i].setTooltip(StringResource.get("ContentItemRTCPageNameTokenTooltip"));
          i++;
          tokens[i] = new JSRichTextToken("(<PT:REALMNAME[^>]*/>)|(<PT:REALMNAME[^>]*>(.*?)</PT:REALMNAME\\s*>)", StringResource.get("ContentItemRTCRealmNameTokenReplace"));
          tokens[i].setStyle("background-color:#FFFF33;border:1px dashed #B9B933;");
          tokens[i].setTooltip(StringResource.get("ContentItemRTCRealmNameTokenTooltip"));
          i++;
          tokens[i] = new JSRichTextToken("(<PT:USERINFO(.*?)FullName[^>]*/>)|(<PT:USERINFO(.*?)FullName[^>]*>(.*?)</PT:USERINFO\\s*>)", StringResource.get("ContentItemRTCFullNameTokenReplace"));
          tokens[i].setStyle("background-color:#FFFF33;border:1px dashed #B9B933;");
          tokens[i].setTooltip(StringResource.get("ContentItemRTCUserInfoTokenTooltip"));
          i++;
          tokens[i] = new JSRichTextToken("(<PT:USERINFO(.*?)Email[^>]*/>)|(<PT:USERINFO(.*?)Email[^>]*>(.*?)</PT:USERINFO\\s*>)", StringResource.get("ContentItemRTCEmailTokenReplace"));
          tokens[i].setStyle("background-color:#FFFF33;border:1px dashed #B9B933;");
          tokens[i].setTooltip(StringResource.get("ContentItemRTCUserInfoTokenTooltip"));
          i++;
          tokens[i] = new JSRichTextToken("(<PT:USERINFO(.*?)Phone[^>]*/>)|(<PT:USERINFO(.*?)Phone[^>]*>(.*?)</PT:USERINFO\\s*>)", StringResource.get("ContentItemRTCPhoneTokenReplace"));
          tokens[i].setStyle("background-color:#FFFF33;border:1px dashed #B9B933;");
          tokens[i].setTooltip(StringResource.get("ContentItemRTCUserInfoTokenTooltip"));
          i++;
          tokens[i] = new JSRichTextToken("(<PT:USERINFO(.*?)Title[^>]*/>)|(<PT:USERINFO(.*?)Title[^>]*>(.*?)</PT:USERINFO\\s*>)", StringResource.get("ContentItemRTCTitleTokenReplace"));
          tokens[i].setStyle("background-color:#FFFF33;border:1px dashed #B9B933;");
          tokens[i].setTooltip(StringResource.get("ContentItemRTCUserInfoTokenTooltip"));
          i++;
          tokens[i] = new JSRichTextToken("(<PT:USERINFO(.*?)Department[^>]*/>)|(<PT:USERINFO(.*?)Department[^>]*>(.*?)</PT:USERINFO\\s*>)", StringResource.get("ContentItemRTCDepartmentTokenReplace"));
          tokens[i].setStyle("background-color:#FFFF33;border:1px dashed #B9B933;");
          tokens[i].setTooltip(StringResource.get("ContentItemRTCUserInfoTokenTooltip"));
          i++;
          tokens[i] = new JSRichTextToken("(<PT:USERINFO(.*?)Manager[^>]*/>)|(<PT:USERINFO(.*?)Manager[^>]*>(.*?)</PT:USERINFO\\s*>)", StringResource.get("ContentItemRTCManagerTokenReplace"));
          tokens[i].setStyle("background-color:#FFFF33;border:1px dashed #B9B933;");
          tokens[i].setTooltip(StringResource.get("ContentItemRTCUserInfoTokenTooltip"));
          i++;
          tokens[i] = new JSRichTextToken("(<PT:USERINFO(.*?)Company[^>]*/>)|(<PT:USERINFO(.*?)Company[^>]*>(.*?)</PT:USERINFO\\s*>)", StringResource.get("ContentItemRTCCompanyTokenReplace"));
          tokens[i].setStyle("background-color:#FFFF33;border:1px dashed #B9B933;");
          tokens[i].setTooltip(StringResource.get("ContentItemRTCUserInfoTokenTooltip"));
          i++;
          // [^2>]* stops the Address pattern at a 2, which leaves pt:name="Address 2" to the next
          // token. After "Address" comes a space and then 2, so neither alternative can reach the
          // /> or > it needs.
          tokens[i] = new JSRichTextToken("(<PT:USERINFO(.*?)Address[^2>]*/>)|(<PT:USERINFO(.*?)Address[^2>]*>(.*?)</PT:USERINFO\\s*>)", StringResource.get("ContentItemRTCAddressTokenReplace"));
          tokens[i].setStyle("background-color:#FFFF33;border:1px dashed #B9B933;");
          tokens[i].setTooltip(StringResource.get("ContentItemRTCUserInfoTokenTooltip"));
          i++;
          tokens[i] = new JSRichTextToken("(<PT:USERINFO(.*?)Address 2[^>]*/>)|(<PT:USERINFO(.*?)Address 2[^>]*>(.*?)</PT:USERINFO\\s*>)", StringResource.get("ContentItemRTCAddress2TokenReplace"));
          tokens[i].setStyle("background-color:#FFFF33;border:1px dashed #B9B933;");
          tokens[i].setTooltip(StringResource.get("ContentItemRTCUserInfoTokenTooltip"));
          i++;
          tokens[i] = new JSRichTextToken("(<PT:USERINFO(.*?)City[^>]*/>)|(<PT:USERINFO(.*?)City[^>]*>(.*?)</PT:USERINFO\\s*>)", StringResource.get("ContentItemRTCCityTokenReplace"));
          tokens[i].setStyle("background-color:#FFFF33;border:1px dashed #B9B933;");
          tokens[i].setTooltip(StringResource.get("ContentItemRTCUserInfoTokenTooltip"));
          i++;
          tokens[i] = new JSRichTextToken("(<PT:USERINFO(.*?)StateOrProvince[^>]*/>)|(<PT:USERINFO(.*?)StateOrProvince[^>]*>(.*?)</PT:USERINFO\\s*>)", StringResource.get("ContentItemRTCStateTokenReplace"));
          tokens[i].setStyle("background-color:#FFFF33;border:1px dashed #B9B933;");
          tokens[i].setTooltip(StringResource.get("ContentItemRTCUserInfoTokenTooltip"));
          i++;
          tokens[i] = new JSRichTextToken("(<PT:USERINFO(.*?)ZipCode[^>]*/>)|(<PT:USERINFO(.*?)ZipCode[^>]*>(.*?)</PT:USERINFO\\s*>)", StringResource.get("ContentItemRTCZipCodeTokenReplace"));
          tokens[i].setStyle("background-color:#FFFF33;border:1px dashed #B9B933;");
          tokens[i].setTooltip(StringResource.get("ContentItemRTCUserInfoTokenTooltip"));
          i++;
          tokens[i] = new JSRichTextToken("(<PT:USERINFO(.*?)Country[^>]*/>)|(<PT:USERINFO(.*?)Country[^>]*>(.*?)</PT:USERINFO\\s*>)", StringResource.get("ContentItemRTCCountryTokenReplace"));
          tokens[i].setStyle("background-color:#FFFF33;border:1px dashed #B9B933;");
          tokens[i].setTooltip(StringResource.get("ContentItemRTCCountryTokenTooltip"));
          i++;
          tokens[i] = new JSRichTextToken("(<PT:USERINFO(.*?)EmployeeID[^>]*/>)|(<PT:USERINFO(.*?)EmployeeID[^>]*>(.*?)</PT:USERINFO\\s*>)", StringResource.get("ContentItemRTCEmployeeIDTokenReplace"));
          tokens[i].setStyle("background-color:#FFFF33;border:1px dashed #B9B933;");
          tokens[i].setTooltip(StringResource.get("ContentItemRTCUserInfoTokenTooltip"));
          // $3 is the third capture group, the body of the paired form <PT:LOGINLINK
          // ...>body</PT:LOGINLINK>. It is passed as the resource string's parameter, so the
          // replacement text can include the link's inner text.
          String[] loginLinkParams = {"$3"};
          i++;
          tokens[i] = new JSRichTextToken("(<PT:LOGINLINK[^>]*/>)|(<PT:LOGINLINK[^>]*>(.*?)</PT:LOGINLINK\\s*>)", StringResource.get("ContentItemRTCLoginLinkTokenReplace", loginLinkParams));
          tokens[i].setStyle("background-color:#FFFF33;border:1px dashed #B9B933;");
          tokens[i].setTooltip(StringResource.get("ContentItemRTCLoginLinkTokenTooltip"));
          this.richTextControl.setReplacementTokens(tokens);

          ((ContentItemPortalEditor.JSControlProperty)propertyType).initialized = true;
        }
      }
    }

    protected String getTypeString()
    {
      String str =  StringResource.get("ContentItemLongText");
      return str;
    }

    /**
     * Delegates using the item's own control, position, value and limit. appendLongTextHtml is
     * public, so other code can render the same markup for values of its own.
     */
    public StringBuffer getHtmlBody(StringBuffer htmlBuf)
    {
      return appendLongTextHtml(htmlBuf, this.richTextControl, position, value, maxLength);
    }

    public StringBuffer appendLongTextHtml(StringBuffer htmlBuf, JSRichTextControl rtc, int position, String value, Integer maxLength)
    {
      // Closes the inline label row with an empty cell and opens a new full-width row, so the
      // editor or textarea appears below the label rather than beside it.
      htmlBuf.append("<td width='100%' class='objectText'>&nbsp;</td></tr><tr class='objectContentBg'>" + "<td width='100%'>");
      // The rich-text control is used only when three things hold: the item has one, the
      // UseIELongTextControl property is on, and BrowserInfo reports rich-text editing support.
      // Otherwise a textarea named ptext<n> is written, the same input name the control is given.
      if (rtc != null && useEditableDiv && browserInfo.isRichTextEditorOK())
      {
        // The value and disabled state are applied immediately before toHTML. Each render
        // therefore writes its own item's value, even though the control object belongs to the
        // property.
        rtc.setInitialValue(value);
        rtc.setIsDisabled(new Boolean(amEditing == false));

        htmlBuf.append(rtc.toHTML());
      } else {
        // just a regular old fashioned textarea
        htmlBuf.append("<textarea cols=\"86\" rows=\"16\" class=\"formTextboxText\"" + " name=\"" + "ptext" + position + "\"" + " wrap=\"soft\"" + " style=\"font-family: verdana; font-size: 10px;\"" + " checkchanged=\"true\"");
        if (maxLength != null)
        {
          // The limit is enforced in the browser by TextAreaMaxLength on both key down and key up.
          // With no maximum, the markup carries no limit at all.
          htmlBuf.append(" onKeyDown=\"TextAreaMaxLength(this, "+ maxLength.intValue() + ");\"" + " onKeyUp=\"TextAreaMaxLength(this, " + maxLength.intValue() + ");\"");
        }
        if (!amEditing)
        {
          htmlBuf.append(" disabled");
        }
        // The value is HTML-escaped as textarea content; null was already turned into an empty
        // string by the constructor.
        htmlBuf.append(">").append(HtmlText.escape(value)).append("</textarea>");
      }
      htmlBuf.append("</td><td width='0'></td></tr>");
      return htmlBuf;
    }
  }

  public class IntegerUiItem extends PropertyUiItem
  {
    /**
     * 11 characters hold the longest int text, -2147483648.
     */
    public static final int DEFAULT_MAX_LENGTH = 11;
    public String value = null;

    IntegerUiItem(ContentItemPortalEditor.Property propertyType,
      ContentItemEdits.Property property, int position)
    {
      super(propertyType, position);
      // Kept as the value's string form, so the field shows whatever toString produces and an
      // empty field means no value.
      this.value = (property.value == null) ? "" : property.value.toString();
    }

    protected String getTypeString()
    {
      return StringResource.get("ContentItemInteger");
    }

    public StringBuffer getHtmlBody(StringBuffer htmlBuf)
    {
      htmlBuf.append("<td class='objectText'>");
      htmlBuf.append("<input class='formInputBoxText'"
        + " type='text' alt=''");
      htmlBuf.append(" name='").append("ptext").append(position).append("'");
      htmlBuf.append(" value='").append(HtmlText.escape(value)).append("'");
      // Validation runs in the page script OnIntBlur when focus leaves the field; the markup
      // itself only limits the length.
      htmlBuf.append(" onBlur='return OnIntBlur(this);'");
      htmlBuf.append(" checkchanged='true'");
      htmlBuf.append(" size='12'");
      if (!this.amEditing)
      {
        htmlBuf.append(" disabled");
      }
      htmlBuf.append(" maxlength='").append(DEFAULT_MAX_LENGTH).append("' >");
      htmlBuf.append("</td></tr>");
      return htmlBuf;
    }
  }

  public class RealUiItem extends PropertyUiItem
  {
    public String value = null;

    RealUiItem(ContentItemPortalEditor.Property propertyType, ContentItemEdits.Property property, int position)
    {
      super(propertyType, position);
      // Kept as the value's string form. The field has no length limit, only a visible size of 60,
      // and validReal checks it on blur.
      this.value = (property.value == null) ? "" : property.value.toString();
    }

    protected String getTypeString()
    {
      return StringResource.get("ContentItemReal");
    }


    public StringBuffer getHtmlBody(StringBuffer htmlBuf)
    {
      htmlBuf.append("<td class='objectText'>");
      htmlBuf.append("<input class='formInputBoxText'"
        + " type='text' alt=''");
      htmlBuf.append(" name='").append("ptext").append(this.position).append("'");
      htmlBuf.append(" value='").append(HtmlText.escape(this.value)).append("'");
      htmlBuf.append(" onBlur='return validReal(this);'");
      htmlBuf.append(" checkchanged='true'");
      if (!this.amEditing)
      {
        htmlBuf.append(" disabled");
      }
      htmlBuf.append(" size='60' >");
      htmlBuf.append("</td></tr>");
      return htmlBuf;
    }
  }

  public class BooleanUiItem extends PropertyUiItem
  {
    public boolean value = false;

    BooleanUiItem(ContentItemPortalEditor.Property propertyType,
      ContentItemEdits.Property property, int position)
    {
      super(propertyType, position);
      // Only the exact text true counts, so null, TRUE or yes all leave value false, and the No
      // radio is checked.
      this.value = (property.value == null) ? false : "true".equals(property.value.toString());
    }

    protected String getTypeString()
    {
      return StringResource.get("ContentItemBoolean");
    }

    public StringBuffer getHtmlBody(StringBuffer htmlBuf)
    {
      htmlBuf.append("<td class='objectText'>");
      // Both radios share the name ptext<n>, so the form submits one value, true or false. The
      // distinct ids radiotrue<n> and radiofalse<n> let each label point at its own button.
      htmlBuf.append("<input type='radio' class='formRadio'" + " name='")
        .append("ptext").append(position).append("'" + " id='radiotrue").append(position).append("'" + " value='true'");
      if (this.value)
      {
        htmlBuf.append(" checked");
      }
      if (!this.amEditing)
      {
        htmlBuf.append(" disabled");
      }
      htmlBuf.append(" checkchanged='true' >");
      htmlBuf.append("<label class='formRadio' for='radiotrue").append(this.position).append("'>")
        .append(StringResource.get("Yes")).append("</label>&nbsp;");

      htmlBuf.append("<input type='radio' class='formRadio'" + " name='")
        .append("ptext").append(position).append("'" + " id='radiofalse").append(this.position).append("'" + " value='false'");
      if (!this.value)
      {
        htmlBuf.append(" checked");
      }
      if (!this.amEditing)
      {
        htmlBuf.append(" disabled");
      }
      htmlBuf.append(" checkchanged='true' >\n");
      htmlBuf.append("<label class='formRadio' for='radiofalse").append(this.position).append("'>")
        .append(StringResource.get("No")).append("</label>");
      htmlBuf.append("</td></tr>");
      return htmlBuf;
    }
  }

  public class SelectionListUiItem extends PropertyUiItem
  {
    public boolean multi = false;
    public List selected = null;
    public List itemList = null;

    /**
     * selected is filled only when the stored value is a List; any other value leaves it null, and
     * then nothing in the list is preselected. The item list comes from the SelectionList type,
     * which is also what can throw the DataException.
     */
    SelectionListUiItem(ContentItemPortalEditor.Property propertyType,
      ContentItemEdits.Property property, int position) throws DataException
    {
      super(propertyType, position);
      // The cast requires the property type object to be an EnumProperty whenever its type is a
      // SelectionList.
      this.multi = ((ContentItemPortalEditor.EnumProperty) propertyType).multi;
      if (property.value instanceof List)
      {
        this.selected = (List) property.value;
      }
      this.itemList = ((SelectionList) propertyType.type).getItemList();
    }

    protected String getTypeString()
    {
      return StringResource.get("ContentItemSelectionList");
    }

    public StringBuffer getHtmlBody(StringBuffer htmlBuf)
    {
      htmlBuf.append("<td class='objectText'>");
      // Uses the penum prefix instead of ptext; the name is penum followed by the position.
      htmlBuf.append("<select class='formPulldownText'" + " name='")
        .append("penum").append(position).append("'");
      if (multi)
      {
        htmlBuf.append(" multiple");
      }
      if (!this.amEditing)
      {
        htmlBuf.append(" disabled");
      }
      htmlBuf.append(" onChange='setChanged();' >");
      // Options are built in a separate buffer first, because whether the None option is selected
      // depends on whether any listed value matched.
      StringBuffer optionList = new StringBuffer(500);
      boolean valueSelected = false;
      Iterator items = this.itemList.iterator();
      while(items.hasNext())
      {
        String item = ((EnumeratedType.Item)items.next()).getValue();
        optionList.append("<option value='").append(HtmlText.escape(item)).append("'");
        // Matching uses exact string equality against the item values. Stored values that are no
        // longer in the list produce no option and are not shown.
        if (selected != null && selected.contains(item))
        {
          valueSelected = true;
          optionList.append(" selected");
        }
        // The displayed text goes through PortalPage.getShortName with limit 30, while the option
        // value keeps the full text in escaped form.
        optionList.append(">").append(PortalPage.getShortName(item,30)).append("</option>");
      }

      // A single select gets a leading None option with an empty value, selected when no item
      // matched, for example for a null value. A multi-select has no None option, and with nothing
      // selected the browser submits nothing for it.
      if(!multi)
      {
        htmlBuf.append("<option value='' " + (valueSelected ? "" : "selected") + " >")
          .append(StringResource.get("ContentItemSelectionListNone")).append("</option>");
      }

      htmlBuf.append(optionList.toString());
      htmlBuf.append("</select>");
      htmlBuf.append("</td></tr>");
      return htmlBuf;
    }
  }

  public class DateUiItem extends PropertyUiItem
  {
    /**
     * An empty date and time -1 mean unset. time is a half-hour slot index from 0 to 47, matching
     * the option values written by getTimePickerHtml.
     */
    public String date = "";
    public int time = -1;
    public boolean openUp = true;
    /**
     * Name of the page function called with the position whenever the date or time changes.
     */
    public String onChangeHandler = "setDatePickerChanged";

    public static final int HOURS_IN_DAY = 24;

    DateUiItem(ContentItemPortalEditor.Property propertyType, ContentItemEdits.Property property, int position)
    {
      super(propertyType, position);
      ContentItemEdits.DateProperty dateProp = (ContentItemEdits.DateProperty)property.value;
      // Date and time are copied only when isSet() is true. Otherwise both keep their unset
      // values, even if the property holds partial data.
      if (dateProp != null && dateProp.isSet())
      {
        this.date = dateProp.dateProperty.date;
        this.time = dateProp.timeProperty.time;
      }
    }

    DateUiItem(String name, String description,
      ContentItemEdits.DateProperty dateProp, int position)
    {
      super(name, description, position);
      if (dateProp != null && dateProp.isSet())
      {
        this.date = dateProp.dateProperty.date;
        this.time = dateProp.timeProperty.time;
      }
    }

    DateUiItem(ContentItemPortalEditor.Property propertyType, ContentItemEdits.Property property, int position, String changeHandler)
    {
      // Delegates to the property-based constructor and then replaces the default change handler.
      this(propertyType, property, position);
      this.onChangeHandler = changeHandler;
    }

    DateUiItem(String name, String description, ContentItemEdits.DateProperty dateProp,
      int position, String changeHandler)
    {
      this(name, description, dateProp, position);
      this.onChangeHandler = changeHandler;
    }

    DateUiItem(String name, String description,
      ContentItemEdits.DateProperty.TimePickerProperty timeProp, int position)
    {
      // Time-only: the date stays empty, and a null time property leaves time at -1.
      super(name, description, position);
      if (timeProp != null)
      {
        this.time = timeProp.time;
      }
    }

    protected String getTypeString()
    {
      return StringResource.get("ContentItemDate");
    }

    public String getDatePickerHtml()
    {

      // Resolves the date picker script component from the registry. The alternate image server is
      // used when configured, and a fixed version when JSComponents.JSDatepicker.Version is not
      // -1. The method then writes the component's includes and a script that creates a
      // PTDatepicker named dp<n>, bound to form aform, the date field pdate<n> and the button
      // calButton<n>.
      String alternateImageUrl = ContentSystem.getProperty("JSComponents.AlternateImageServerUrl");
      JSRegistry jsregistry;
      if(alternateImageUrl==null)
        jsregistry = JSRegistry.GetRegistry(imageUri);
      else
        jsregistry	= JSRegistry.GetRegistry(imageUri,alternateImageUrl);
      int jsDatePickerVer = ContentSystem.getIntProperty("JSComponents.JSDatepicker.Version",-1);

      JSComponent datePickerComponent;
      if(jsDatePickerVer==-1)
        datePickerComponent = jsregistry.GetJSComponent("jsdatepicker");
      else
        datePickerComponent = jsregistry.GetJSComponent("jsdatepicker",jsDatePickerVer);


      StringBuffer htmlBuf = new StringBuffer(1024);

      // The includes use the locale of the string resources. That can differ from the helper's
      // locale, which is used below for the first day of the week and the picker's locale
      // argument.
      htmlBuf.append(datePickerComponent.GenIncludes("all", new XPLocale(StringResource.getResourceLocale())));

      htmlBuf.append("<SCRIPT language='javascript'>\n");
      // Both values are assigned on PTDPM before each picker is constructed and are written into
      // the script exactly as shown.
      htmlBuf.append("PTDPM.twoDigitYearPivotDate=").append(50).append(";\n");
      htmlBuf.append("PTDPM.formatStyle=PTDate.FORMAT_SHORT;\n");
      htmlBuf.append("var dp").append(this.position).append(" = new PTDatepicker(");
      htmlBuf.append("'calDiv',");
      htmlBuf.append("'dp").append(this.position).append("',");
      htmlBuf.append("'aform',");
      htmlBuf.append("'pdate").append(this.position).append("',");
      htmlBuf.append("'calButton").append(this.position).append("',");
      // The stored date goes raw into a quoted JavaScript string and must already follow the
      // M/d/yyyy pattern passed in the next argument.
      htmlBuf.append("'").append(this.date).append("',");
      htmlBuf.append("'").append("M/d/yyyy").append("',");
      // Calendar numbers days from 1 for Sunday, so subtracting 1 gives 0 for Sunday and 1 for
      // Monday, for example 1 for a French locale.
      htmlBuf.append(Calendar.getInstance(locale).getFirstDayOfWeek() - 1).append(",");
      htmlBuf.append("'").append(datePickerComponent.GetBaseURL()).append("/images/',");
      htmlBuf.append("false,");
      htmlBuf.append(openUp + ",");
      htmlBuf.append("false,");
      htmlBuf.append("false,");
      // Builds the change callback text, for example setDatePickerChanged(3); for position 3.
      htmlBuf.append("'").append(this.onChangeHandler).append("(").append(this.position).append(");',");
      htmlBuf.append("false,");   // will not limit to a specific range
      htmlBuf.append("false,");   // will not return a value
      htmlBuf.append("'").append(locale.toString()).append("'");
      htmlBuf.append(");\n");
      htmlBuf.append("</SCRIPT>");
      htmlBuf.append("<SCRIPT language='javascript'>");
      // Written in a second script block after the constructor block. For read-only items
      // disable() is added, so the picker still renders but cannot be used.
      htmlBuf.append("dp").append(this.position).append(".writeControl();");
      if (!this.amEditing)
      {
        htmlBuf.append("dp").append(this.position).append(".disable();");
      }
      htmlBuf.append("</SCRIPT>");
      return htmlBuf.toString();
    }

    public String getTimePickerHtml()
    {
      StringBuffer htmlBuf = new StringBuffer(1024);
      // A select named ptime<n> lists 48 half-hour slots after a blank first option. Each option
      // value is the slot index, hour * 2 + minute / 30, so 13:30 is slot 27, and labels use the
      // locale's short time format. The blank option is selected when time is -1.
      htmlBuf.append("<select class='formPulldownText' name='ptime").append(this.position).append("'")
        .append(" onChange='").append(this.onChangeHandler).append("(")
        .append(this.position).append(");' ")
        .append(this.amEditing ? "" : "disabled").append(">");
      htmlBuf.append("<option ")
        .append(this.time == -1 ? "selected" : "").append("></option>");
      // Only the hour and minute are set on the calendar. The date and seconds keep their current
      // values, which the short time format does not display.
      Calendar cal = Calendar.getInstance(locale);
      DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
      int num = 0;
      for (int hour = 0; hour < HOURS_IN_DAY; hour++)
      {
        cal.set(Calendar.HOUR_OF_DAY, hour);
        for(int minute=0; minute<60; minute+=30)
        {
          cal.set(Calendar.MINUTE, minute);
          String timeStr = timeFormat.format(cal.getTime());
          htmlBuf.append("<option value='").append(num).append("' ")
            .append(this.time == num ? "selected" : "").append(">")
            .append(timeStr).append("</option>");
          num++;
        }
      }
      htmlBuf.append("</select>");
      return htmlBuf.toString();
    }

    /**
     * Lays out three cells: the picker, the time select, and a Clear button. The button's onClick
     * calls ClearDate with the position and returns false, so the form is not submitted even
     * though the input type is submit.
     */
    public String getDateTimePickerHtml()
    {
      StringBuffer htmlBuf = new StringBuffer(1024);
      htmlBuf.append("<table border='0' cellspacing='0' cellpadding='0'><tr class='objectContentBg'><td class='objectText'>");
      htmlBuf.append(getDatePickerHtml());
      htmlBuf.append("</td><td class='objectText'>");
      htmlBuf.append("&nbsp;&nbsp;&nbsp;"); // then add a little space
      htmlBuf.append(getTimePickerHtml());
      htmlBuf.append("&nbsp;&nbsp;&nbsp;"); // then add a little space
      htmlBuf.append("</td><td class='objectText' valign='top'>");
      htmlBuf.append("<input type='submit' onClick='ClearDate(").append(this.position).append("); return false;'")
        .append(" value='").append(StringResource.get("ContentItemClearDate"))
        .append("' class='formBtnText' ")
        .append(this.amEditing ? "" : "disabled").append(">");
      htmlBuf.append("</td></tr></table>");
      return htmlBuf.toString();
    }

    protected StringBuffer getHtmlBody(StringBuffer htmlBuf)
    {
      htmlBuf.append("<td class='objectText'>");
      htmlBuf.append(getDateTimePickerHtml());
      htmlBuf.append("</td></tr>");
      return htmlBuf;
    }
  }

  public class FileUiItem extends PropertyUiItem
  {
    /**
     * Empty when no file is set; every button state, the hidden flag and the displayed link depend
     * on this.
     */
    public String fileName = "";

    /**
     * Public switch letting callers suppress WebDAV in-place editing and links for this item, even
     * when the server enables them.
     */
    public boolean enableWebDav = true;

    FileUiItem(ContentItemPortalEditor.Property propertyType,
      ContentItemEdits.Property property, int position)
    {
      super(propertyType, position);
      // The value is cast to FileProperty. ImageUiItem calls this constructor, so image values
      // must also be FileProperty instances.
      ContentItemEdits.FileProperty file = (ContentItemEdits.FileProperty)property.value;
      if (file != null)
      {
        this.fileName = file.name;
      }
    }

    protected String getTypeString()
    {
      return StringResource.get("ContentItemFile");
    }

    /**
     * The order is upload, download, optional edit-in-place, then remove with an empty label;
     * ImageUiItem inserts at index 2 and relies on this order. Upload is active while editing,
     * download whenever a file exists, and remove only when both are true.
     */
    protected List getButtonList()
    {
      List buttons = new ArrayList(3);

      String encodedFileName;
      try
      {
        // This is used for downloads
        encodedFileName = HttpUtil.encode(this.fileName, charEncoding);
      } catch (UnsupportedEncodingException uee) {
        LOG.warn("CIEditorUiHelper.FileUIItem: " + uee.toString());
        encodedFileName = JavaScript.escape(this.fileName);
      }

      // Upload - this is used as an add button, active while editing
      buttons.add(getPropertyButtonHtml(
        "uploadFile(" + this.position + ");",
        StringResource.get("ContentItemUpload"),
        new PropertyButtonImage(portalImageUri +
          "action_upload" + "." + "gif" + "'",
          25, 25),
        amEditing));

      // download - only enabled when we have something to download
      buttons.add(getPropertyButtonHtml(
        "downloadFile(" + this.position + ", \"" + encodedFileName + "\");",
        StringResource.get("ContentItemDownload"),
        new PropertyButtonImage(portalImageUri +
          "action_download" + "." + "gif" + "'",
          25, 25),
        !fileName.equals("")));

      // webfolders - only enabled on supported web folder applications
      int appCode = WebDavApplications.getWebDavEnabledAppCodeFromFileName(fileName);
      // The edit-in-place button exists only when this item allows WebDAV, the server enables
      // in-place editing, the file name maps to a positive application code, and the browser
      // supports WebDAV. It is active only when a file is set and the item is being edited.
      if (enableWebDav && WebDavServerObjectVendor.getInstance().isWebDavInPlaceEditingEnabled() && appCode > 0 && browserInfo.isWebDavOK())
      {
        boolean enableEditInPlaceButton = fileName.equals("") ? false : true;
        enableEditInPlaceButton = enableEditInPlaceButton && amEditing;

        buttons.add(getPropertyButtonHtml(
          getWebDavEditJS(encodedFileName, appCode),
          StringResource.get("ContentItemInPlaceEdit"),
          new PropertyButtonImage(portalImageUri +
            "action_edit.gif",
            25, 25),
          enableEditInPlaceButton));
      }

      // The remove button's label is empty, so it shows only its icon and its alt text is empty
      // too.
      buttons.add(getPropertyButtonHtml(
          "clearFile(" + this.position + ");",
          "",
          new PropertyButtonImage(portalImageUri +
            "action_remove" + "." + "gif" + "'",
            25, 25),
          amEditing && !fileName.equals("")));

      return buttons;
    }

    /**
     * The body opens its own row because file items always have buttons, and in that layout
     * getHtmlBegin leaves no row open.
     */
    protected StringBuffer getHtmlBody(StringBuffer htmlBuf)
    {
      htmlBuf.append("<tr class='objectContentBg'><td class='objectText' height='20'>");
      // Hidden input telling the server whether a file is currently set
      htmlBuf.append("<input type='hidden' name='").append("pfile").append(this.position).append("' ");
      htmlBuf.append("value='").append(fileName.equals("") ? "false" : "true").append("' >");

      String fileLink = null;
      if (fileName.equals(""))
      {
        fileLink = StringResource.get("ContentItemNothingSelected");

      } else {

        boolean enableWebDavLink = false;
        // The file name becomes a link under the same item, server and browser switches as the
        // edit button, but without the application-code check. In every other case it is shown as
        // escaped text.
        if (enableWebDav && browserInfo.isWebDavOK() && WebDavServerObjectVendor.getInstance().isWebDavInPlaceEditingEnabled())
        {
          enableWebDavLink = true;
        }

        // If In-Place Editing is enabled, we show an html link to open the folder in web folder.
        if (enableWebDavLink)
        {
          fileLink = getWebDavLinkHTML();
        } else {
          fileLink = HtmlText.escape(fileName);
        }
      }

      htmlBuf.append("&nbsp;").append(fileLink).append("</td>");
      htmlBuf.append("</tr>");
      return htmlBuf;
    }

    /**
     * Builds a call such as OpenWebEditApplication(3, "name", 2, false, "server", "images",
     * "gateway"); from the position, the encoded name, the application code, the gateway flag, the
     * ContentServerUrl property, the image URI and the static gateway base URL. The values sit
     * inside double quotes and are not escaped here, so the file name must arrive already encoded.
     */
    private String getWebDavEditJS(String encodedFileName, int appCode)
    {
      // A non-positive code gives an empty script. getButtonList calls this only after checking
      // that the code is positive.
      if (appCode <= 0) return "";

      boolean isGatewayed = WebDavServerObjectVendor.getInstance().isWebDavInPlaceEditingGatewayed();
      String contentServerUrl = ContentSystem.getProperty("ContentServerUrl");

      StringBuffer js = new StringBuffer();
      js.append("OpenWebEditApplication(");
      js.append(this.position);
      js.append(", \"");
      js.append(encodedFileName);
      js.append("\", ");
      js.append(appCode);
      js.append(", ");
      js.append(isGatewayed);
      js.append(", \"");
      js.append(contentServerUrl);
      js.append("\", \"");
      js.append(imageUri);
      js.append("\", \"");
      js.append(CIEditorUiHelper.gatewayWebServiceCSBaseURL);
      js.append("\");");

      return js.toString();
    }

    private String getWebDavLinkHTML()
    {
      String fileLink = null;
      try
      {
        // Encoded as UTF-8 for the script argument regardless of charEncoding, while the link text
        // shows the escaped original name.
        String encodedFileName = URLEncoder.encode(fileName, "UTF-8");
        fileLink = "<a href='#' title=\"" + StringResource.get("ContentItemViewFile") +"\"" +
          "onClick='" +
          "openFileProperty" + "(" + this.position + ", \"" + encodedFileName +"\");" +
          "; return false;" + "'>" +
          HtmlText.escape(fileName) + "</a>";

      } catch ( UnsupportedEncodingException ex ) {
        // fall back to the plain escaped name without a link
        fileLink = HtmlText.escape(fileName);
      }
      return fileLink;
    }

  }

  public class ImageUiItem extends FileUiItem
  {
    /**
     * Passed through getSizeValue, so each holds a positive integer string or is empty.
     */
    public String width = "";
    public String height = "";

    ImageUiItem(ContentItemPortalEditor.Property propertyType, ContentItemEdits.Property property, int position)
    {
      super(propertyType, property, position);
      ContentItemEdits.ImageProperty image = (ContentItemEdits.ImageProperty) property.value;
      if (image != null)
      {
        this.width = getSizeValue(image.width);
        this.height = getSizeValue(image.height);
      }
    }

    protected String getTypeString()
    {
      return StringResource.get("ContentItemImage");
    }

    protected List getButtonList()
    {
      // Starts from FileUiItem's list and inserts Get size at index 2, right after download.
      // [upload, download, remove] becomes [upload, download, get size, remove]; when
      // edit-in-place is present, Get size comes before it. Get size is active only while editing
      // with a file set.
      List buttons = super.getButtonList();

      buttons.add(2, getPropertyButtonHtml(
        "getImageSize(" + this.position + ");",
        StringResource.get("ContentItemGetSize"),
        new PropertyButtonImage(contentImageUri +
        "action_get_size" + "." + "gif" + "'",
        25, 25),
        amEditing && !fileName.equals("")));

      return buttons;
    }

    /**
     * Writes the label and then a 4-character input. The OnIntBlur bounds 1 and 9999 match the
     * maxlength of 4, and a blur also calls setChanged.
     */
    private StringBuffer getSizeInputControl(StringBuffer htmlBuf,
      String label, String name, String value)
    {
      htmlBuf.append(label);
      htmlBuf.append("<input class='formInputBoxText'"
        + " type='text' size='4' maxlength='4' alt=''");
      htmlBuf.append(" name='").append(name).append("'");
      if (!this.amEditing)
      {
        htmlBuf.append(" disabled");
      }
      htmlBuf.append(" onBlur='OnIntBlur(this, 1, 9999); setChanged(); return false;'"
        + " value='").append(HtmlText.escape(value)).append("'>");
      return htmlBuf;
    }

    protected StringBuffer getHtmlBody(StringBuffer htmlBuf)
    {
      // The file row comes first, then the width and height inputs img_x<n> and img_y<n>, then a
      // row with the image message.
      super.getHtmlBody(htmlBuf);
      htmlBuf.append("<tr class='objectContentBg'><td class='objectText'>");

      getSizeInputControl(
        htmlBuf,
        StringResource.get("ContentItemWidth"),
        "img_x" + position,
        this.width);

      htmlBuf.append("&nbsp;&nbsp; ");

      getSizeInputControl(
        htmlBuf,
        StringResource.get("ContentItemHeight"),
        "img_y" + position,
        this.height);

      htmlBuf.append("</td></tr>");
      htmlBuf.append("<tr class='objectContentBg'><td class='objectText'>")
        .append(StringResource.get("ContentItemImageMsg"));
      htmlBuf.append("</td></tr>");
      return htmlBuf;
    }
  }

  /**
   * Base class for all UI Items that are Item List Displays (e.g. Collections,
   * ItemRefs)
   *
   */
  public abstract class ItemListerUiItem extends PropertyUiItem
  {
    ItemListerUiItem(ContentItemPortalEditor.Property propertyType, int position)
    {
      super(propertyType, position);
    }

    public class ListedItem
    {
      /**
       * itemName null marks an empty or deleted reference; each renderer and button that depends
       * on the reference checks it.
       */
      public String itemName = null;
      public String itemId = null;
      public String folderId = null;
      public boolean isExpanded = false;
      /**
       * Filled only for expanded items, with one PropertyValue per property of the item's content
       * type, in the type's order.
       */
      public List propertyList = null;

      /**
       * @param itemRef
       * @throws DataException
       */
      ListedItem(ContentItemEdits.ItemRefProperty itemRef) throws DataException
      {
        // A null reference leaves every field null, which callers read as nothing selected.
        if (itemRef == null)
        {
          return;
        }

        try
        {
          // Refreshes the item and writes its current name back into the edit record, so the
          // caller's ItemRefProperty also sees a renamed item.
          itemRef.item.refresh();
          itemRef.name = itemRef.item.getName();
          this.itemName = itemRef.name;
          this.itemId = itemRef.id;
          // Id of the parent container, passed to the item pickers.
          this.folderId = itemRef.item.getContainer().getUniqueId().uniqueString();

          this.isExpanded = itemRef.expanded;
          if (this.isExpanded)
          {
            // Values are read by index, which matches the order of the property list of the item's
            // content type.
            List itemProperties = ((ContentType) itemRef.item.getType()).getPropertyList();
            int propertyCount = itemProperties.size();
            this.propertyList = new ArrayList(propertyCount);
            for (int i = 0; i < propertyCount; i++)
            {
              StructuredType.Property itemProp = (StructuredType.Property) itemProperties.get(i);
              Object valueObj;
              valueObj = itemRef.item.getPropertyValue(i);
              propertyList.add(new PropertyValue(itemProp, valueObj));
            }
          }
        } catch(DataNotFoundException dnfe)
        {
          // name is the enclosing PropertyUiItem's name, so the message names both the property
          // and the missing item. Messages from several deleted items in one collection accumulate
          // on that single enclosing item.
          Object params[] = {name, itemRef.name};
          String newMessage = StringResource.get("ContentItemDeletedProperty", params);
          if (dataExceptionMsg != null && !dataExceptionMsg.equals(""))
          {
            dataExceptionMsg = dataExceptionMsg + "  " + newMessage;
          }
          else
          {
            dataExceptionMsg = newMessage;
          }
          // Reset because itemName may already have been set before the failure, for example when
          // getContainer threw after the name was read.
          itemName = null;
        }
      }
    }

    protected StringBuffer getTableStart(StringBuffer htmlBuf, boolean isCollection)
    {
      // Writes the header row with a checkbox column, a two-column item label and two filler
      // cells. The collection variant adds a master checkbox whose script toggles every checkbox
      // named colItemCheck<n>- followed by an offset.
      htmlBuf.append("<tr class='listSortHeaderBg'>");
      htmlBuf.append("<td width='20'"
        + " align='center' valign='middle' class='listCheckbox'>");
      if (isCollection)
      {
        htmlBuf.append("<input type='checkbox' value='checkbox' name='ubercheckbox' class='formCheckboxText' alt='' " +
          "onClick='ToggleCollectionCBs(this, " + "\"" + "colItemCheck").append(this.position).append("-" + "\");'>");
      }
      htmlBuf.append("</td>");
      htmlBuf.append("<td height='20' colspan='2'"
        + " class='listSortHeader' nowrap>"
        + StringResource.get("ContentItem")
        + "</td>");
      htmlBuf.append("<td width='100%' height='20'"
        + " class='listSortHeader' nowrap>&nbsp;</td>");
      htmlBuf.append("<td height='20' class='listSortHeader' nowrap"
        + " colspan='2'>&nbsp;</td>");
      htmlBuf.append("</tr>");
      return htmlBuf;
    }

    protected StringBuffer getItemStart(StringBuffer htmlBuf, ListedItem itemRef, boolean isCollection, int offset, int rowCount, boolean linkToItem)
    {
      // Renders one item row: a checkbox for collections, the expand or collapse icon, and the
      // name, linked through OpenContentItem when linkToItem is set. Collections in edit mode also
      // get create, add and reordering controls. Shading alternates by rowCount: even gives
      // listItemTwoBg, odd gives listItemOneBg.
      String icon;
      String alt;
      if (itemRef.isExpanded)
      {
        icon = "icon_menuitemopen" + "." + "gif";
        alt = StringResource.get("ContentItemHideContents");
      }
      else
      {
        icon = "icon_menuitemclosed" + "." + "gif";
        alt = StringResource.get("ContentItemShowContents");
      }

      String toggleJs;
      // A collection toggles an item by position and offset; a single reference needs only the
      // position.
      if (isCollection)
      {
        toggleJs = "ToggleCollectionItem" + "(" + this.position + ", " +
          offset + ");";
      }
      else
      {
        toggleJs = "ToggleItemRef" + "(" + this.position + ");";
      }

      htmlBuf.append("<tr class='");
      htmlBuf.append(((rowCount % 2) == 0 ? "listItemTwoBg" : "listItemOneBg"));
      htmlBuf.append("'>");
      htmlBuf.append("<td width='20'"
        + " align='center' valign='middle' class='listCheckbox'>");
      if (isCollection)
      {
        // The checkbox name is colItemCheck<n>-<offset>, for example colItemCheck2-0, with the
        // offset as its value, matching the prefix the header checkbox toggles.
        htmlBuf.append("<input type='checkbox' value='").append(offset).append("'" +
          " name='" + "colItemCheck")
        .append(this.position).append("-").append(offset).append("'" +
        " class='formCheckboxText'" + " alt=''>");
      }
      htmlBuf.append("</td>");

      htmlBuf.append("<td class='listText'>");
      htmlBuf.append("<a href='#' onClick='").append(toggleJs).append(" return false;'>" +
        "<img src='")
      .append(contentImageUri).append(icon).append("' width='9' height='9'" + " alt='")
      .append(alt).append("' hspace='2' border='0'>");
      htmlBuf.append("</a>");
      htmlBuf.append("</td>");

      htmlBuf.append("<td nowrap class='listText'>");

      if(linkToItem) {
        htmlBuf.append("<a href='#' onClick=\"OpenContentItem('").append(itemRef.itemId).append("'); " + "return false;\">");
      }

      htmlBuf.append(PortalPage.getShortName(itemRef.itemName,30));

      if(linkToItem) {
        htmlBuf.append("</a>");
      }

      htmlBuf.append("&nbsp;</td>");
      htmlBuf.append("<td nowrap class='listText' width='100%'>&nbsp;</td>");
      htmlBuf.append("<td nowrap class='listText' align='right'>&nbsp;");
      // In edit mode the right-hand cell is closed early and a reordering cell is opened, so the
      // shared </td> after this block closes whichever cell is open.
      if(isCollection && amEditing)
      {

        // Create New Item button for collection
        htmlBuf.append("<a href='#' onClick='");
        // The new-item call gets the position, the offset and the item id; the insert call below
        // gets the parent folder id in place of the item id.
        htmlBuf.append("NewItemColItem").append("(").append(this.position).append(",").append(offset).append(",\"").append(itemRef.itemId).append("\"); return false;'>");
        htmlBuf.append("<img src='").append(portalImageUri).append("action_new" + "." + "gif" +
        "' width='6' height='25'" + " alt='")
        .append(StringResource.get("ContentItemColCreateItem"))
        .append("'" + " border='0'>");
        htmlBuf.append("<img src='").append(contentImageUri)
        .append("icon_content_item" + "." + "gif")
        .append("'" + " width='18' height='" + "20" + "' alt='")
        .append(StringResource.get("ContentItemColCreateItem"))
        .append("'" + " border='0'>");
        htmlBuf.append("</a>&nbsp;");

        // Add Existing button for Collection only
        htmlBuf.append("<a href='#' onClick='");
        htmlBuf.append("InsertColItem").append("(").append(this.position).append(",").append(offset).append(",\"").append(itemRef.folderId).append("\"); return false;'>");
        htmlBuf.append("<img src='").append(portalImageUri).append("action_add" + "." + "gif" +
        "' width='6' height='25'" + " alt='")
        .append(StringResource.get("ContentItemColAddItem"))
        .append("'" + " border='0'>");
        htmlBuf.append("<img src='").append(contentImageUri)
        .append("icon_content_item" + "." + "gif")
        .append("'" + " width='18' height='" + "20" + "' alt='")
        .append(StringResource.get("ContentItemColAddItem"))
        .append("'" + " border='0'>");
        htmlBuf.append("</a>&nbsp;</td>");

        // Change ordering of Collection
        htmlBuf.append("<td nowrap class='objectText' align='right' " + "height='25' valign='bottom'>&nbsp;");
        htmlBuf.append("<a href='#' onClick='").append("CollectionItemTop").append("(").append(this.position).append(",").append(offset).append("); return false;'>");
        htmlBuf.append("<img src='").append(portalImageUri).append("icon_arrow_top" + "." + "gif" + "'" + " width='15'" + " height='20'" + " alt='").append(StringResource.get("ContentItemSendToTop")).append("'" + " border='0'></a>&nbsp;");
        htmlBuf.append("<a href='#'" + " onClick='").append("CollectionItemUp").append("(").append(this.position).append(",").append(offset).append("); return false;'>");
        htmlBuf.append("<img src='").append(portalImageUri).append("icon_arrow_up" + "." + "gif" + "'" + " width='15'" + " height='20'" + " alt='").append(StringResource.get("ContentItemMoveUp")).append("'" + " border='0'></a>&nbsp;");
        htmlBuf.append("<a href='#'" + " onClick='").append("CollectionItemDown").append("(").append(this.position).append(",").append(offset).append("); return false;'>");
        htmlBuf.append("<img src='").append(portalImageUri).append("icon_arrow_down" + "." + "gif" + "'" + " width='15'" + " height='20'" + " alt='").append(StringResource.get("ContentItemMoveDown")).append("'" + " border='0'></a>&nbsp;");
        htmlBuf.append("<a href='#'" + " onClick='").append("CollectionItemBottom").append("(").append(this.position).append(",").append(offset).append("); return false;'>");
        htmlBuf.append("<img src='").append(portalImageUri).append("icon_arrow_bottom" + "." + "gif" + "'" + " width='15'" + " height='20'" + " alt='").append(StringResource.get("ContentItemSendToBottom")).append("'" + " border='0'></a>&nbsp;");

      }
      htmlBuf.append("</td>");
      htmlBuf.append("</tr>");
      return htmlBuf;
    }

    protected int getItemExpanded(StringBuffer htmlBuf, List propertyList,
      int rowCount)
    {
      // Adds one row per property value under an expanded item and returns how many rows it added,
      // so the caller can advance rowCount. Shading continues from rowCount: with the item at row
      // 0 and three properties, the property rows use 1, 2 and 3 (One, Two, One), and the next
      // item row gets 4.
      for (int i = 0; i < propertyList.size(); i++)
      {
        PropertyValue pv = (PropertyValue) propertyList.get(i);
        String shadeClass = (((i + rowCount) % 2) == 0 ? "listItemTwoBg" : "listItemOneBg");
        htmlBuf.append("<tr class='").append(shadeClass).append("'>");
        htmlBuf.append("<td width='20'"
          + " height='24' align='center' valign='middle' class='listCheckbox'></td>");
        htmlBuf.append("<td class='listText' nowrap>&nbsp;</td>");
        htmlBuf.append("<td class='listText' nowrap>&nbsp;");
        htmlBuf.append(PortalPage.getShortName(pv.propertyName,30)).append("</td>");
        htmlBuf.append("<td colspan='3' class='listText'>");

        // Shorten the value and normalize its HTML escaping before displaying
        String EncodedName = PortalPage.getShortName(pv.value,200);

        String unescapedName = "";

        if (EncodedName != null) {
          // Unescaping and then escaping once means text stored as &amp; displays as & instead of
          // &amp;amp;, while raw text is escaped exactly once.
          unescapedName = HtmlText.unescape(EncodedName);
        }

        htmlBuf.append("&nbsp;").append(HtmlText.escape(unescapedName));
        htmlBuf.append("</td></tr>");
      }
      return propertyList.size();
    }
  }

  public class ItemRefUiItem extends ItemListerUiItem
  {
    protected ListedItem itemRef = null;

    ItemRefUiItem(ContentItemPortalEditor.Property propertyType, ContentItemEdits.Property property, int position) throws DataException
    {
      super(propertyType, position);
      // ListedItem copes with a null value, so an empty reference still yields an object, with
      // itemName null.
      this.itemRef = new ItemListerUiItem.ListedItem((ContentItemEdits.ItemRefProperty) property.value);
      if (this.itemRef.itemName == null)
      {
        // A missing or deleted item clears the value in the edit record, so the stale reference is
        // not kept.
        property.value = null;
      }
    }

    protected String getTypeString()
    {
      return StringResource.get("ContentItemItemRef");
    }

    protected List getButtonList()
    {
      List buttons = new ArrayList(3);

      // create new item button, only active in Edit Mode
      PropertyButtonImage[] images = new PropertyButtonImage[2];
      images[0] = new PropertyButtonImage(portalImageUri +
        "action_new" + "." + "gif" + "'",
        6, 25);
      images[1] = new PropertyButtonImage(contentImageUri +
        "icon_content_item" + "." + "gif" + "'",
        18, 20);
      buttons.add(getPropertyButtonHtml(
        "NewItemRef" + "(" + this.position + ");",
        StringResource.get("ContentItemCreateItem"),
        images,
        amEditing));

      // this is the "add" button for item ref
      // if no item is set, button reads add, otherwise it reads change
      String changeStr;
      if (this.itemRef.itemName == null)
      {
        changeStr = StringResource.get("ContentItemAddItem");
      } else {
        changeStr = StringResource.get("ContentItemChangeItem");
      }

      images = new PropertyButtonImage[2];
      images[0] = new PropertyButtonImage(portalImageUri +
        "action_add" + "." + "gif" + "'",
        6, 25);
      images[1] = new PropertyButtonImage(contentImageUri +
        "icon_content_item" + "." + "gif" + "'",
        18, 20);
      buttons.add(getPropertyButtonHtml(
        "GetItemRef" + "(\"" + itemRef.itemId + "\", " + this.position + ", \"" + itemRef.folderId + "\");",
        changeStr,
        images,
        amEditing));

      // this is the clear button. it will be enabled if an item is set
      buttons.add(getPropertyButtonHtml(
        "ClearItemRef" + "(" + this.position + ");",
        "",
        new PropertyButtonImage(portalImageUri +
          "action_remove" + "." + "gif" + "'",
          25, 25),
        amEditing && itemRef.itemName != null));

      return buttons;
    }

    /**
     * An empty reference shows a five-column "nothing selected" row. Otherwise one item row is
     * written at rowCount 0, followed by property rows starting at 1 when the item is expanded.
     */
    protected StringBuffer getHtmlBody(StringBuffer htmlBuf)
    {
      getTableStart(htmlBuf, false);

      if (itemRef.itemName == null)
      {
        htmlBuf.append("<tr class='objectContentBg'><td class='objectText' colspan='5'>");
        htmlBuf.append(StringResource.get("ContentItemNothingSelected"));
        htmlBuf.append("</td></tr>");
      }
      else
      {
        getItemStart(htmlBuf, this.itemRef, false, 0, 0, true);
        if (itemRef.isExpanded)
        {
          getItemExpanded(htmlBuf, itemRef.propertyList, 1);
        }
      }
      return htmlBuf;
    }
  }

  public class CollectionUiItem extends ItemListerUiItem
  {
    List itemList = null;

    /**
     * Builds a ListedItem for each reference and removes deleted ones from the underlying
     * collection through the iterator. The edit model loses them as well, so offsets in itemList
     * match positions in the collection. A value that is not a Collection gives an empty list.
     */
    CollectionUiItem(ContentItemPortalEditor.Property propertyType, ContentItemEdits.Property property, int position) throws DataException
    {
      super(propertyType, position);
      Collection collection = (property.value instanceof Collection) ?
        (Collection) property.value : null;
      if (collection != null)
      {
        itemList = new ArrayList(collection.size());
        Iterator items = collection.iterator();
        while (items.hasNext())
        {
          ListedItem itemRef = new ItemListerUiItem.ListedItem((ContentItemEdits.ItemRefProperty)items.next());
          if (itemRef.itemName == null){
            items.remove();
          } else{
            itemList.add(itemRef);
          }
        }
      } else {
        itemList = new ArrayList();
      }
    }

    protected String getTypeString()
    {
      return StringResource.get("ContentItemList");
    }

    protected List getButtonList()
    {
      List buttons = new ArrayList(3);

      // create new item button, only active in Edit Mode
      PropertyButtonImage[] images = new PropertyButtonImage[2];
      images[0] = new PropertyButtonImage(portalImageUri +
        "action_new" + "." + "gif" + "'",
        6, 25);
      images[1] = new PropertyButtonImage(contentImageUri +
        "icon_content_item" + "." + "gif" + "'",
        18, 20);
      buttons.add(getPropertyButtonHtml(
        "NewColItem" + "(" + this.position + ");",
        StringResource.get("ContentItemCreateItem"),
        images,
        amEditing));

      // this is the "add" button for the collection
      images = new PropertyButtonImage[2];
      images[0] = new PropertyButtonImage(portalImageUri +
        "action_add" + "." + "gif" + "'",
        6, 25);
      images[1] = new PropertyButtonImage(contentImageUri +
        "icon_content_item" + "." + "gif" + "'",
        18, 20);
      buttons.add(getPropertyButtonHtml(
        "AddCollectionItem" + "(" + this.position + ");",
        StringResource.get("ContentItemAddItem"),
        images,
        amEditing));

      // this is the "remove checked" button. it will be enabled if there are
      // any items in this collection
      buttons.add(getPropertyButtonHtml(
        "CollectionRemoveChecked" + "(" + this.position + ");",
        "",
        new PropertyButtonImage(portalImageUri +
          "action_remove" + "." + "gif" + "'",
          25, 25),
        amEditing && itemList!=null && itemList.size()>0));

      return buttons;
    }

    /**
     * Rows use two counters: offset, the item's index passed to scripts, and rowCount, which also
     * counts expanded property rows so that shading alternates across both kinds of row.
     */
    protected StringBuffer getHtmlBody(StringBuffer htmlBuf)
    {
      getTableStart(htmlBuf, true);

      if (itemList == null || itemList.size() == 0)
      {
        htmlBuf.append("<tr class='objectContentBg'><td class='objectText' colspan='6'>");
        htmlBuf.append(StringResource.get("ContentItemNothingSelected"));
        htmlBuf.append("</td></tr>");
      }
      else
      {
        int offset = 0;
        int rowCount = 0;
        while (offset < itemList.size())
        {
          ListedItem itemRef = (ListedItem) itemList.get(offset);
          getItemStart(htmlBuf, itemRef, true, offset, rowCount, true);
          rowCount++;
          if (itemRef.isExpanded)
          {
            rowCount += getItemExpanded(htmlBuf, itemRef.propertyList, rowCount);
          }
          offset++;
        }
      }
      return htmlBuf;
    }
  }

  /**
   * UI Property for display an image (just a picture preview in this case)
   */
  public class ImagePreviewUiItem extends PropertyUiItem
  {
    String imageUrl = "";
    String width = "";
    String height = "";

    /**
     *
     * @param imageUrl
     * @param width
     * @param height
     * @param position
     */
    ImagePreviewUiItem(String imageUrl, String width,
      String height, int position)
    {
      // The description is null, so getHtmlEnd adds only the closing table tag; the name is the
      // localized preview label.
      super(StringResource.get("ContentItemImagePreview"), null, position);
      this.imageUrl = imageUrl;
      // Invalid sizes become empty strings, which then appear as empty width and height
      // attributes.
      this.width = getSizeValue(width);
      this.height = getSizeValue(height);
    }

    protected String getTypeString()
    {
      return "";
    }

    public StringBuffer getHtmlBody(StringBuffer htmlBuf)
    {
      htmlBuf.append("<tr class='objectContentBg'><td class='objectText'>");
      htmlBuf.append("<img src='").append(this.imageUrl).append("' ");
      htmlBuf.append("width='").append(this.width).append("' ");
      htmlBuf.append("height='").append(this.height).append("' >");
      htmlBuf.append("</td></tr>");
      return htmlBuf;
    }
  }

  public class VersionUiItem
  {
    public String versionNum = "";
    public Date date = null;
    public String userName = null;
    public String comments = "";
    public boolean isChecked = false;
    public boolean isActiveVersion = false;

    /**
     *
     * @param version
     * @param isChecked
     */
    VersionUiItem(Version version, boolean isChecked)
    {
      // Archived versions carry the check-in user, comments and date. Any other Version is treated
      // as the active one, with a localized comment and no user or date. A DataException is logged
      // and the fields already read are kept, for example versionNum set while comments is still
      // empty.
      try
      {
        this.versionNum = version.getVersionNumber().toString();
        this.isChecked = isChecked;
        if (version instanceof ArchivedVersion)
        {
          this.isActiveVersion = false;
          ArchivedVersion archive = (ArchivedVersion)version;
          AccountUser user = archive.getCheckinUser();
          // A null user leaves userName null, which getHtml shows as a dash placeholder.
          if (user != null)
          {
            this.userName = user.getName();
          }
          this.comments = archive.getCheckinComments();
          this.date = archive.getCheckinDate();
        }
        else
        {
          this.isActiveVersion = true;
          this.comments = StringResource.get("VersionControlActiveComments");
        }
      }
      catch (DataException ex)
      {
        LOG.error("Failed to get version detail", ex);
        return;
      }
    }

    /**
     *
     * @param rowNum
     * @return String
     */
    public String getHtml(int rowNum)
    {
      // The checkbox versionCB<rowNum> carries the version number as its value. The active version
      // is shown bold with no link, while archived ones open through OpenCurrentItemVersion. A
      // missing date or user shows a dash placeholder, and even rowNum gives listItemTwoBg.
      StringBuffer htmlBuf = new StringBuffer(1024);
      String shadeClass = (((rowNum % 2) == 0) ? "listItemTwoBg" :
        "listItemOneBg");
      htmlBuf.append("<tr class='").append(shadeClass).append("'>");

      // check/radio button
      htmlBuf.append("<td width='20'"
        + " align='center' valign='middle' class='listCheckbox'>");
      htmlBuf.append("<input type='checkbox' name='versionCB")
        .append(rowNum).append("'"
        + " value='").append(this.versionNum).append("'"
        + " class='formCheckboxText'");
      if (this.isChecked)
      {
        htmlBuf.append(" checked");
      }
      htmlBuf.append("></td>");

      // version number
      htmlBuf.append("<td nowrap height='20' class='listText'"
        + " align='center'>");
      if (this.isActiveVersion)
      {
        htmlBuf.append("<b>").append(this.versionNum).append("</b>");
      }
      else
      {
        htmlBuf.append("<a href='#'" + " onClick=\"OpenCurrentItemVersion('").append(this.versionNum).append("'); " + "return false;\">")
        .append(this.versionNum).append("</a>");
      }
      htmlBuf.append("</td>");

      // date
      htmlBuf.append("<td nowrap height='20' class='listText'>");
      if (date == null)
      {
        htmlBuf.append("---------------&nbsp;");
      }
      else
      {
        // Format the Date in medium style
        DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        htmlBuf.append(HtmlText.escape(formatter.format(date)));
      }
      htmlBuf.append("</td>");

      // user
      htmlBuf.append("<td nowrap height='20' class='listText'>");
      if (this.userName == null)
      {
        htmlBuf.append("---------------&nbsp;");
      }
      else
      {
        htmlBuf.append(HtmlText.escape(this.userName));
      }
      htmlBuf.append("</td>");

      // comments
      htmlBuf.append("<td width='100%' height='20' class='listText'>");
      htmlBuf.append(HtmlText.escape(this.comments));
      htmlBuf.append("</td>");

      // Events
      htmlBuf.append("<td nowrap height='20' class='listText'>")
      .append("<a href='#' onClick=\"showVersionEvents('").append(this.versionNum).append("'); return false;\">")
      .append("<img src='").append(contentImageUri ).append("icon_event_preview.gif")
      .append("' width='20' height='20' border='0' alt='").append(StringResource.get("ContentItemViewVersionEvent")).append("' align='absmiddle' />")
      .append("</a></td></tr>");

      return htmlBuf.toString();
    }
  }

  public class VersionEventUiItem implements Comparable
  {
    Integer sequenceNum = null;
    Date date = null;
    String userName = null;
    String type = "";
    String description = "";

    /**
     *
     * @param event
     */
    VersionEventUiItem(VersionEvent event)
    {
      // A null user gets the system label and a deleted user gets the deleted-user label. Any
      // other DataException ends construction early and leaves the later fields at their defaults.
      try
      {
        this.sequenceNum = new Integer(event.getSequenceNumber());
        this.date = event.getDate();
        try
        {
          AccountUser user = event.getUser();
          if (user != null)
          {
            this.userName = user.getName();
          }
          else
          {
            this.userName = StringResource.get("VersionEventTypeSystem");
          }
        }
        catch (DataNotFoundException ex)
        {
          this.userName = StringResource.get("VersionEventDeletedUser");
        }
        this.type = VersionEvent.Types.getDescription(event.getType());
        this.description = event.getDescription();
      }
      catch (DataException ex)
      {
        LOG.error("Failed to get version event detail", ex);
      }
    }

    /**
     *
     * @param rowNum
     * @return String
     */
    public String getHtml(int rowNum)
    {
      StringBuffer htmlBuf = new StringBuffer(1024);
      String shadeClass = (((rowNum % 2) == 0) ? "listItemTwoBg" :
        "listItemOneBg");
      htmlBuf.append("<tr class='").append(shadeClass).append("'>");

      // date
      htmlBuf.append("<td height='20' class='listText' nowrap>");
      if (date == null)
      {
        htmlBuf.append("---------------&nbsp;");
      }
      else
      {
        DateFormat formatter = DateFormat.getDateInstance(
          DateFormat.MEDIUM, locale);
        htmlBuf.append(HtmlText.escape(formatter.format(date)));
      }
      htmlBuf.append("</td>");

      // user
      htmlBuf.append("<td height='20' class='listText' nowrap>");
      htmlBuf.append(HtmlText.escape(userName));
      htmlBuf.append("</td>");

      // type
      htmlBuf.append("<td align='center' height='20' class='listText'"
        + " nowrap>");
      htmlBuf.append(HtmlText.escape(type));
      htmlBuf.append("</td>");

      // description
      htmlBuf.append("<td width='100%' height='20' class='listText'>");
      htmlBuf.append(HtmlText.escape(description));
      htmlBuf.append("</td></tr>");

      return htmlBuf.toString();
    }

    /**
     *
     * @param b
     * @return int
     */
    public int compareTo(Object b)
    {
      // Orders events by ascending sequence number, so sorting a list of these items gives the
      // order of the events.
      return sequenceNum.compareTo(((VersionEventUiItem)b).sequenceNum);
    }
  }

  /**
   * UiProperty used to get the value of versions - generally it's versions in the version
   * control system that are or are not different.  This UiProperty item enables the
   * UI to display the values of those differences.
   *
   */
  public class VersionPropertyUiItem
  {
    String id;
    PropertyValue[] propValues;
    /**
     * Starts true and is recomputed only once both slots are filled, so a property present in only
     * one version stays marked as different.
     */
    boolean differs = true;

    /**
     * VersionProperty needs the ID of property for sorting.
     *
     * @param propertyId
     */
    VersionPropertyUiItem(String propertyId)
    {
      this.id = propertyId;
      // Slots 0 and 1 hold the two compared versions' values; either may stay null when the
      // property exists in only one of them.
      this.propValues = new PropertyValue[2];
      this.propValues[0] = null;
      this.propValues[1] = null;

    }

    /**
     *
     * @param property
     * @param value
     * @param index
     * @throws DataException
     */
    public void setPropertyValue(StructuredType.Property property, Object value, int index)
      throws DataException
    {
      // index must be 0 or 1. Example: set slot 0, then slot 1 with an equal value, and differs
      // becomes false; set slot 1 again with a different value and it becomes true again.
      this.propValues[index] = new PropertyValue(property, value);
      if (this.propValues[0] != null && this.propValues[1] != null)
      {
        this.differs = ! this.propValues[0].equalsPropertyValue(this.propValues[1]);
      }
    }

    /**
     *
     * @param row
     * @return
     */
    public String getHtml(int row)
    {
      // When the values differ, all three cells use the alert text class. The name comes from slot
      // 0, or from slot 1 when slot 0 is empty, so at least one slot must be set before rendering.
      StringBuffer htmlBuf = new StringBuffer(1024);
      String shadeClass = ((row % 2)==0?"listItemTwoBg":"listItemOneBg");
      String textClass = (this.differs?"alertRequiredText":"listText");

      htmlBuf.append("<tr class='").append(shadeClass).append("'>");
             // Property name
      htmlBuf.append("<td height='20' class='").append(textClass).append("' nowrap width='20%'>");
      String propName = "";
      if( propValues[0] != null )
      {
        propName = propValues[0].propertyName;
      }
      else
      {
        propName = propValues[1].propertyName;
      }
      htmlBuf.append(PortalPage.getShortName(propName, 30)).append("</td>");

             // First PropertyValue
      htmlBuf.append("<td height='20' class='").append(textClass).append("' align='left' width='40%'>");
      if ( propValues[0] != null )
      {
        htmlBuf.append(HtmlText.escape(propValues[0].value));
      }
      htmlBuf.append("</td>");

             // Second PropertyValue
      htmlBuf.append("<td height='20' class='").append(textClass).append("' align='left' width='40%'>");
      if ( propValues[1]!=null )
      {
        htmlBuf.append(HtmlText.escape(propValues[1].value));
      }
      htmlBuf.append("</td>");

      htmlBuf.append("</tr>");
      return(htmlBuf.toString());
    }
  }

  /**
   *
   * This object represents a class of property value that can be used for getting values and
   * displaying on the UI.
   *
   * In many cases, there are two of these localized property values displayed side by side.
   *
   */
  public class PropertyValue
  {
    public String propertyName = "";
    public String value = "";

    /**
     * Holds the type key string for primary types and the type object itself otherwise, such as a
     * SelectionList. equalsPropertyValue compares it against key strings.
     */
    Object propertyType = null;
    /**
     * The raw value, kept for equality checks, while value holds the display text.
     */
    Object valueObj = null;

    /**
     * Respresent a single property and corresponding object value
     *
     * @param property
     * @param valueObj
     * @throws DataException
     */
    PropertyValue(StructuredType.Property property, Object valueObj)
      throws DataException
    {
      // The display name falls back to the internal name when it is null or empty.
      this.propertyName = property.getDisplayName();
      if (this.propertyName == null || this.propertyName.equals(""))
      {
        this.propertyName = property.getName();
      }
      this.valueObj = valueObj;
      this.propertyType = property.getPropertyType();
      if (this.propertyType instanceof PrimaryType)
      {
        this.propertyType = ((PrimaryType) this.propertyType).getTypeKey();
      }
      // Converts the raw value to display text by type; an unrecognised type leaves value as the
      // empty string. Examples: Boolean TRUE gives the Yes string and null gives No. An empty
      // collection gives ContentItemNumItems with 0, and a selection list [a, b] gives "a, b".
      if ( propertyType.equals("type.text.short") || propertyType.equals("type.text.long") ||
           propertyType.equals("type.integer")    || propertyType.equals("type.real") )
      {
        if (valueObj != null)
        {
          value = valueObj.toString();
        }
      }
      else if ( propertyType.equals("type.boolean") )
      {
        if (valueObj != null && ((Boolean) valueObj).booleanValue())
        {
          value = StringResource.get("Yes");
        }
        else
        {
          value = StringResource.get("No");
        }
      }
      else if ( propertyType.equals("type.date") )
      {
        if (valueObj == null)
        {
          value = StringResource.get("ContentItemNothingSelected");
        }
        else
        {
          // Dates show medium date and time in the helper's locale, whereas the version lists show
          // the date only.
          DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
          value = df.format((Date) valueObj);
        }
      }
      else if ( propertyType.equals("type.reference") )
      {
        value = valueObj == null ? StringResource.get("ContentItemNothingSelected") : ((ContentItem) valueObj).getName();
      }
      else if ( propertyType.equals("type.collection") )
      {
        // Collection values must be ArrayLists here. A member whose name cannot be read shows the
        // deleted label instead of failing the whole list.
        if (valueObj == null || ((ArrayList) valueObj).size() == 0)
        {
          value = StringResource.get("ContentItemNumItems", "0");
        }
        else
        {
          StringBuffer valBuf = new StringBuffer("");
          Iterator colIter = ((ArrayList)valueObj).iterator();
          while (colIter.hasNext())
          {
            try
            {
              valBuf.append(((ContentItem)colIter.next()).getName());
            }
            catch (Exception e)
            {
                valBuf.append(StringResource.get("ContentItemDeleted"));
            }

            if (colIter.hasNext())
            {
              valBuf.append(", ");
            }
          }
          value = valBuf.toString();
        }
      }
      else if ( propertyType.equals("type.image") )
      {
        value = valueObj == null ? StringResource.get("ContentItemNothingSelected") : ((ImagePropertyValue) valueObj).getName();
      }
      else if ( propertyType.equals("type.file") )
      {
        value = valueObj == null ? StringResource.get("ContentItemNothingSelected") : ((FilePropertyValue) valueObj).getName();
      }
      else if ( propertyType instanceof SelectionList )
      {
        if (valueObj == null || ((List) valueObj).size() <= 0)
        {
          value = StringResource.get("ContentItemNothingSelected");
        }
        else
        {
          Iterator slIter = ((List)valueObj).iterator();
          StringBuffer valBuf = new StringBuffer("");
          while(slIter.hasNext())
          {
            valBuf.append(((String)slIter.next()));
            if (slIter.hasNext())
            {
              valBuf.append(", ");
            }
          }
          value = valBuf.toString();
        }
      }
    }

    /**
     *
     * @param pv
     * @return boolean
     * @throws DataException
     */
    public boolean equalsPropertyValue(PropertyValue pv)
      throws DataException
    {
      // Compares raw values, not display text. Two nulls are equal and a single null is unequal.
      // Collections compare item ids pairwise in order, so [A, B] and [B, A] differ, and [A, B]
      // against [A] fails because iter1 still has B. A collection equals a single reference only
      // when it holds exactly one item with the same ids, and other types use equals on the raw
      // objects.
      if (valueObj == null  &&  pv.valueObj == null)
      {
          return(true);
      }
      else if (valueObj != null  &&  pv.valueObj != null)
      {
        if (propertyType.equals("type.collection"))
        {
          if ( pv.propertyType.equals("type.collection") )
          {
            Iterator iter1 = ((Collection) valueObj).iterator();
            Iterator iter2 = ((Collection) pv.valueObj).iterator();
            while(iter1.hasNext() && iter2.hasNext())
            {
              ContentItem i1 = (ContentItem) iter1.next();
              ContentItem i2 = (ContentItem) iter2.next();
              String id1 = "";
              String id2 = "";
              boolean f1 = false;
              boolean f2 = false;
              try
              {
                id1 = i1.getUniqueId().uniqueString();
              }
              catch (Exception e)
              {
                f1 = true;
              }
              try
              {
                id2 = i2.getUniqueId().uniqueString();
              }
              catch (Exception e)
              {
                f2 = true;
              }
              // Ids that both failed to load count as equal, since both stay empty and f1 equals
              // f2. One failure against one success counts as a difference.
              if (!(f1 == f2 && id1.equals(id2)))
              {
                // item or id are different
                return false;
              }
            }
            if ((!iter2.hasNext()) && (!iter1.hasNext()))
            {
              return true;
            } else {
              return false;
            }
          } else {
            // compare collection with a single item reference
            Collection c1 = (Collection) valueObj;
            if (c1.size() == 1) {
              Iterator iter = c1.iterator();
              ContentItem colItem = (ContentItem) iter.next();
              return colItem.equalIds((ContentItem) pv.valueObj);
            }
            return false;
          }
        } else if (propertyType.equals("type.reference")) {

          if (pv.propertyType.equals("type.reference")) {
            return ((ContentItem)valueObj).equalIds((ContentItem) pv.valueObj);
          }
          else if (pv.propertyType.equals("type.collection")) {
            Collection c2 = (Collection) pv.valueObj;
            if (c2.size() == 1) {
              Iterator iter = c2.iterator();
              ContentItem colItem = (ContentItem) iter.next();
              return colItem.equalIds((ContentItem) valueObj);
            }
            return false;
          }
        }
        // Reached for every type other than collection and reference, and for a reference compared
        // with something that is neither a reference nor a collection.
        return (valueObj.equals(pv.valueObj));
      }
      else
      {
        return(false);
      }
    }
  }
}
