package com.lansadex.content.publish.base;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Template;
import com.lansadex.content.util.file.FileUtilities;

import java.net.MalformedURLException;
import java.net.URL;

/** Generates ULRs from PathGenerator and a base URL
 */
public class UrlGenerator {
  private URL baseUrl; // Base URL for ULRs
  private PathGenerator pathGen; // Path generator
  
  /** Constructor takes a base URL and path generator
   */
  public UrlGenerator(URL baseUrl, PathGenerator pathGen) {
    this.baseUrl = baseUrl;
    this.pathGen = pathGen;
  }

  /** Generates the URL for a publishable. This method works for all
   *  publishable types, it should be used in preference to
   *  UrlGenerator.generateUrl(Folderable, ContentItem, int) or
   *  UrlGenerator.generateUrl(Folderable, Publishable, Template)
   */
  public URL generateUrl(Folderable root, Publishable publishable) {
    String relativePath = pathGen.generatePath(root, publishable);
    return genUrl(relativePath);
  }

  /** Generates the URL for a publishable. This method works for all
   *  publishable types, but it should be used only for publishables directly 
   *  referenced from a backlink.  Use 
   *  UrlGenerator.generateUrl(Folderable, Publishable) for all other
   *  publishables
   */
  public URL generateUrl(Folderable root, Publishable publishable, Template template) {
    String relativePath = pathGen.generatePath(root, publishable, template);
    return genUrl(relativePath);
  }
  
  /** Generates the URL for a backlink. This method works only for backlinks. Use 
   *  UrlGenerator.generateUrl(Folderable, Publishable) for all other cases
   */
  public URL generateUrl(Folderable root, ContentItem item, int index) {
    String relativePath = pathGen.generatePath(root, item, index);
    return genUrl(relativePath);
  }

  // Really forms the URL from baseUrl path and relativePath
  private URL genUrl(String relativePath) {
    // Only the protocol, host, port and file path are kept from the base URL; any query or
    // fragment on it is dropped.
    URL url = null;
    try {
      url = new URL(
        baseUrl.getProtocol(), 
        baseUrl.getHost(), 
        baseUrl.getPort(), 
        FileUtilities.concatPaths(baseUrl.getFile(), relativePath));
    } catch (MalformedURLException e) {
      // A malformed result is rethrown unchecked so the generateUrl methods declare no exceptions.
      throw new ContentRuntimeException("UrlGenerator.genUrl(): unexpected exception" + e);
    }
    return url;
  }
}
