package com.lansadex.content;

import com.lansadex.util.SoftMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides a way to get internationalized Strings for Content Service.
 * Notes: Do not transfer StringResource's accross object boundaries
 * (i.e. you can not marshal a StringResource object).  <p>
 */
public class StringResource {
    
    private static final Log LOG = LogFactory.getLog(StringResource.class);
    public static final String KEY_NOT_FOUND_TEXT = "StringResource key not found";
    

    // instance methods and variables
    
    private String message;
    
    public StringResource(String key) {
        message = get(key);
    }
    
    /**
     * Get the String which was fetched for this StringResource
     */
    public String get() {
        return message;
    }
    
    /**
     * @return whether the string was found or not
     */
    public boolean isValid() {
        // This works because both not-found return paths begin with KEY_NOT_FOUND_TEXT.
        return message.indexOf(KEY_NOT_FOUND_TEXT) == -1;
    }
    
    public String toString() {
        return message;
    }
    
    
    // static methods and variables

    private static final String RESOURCE_BUNDLE_BASE      = "contentStringBundle";
    private static final String DATE_RESOURCE_BUNDLE_BASE = "contentDateFormats";
    
    // When in this mode not from the classpath but rather a directory
    private static String resources = ContentSystem.getProperty("ContentWebResources.Path", null);
    private static SoftMap bundles = null;
    
    private static final ContentResourceLoader resourceLoader =  new ContentResourceLoader();


    /**
     * Get the resource string specified by the key in the given locale,
     * formatted with the given arguments.
     */
    public static String get(String key, Object[] args, Locale locale) {

      try {
        String message = getResourceBundle(locale).getString(key);
        // Every message goes through MessageFormat, even with no arguments, so literal apostrophes
        // and braces in bundle text must be escaped.
        return MessageFormat.format(message, args);
      }
      catch (MissingResourceException e) {
        return "StringResource key not found: [" + key + "]"; // $NON-NLS-1$ // $NON-NLS-2$
      }
    }
    
    /** Same as above, but using the context locale */
    public static String get(String key, Object[] args) {
      return get(key, args, getContextLocale());
    }
    
    /** Get the resource string specified by the key, in the locale in the locale of the context
     */
    public static String get(String key) {
      return get(key, new Object[0], getContextLocale());
    }

    /** Get the resource string specified by the key, in the given the locale  */
    public static String get(String key, Locale locale) {
      return get(key, new Object[0], locale);
    }

    /** Get the resource string specified by the key, putting in a specified value */
    public static String get(String key, Object value) {
      return get(key, new Object[]{value}, getContextLocale());
    }
    
    
    /** get a date format  */
    public static String getDateFormat(String key) {
      return getDateFormat(key, getContextLocale());
    }
    
    /** get a date format with a given locale */
    public static String getDateFormat(String key, Locale locale) {
      String format = null;
      
      try {
        // Looks in the date bundle first, then falls back to the main string bundle.
        format = getResourceBundle(locale, DATE_RESOURCE_BUNDLE_BASE).getString(key);
      }
      catch (MissingResourceException e) {
        try {
          format = getResourceBundle(locale).getString(key);
        }
        catch (MissingResourceException f) {
          return "StringResource key not found: [" + key + "]"; // $NON-NLS-1$ // $NON-NLS-2$
        }
      }
      
      // This is formatted with no arguments, so single-quote escaping in the pattern is resolved
      // here.
      return MessageFormat.format(format, null);
    }


    /**
     * Gets a user's locale from UserContext.  No instance
     * caching is made, i.e. the Locale is
     * retrieved every time, such that changes can be per call in
     * the code.  If no user context is available, an english
     * locale is used.
     * @return the locale of the user.
     */
    public static Locale getContextLocale() {
        Locale locale = null;
        try {
          UserContext context = ContentSystem.getInstance();
            if(context == null)
                throw new ContentException("UserContext not set.");
            // A missing UserContext or a wrong value type ends up in the catch block and falls
            // back to English.
            locale = (java.util.Locale) context.get("Locale");
        }
        catch (Exception e) {
            LOG.warn("Locale not set on this entry point.  Defaulting to english", e);
            // The fallback is language "en" and country "US", because the Locale constructor
            // converts the country code to upper case.
            locale = new Locale("en", "us");
        }
        return locale;
    }

