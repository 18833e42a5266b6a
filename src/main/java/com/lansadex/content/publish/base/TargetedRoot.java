package com.lansadex.content.publish.base;

import com.lansadex.content.ContentException;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.publish.BadDestinationException;
import com.lansadex.content.util.file.FileUtilities;

import java.net.MalformedURLException;
import java.net.URL;

/** Encapsulates a site targeted for publication. A TargetedRoot collects all the information
 *  required for publication to a single site. Context information is provided with publisher
  * specific extensions */
public class TargetedRoot {
  /** The source root descriptor */
  private final DestinationRoot destinationRoot;
  /** The computed transfer root for the site */
  private final URL transferRoot;
  /** The computed location root for the site */
  private final URL locationRoot;

  /**
   * Both roots are built by joining site and destination paths and adding a trailing "/", so later
   * relative paths resolve under the folder rather than replacing its last segment.
   */
  public TargetedRoot(PublishingContext publishingContext, DestinationRoot destinationRoot) throws ContentException {
    this.destinationRoot = destinationRoot;

    DestinationSite site = destinationRoot.site;

    /* ----------------------------------------------------------------------------
     * Transfer Root
     * ---------------------------------------------------------------------------- */

    // Concatenate the site transfer path and destination transfer path, and map
    // the concatenated transfer path to a URL for actual transfers to the site.
    String concatPath = FileUtilities.concatPaths(site.transferRoot, destinationRoot.transferPath);
    concatPath = FileUtilities.concatPaths(concatPath, "/");

    try {
      // A malformed root is logged to the publishing log and then raised as
      // BadDestinationException with a key, stopping the build of this root.
      transferRoot = new URL(concatPath);
    } catch (MalformedURLException e) {
      String msg = "Transfer root path is not a valid URL: " + concatPath;
      publishingContext.getLog().println(msg);
      throw new BadDestinationException(msg, "PublishingTransferRootBad");
    }

    /* ----------------------------------------------------------------------------
     * Location Root
     * ---------------------------------------------------------------------------- */

    // Concatenate the site location path and destination location path, and map
    // the concatenated location path to a URL for actual location of the files
    // on the web site.
    concatPath = FileUtilities.concatPaths(site.locationRoot, destinationRoot.locationPath);
    // Same trailing slash rule as the transfer root, for the public location URL.
    concatPath = FileUtilities.concatPaths(concatPath, "/");

    try {
      locationRoot = new URL(concatPath);
    } catch (MalformedURLException e) {
      String msg = "Location root path is not a valid URL: " + concatPath;
      publishingContext.getLog().println(msg);
      throw new BadDestinationException(msg, "PublishingLocationRootBad");
    }
  }

  public Folderable getContentRoot() { return destinationRoot.contentRoot; }
  public boolean isFlat() { return destinationRoot.flat; }
  public URL getTransferRoot() { return transferRoot; }
  /** The parent site transfer username */
  public String getTransferUserName() { return destinationRoot.site.transferUserName; }
  /** The parent site transfer password */
  public String getTransferPassword() { return destinationRoot.site.transferPassword; }
  public URL getLocationRoot() { return locationRoot; }
}
