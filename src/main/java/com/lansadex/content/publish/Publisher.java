/*
 * Defines the publishing operations offered for publishable items: publishing, previewing,
 * expiring and unexpiring, with progress written to a supplied PrintStream, plus lookups of URLs
 * where items and folder images are published or previewed. UnexpireTask obtains the
 * implementation from ContentSystem.getPublisher and calls unexpire with its own log stream.
 * Overloads add a header/footer source to publish and preview, and a Family to preview.
 */
package com.lansadex.content.publish;

import com.lansadex.content.ContentException;
import com.lansadex.content.data.Family;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.publish.base.PropertyReference;

import java.io.PrintStream;
import java.net.URL;

public abstract interface Publisher
{
  public abstract void publish(Publishable item, PrintStream out)
    throws ContentException;
  
  public abstract void publish(Publishable item, PrintStream out, PublisherHeaderFooter headerFooter)
    throws ContentException;
  
  public abstract void autoPublish(Publishable item, PrintStream out, boolean flag)
    throws ContentException;
  
  public abstract String dynamicPublish(Publishable item, PrintStream out)
    throws ContentException;
  
  public abstract URL preview(Publishable item, PrintStream out)
    throws ContentException;
  
  public abstract URL preview(Publishable item, PrintStream out, Family family)
    throws ContentException;
  
  public abstract URL preview(Publishable item, PrintStream out, PublisherHeaderFooter headerFooter)
    throws ContentException;
  
  public abstract URL preview(Publishable item, PrintStream out, PublisherHeaderFooter headerFooter, Family family)
    throws ContentException;
  
  public abstract void expire(Publishable item, PrintStream out)
    throws ContentException;
  
  public abstract void autoExpire(Publishable item, PrintStream out, boolean flag)
    throws ContentException;
  
  public abstract void unexpire(Publishable item, PrintStream out)
    throws ContentException;
  
  /**
   * The URL lookups take no output stream; the image variants take a Folder instead of an item.
   */
  public abstract URL getPreviewUrl(Publishable item);
  
  public abstract URL getPreviewUrl(Publishable item, Family family);
  
  public abstract URL getImagePreviewUrl(Folder folder);
  
  public abstract URL getPublishingUrl(Publishable item);
  
  public abstract URL getImagePublishingUrl(Folder folder);
  
  public abstract URL getPublishingUrl(PropertyReference reference, Publishable item);
  
  public abstract URL getPublishingTransferUrl(Publishable item);
  
  public abstract URL getImagePublishingTransferUrl(Folder folder);
  
  public abstract URL getPreviewTransferUrl(Publishable item);
  
  public abstract URL getImagePreviewTransferUrl(Folder folder);
}
