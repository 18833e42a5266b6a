/*
 * Base for destination lookups, resolving a root either for a whole publishable or for a single
 * property, with the publishing context and its log kept for subclasses.
 */
package com.lansadex.content.publish.base;

import com.lansadex.content.ContentException;
import com.lansadex.content.data.Publishable;

import java.io.PrintStream;

public abstract class DestinationStore
{

  protected DestinationStore(PublishingContext publishingContext)
    throws ContentException
  {
    this.publishingContext = publishingContext;
    // The log stream is fetched once, here, and subclasses write their error messages to it.
    log = publishingContext.getLog();
  }

  public abstract DestinationRoot getRoot(Publishable publishable)
    throws ContentException;

  public abstract DestinationRoot getRoot(PropertyReference propertyreference)
    throws ContentException;

  protected final PublishingContext publishingContext;
  protected final PrintStream log;
}