    /** 
     * Converts a locale object to a language tag for this locale for 
     * passing to the portal.  
     */
    public static String getPortalLanguageTagFromResourceLocale()
    {
      String strLangTag = getResourceLocale(getContextLocale()).toString();
      
      // Tags longer than two characters are rewritten, e.g. "en_US" becomes "en-us". "en" is left
      // unchanged.
      if(strLangTag.length() > 2)
      {
        strLangTag = strLangTag.replace('_', '-');
        strLangTag = strLangTag.toLowerCase();
      }
      
      return strLangTag;
    }

    public static Locale getResourceLocale()
    {
      return getResourceLocale(getContextLocale());
    }
    
    public static Locale getResourceLocale(Locale locale) {
      if (resources == null) {
        // This is the locale of the bundle actually found, which can be broader than the one
        // requested.
        locale = getResourceBundle(locale).getLocale();
        if (locale.getLanguage().length() == 0) {
            // The bundle was found without a language (e.g. no localized copy of
            // the content messages on the classpath); fall back to english.
            locale = Locale.ENGLISH;
        }
        return locale;
      }
      else {
        // In directory mode only the language is kept, matching the file names used in
        // getResourceBundle.
        return new Locale(locale.getLanguage(), "");
      }    
    }

    /**
     * get the resource bundle containing all the strings for the current user
     * depending on the Locale that has been assigned in the UserContext.
     * @return the resource bundle containing all strings for the current user's Locale
     */
    public static ResourceBundle getResourceBundle(Locale locale) {
        return getResourceBundle(locale, RESOURCE_BUNDLE_BASE);
    }

    /**
     * get the resource bundle containing all the strings for the current user
     * depending on the Locale that has been assigned in the UserContext.
     * @return the resource bundle containing all strings for the current user's Locale
     */
    public static ResourceBundle getResourceBundle() {
        return getResourceBundle(getContextLocale(), RESOURCE_BUNDLE_BASE);
    }

    
    private static ResourceBundle getResourceBundle(Locale locale, String base) {
      try {
        return ResourceBundle.getBundle(base, locale, resourceLoader);
      }
      catch (MissingResourceException e) {
        if (resources == null) {
          // Without a resources directory there is no second place to look, so the original
          // exception is rethrown.
          throw e;
        }
        else {
          // Load the bundle from the properties directory directly
          // Then cache this bundle off in a map
          if(bundles == null) {
            // Lazily created and not synchronized, so concurrent first calls may each create their
            // own map.
            bundles = new SoftMap();
          }
          // Only the language is used in the file name, e.g. "contentStringBundle_de.properties",
          // so country variants share one file.
          String name = base + "_" + locale.getLanguage() + ".properties";
          ResourceBundle bundle = (ResourceBundle)bundles.get(name);
          if (bundle == null) {
            try {
              File file = new File(resources, name);
              // The stream is left open if PropertyResourceBundle throws.
              InputStream stream = new FileInputStream(file);
              bundle = new PropertyResourceBundle(stream);
              stream.close();
              bundles.put(name, bundle);
            }
            catch(Throwable x) {
              // This means we still can't find the resource file
              throw e;
            }
          }
          return bundle;
        }
      }
    }
    
    
    private static class ContentResourceLoader extends java.lang.ClassLoader {
       
      private File i18nBase = null;
      
      ContentResourceLoader() {
        File propLoc = new File(ContentSystem.getPropertyFilesLocation());
        // The i18n directory is a sibling of the property files directory.
        i18nBase = new File(propLoc.getParent(), "i18n");
        LOG.info("Loading resources from " + i18nBase);
      }
      
      public java.net.URL getResource(String name) {
        // The normal class loader is searched first. The i18n directory is only a fallback.
        URL res = super.getResource(name);
        if (res == null && i18nBase != null) {
          File file = new File(i18nBase, name);
          if (file.exists()) {
            try {
              res = file.toURL();
            } catch (Exception e) {
              LOG.error("StringResource.ContentResourceLoader.getResource(): Malformed URL while loading resource \"" + name + "\" from \"" + i18nBase + "\"", e);
            }
          }
        }
        return res;
      }
      
    }
}
