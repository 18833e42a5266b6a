/*
 * Takes a site through setSite and expires items passed as plain Objects, possibly failing with
 * ContentException.
 */
package com.lansadex.content.publish;

import com.lansadex.content.ContentException;
import com.lansadex.content.data.Site;

public abstract interface PublisherNotifier
{
  public abstract void setSite(Site site);
  
  public abstract void expire(Object item)
    throws ContentException;
}
