/*
 * Supplies header and footer text for an item to the publish and preview overloads of Publisher;
 * either lookup may throw ContentException.
 */
package com.lansadex.content.publish;

import com.lansadex.content.ContentException;
import com.lansadex.content.data.Publishable;

public abstract interface PublisherHeaderFooter
{
  public abstract String getHeader(Publishable item)
    throws ContentException;
  
  public abstract String getFooter(Publishable item)
    throws ContentException;
}
