/*
 * Fetches the community theme list as a Properties map and stores it as the "Portal-Styles" keyed
 * attribute of the site's system root folder. getStyleMap holds a lock on the class object and
 * uses a static flag to fetch and save the map until a load succeeds. Callers then read the stored
 * attribute back. getStyleSheetURL picks either the configured URL or one derived from the portlet
 * request, and loadClass resolves the class used for the logger and the lock.
 */
package com.lansadex.content.templating;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.app.Session;
import com.lansadex.content.app.User;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.util.DataEditor;
import com.lansadex.remote.portlet.IPortletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Templating
{
  // lazily resolved class object, also used as the style map lock
  static Class templatingClass;
  private static final Log LOG = LogFactory.getLog(templatingClass == null ? (templatingClass = loadClass("com.lansadex.content.templating.Templating")) : templatingClass);
  public static final String STYLE_MAP_KEY = "Portal-Styles";
  private static boolean styleMapLoaded = false;
  private static String COMMUNITY_THEMES_PATH = "/css/community-themes.txt";

  public static Properties getStyleMap(IPortletRequest portletRequest)
    throws DataException
  {
    // A session is opened on every call, even once the map is loaded, because the root folder is
    // needed to read the stored attribute.
    Session session = User.login(1, "administrator");
    Folder rootFolder = session.getSite().getSystemRoot();
    synchronized ((templatingClass == null ? (templatingClass = loadClass("com.lansadex.content.templating.Templating")) : templatingClass))
    {
      if (!styleMapLoaded)
      {
        URL url = null;
        try
        {
          Properties styleMap = null;
          url = getStyleSheetURL(portletRequest);

          if (url != null)
          {
            URLConnection connection = url.openConnection();
            connection.connect();

            // Only HTTP connections have their status checked. Any code other than 200 becomes an
            // IOException, which the catch below logs.
            if ((connection instanceof HttpURLConnection))
            {
              int responseCode = ((HttpURLConnection)connection).getResponseCode();
              if (responseCode != 200) throw new IOException("HTTP Response Code: " + responseCode);
            }
            InputStream in = connection.getInputStream();
            styleMap = new Properties();
            styleMap.load(in);

            if ((styleMap != null) && (styleMap.size() == 0)) styleMap = null;
          }
          // With no URL the flag stays false, so a later call that has a portlet request or the
          // property set can still load the list.
          if (url == null) return (Properties)rootFolder.getKeyedAttribute("Portal-Styles");
          DataEditor editor = new DataEditor(rootFolder);
          try
          {
            // The attribute is written only when a URL could be built; an empty list clears any
            // earlier stored map.
            rootFolder.setKeyedAttribute("Portal-Styles", styleMap);
            editor.save();
          }
          finally
          {
            editor.close();
          }

          styleMapLoaded = true;
        }
        catch (Exception e)
        {
          if (url == null) LOG.error("Unable to retrieve community themes list: ", e); else {
            LOG.error("Unable to retrieve community themes list from url:\n\t'" + url.toExternalForm() + "'" + "\n\t" + "Check that the 'CommunityStyleSheetListURL' property is correct.\n\t", e);
          }

          // After a failure the flag is set only if a map is already stored; otherwise the next
          // call tries the fetch again.
          if (rootFolder.getKeyedAttribute("Portal-Styles") != null)
          {
            styleMapLoaded = true;
          }
        }
      }
    }

    return (Properties)rootFolder.getKeyedAttribute("Portal-Styles");
  }

  /**
   * The CommunityStyleSheetListURL property wins when it is set. If it is unset or empty and a
   * request is given, the URL is built from the image server URI, "/", the image server folder
   * property and the themes path. For example, folder "images" gives a URL ending
   * "/images/css/community-themes.txt". With neither source the result is null.
   */
  public static URL getStyleSheetURL(IPortletRequest portletRequest) throws MalformedURLException {
    URL url = null;
    String styleListURLStr = ContentSystem.getProperty("CommunityStyleSheetListURL");
    if ((styleListURLStr == null) || (styleListURLStr.length() == 0))
    {
      if (portletRequest != null)
      {
        url = new URL(portletRequest.getImageServerURI().toExternalForm() + "/" + ContentSystem.getProperty("com.lansadex.common.imageserverfolder") + COMMUNITY_THEMES_PATH);
      }
    }
    else url = new URL(styleListURLStr);
    return url;
  }
  /**
   * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so the static field
   * initializers can call it without a throws clause.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage()); }
  }
}
