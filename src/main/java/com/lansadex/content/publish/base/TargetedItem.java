package com.lansadex.content.publish.base;

import com.lansadex.content.ContentException;

import java.net.URL;

/** Generic TargetedItem base
 */
public abstract class TargetedItem {
  /** The context object */
  protected final TargetedContext targetedContext;
  /** The targeted publisher implementating this context */
  protected final TargetedPublisher targetedPublisher;
  /** The publisher implementing this context */
  protected final PublishingContext publishingContext;

  /**
   * Order matters: the publisher comes from the context and the publishing context from the
   * publisher, so a null in either fails here with a NullPointerException.
   */
  protected TargetedItem(TargetedContext targetedContext) {
    this.targetedContext = targetedContext;
    this.targetedPublisher = targetedContext.getTargetedPublisher();
    this.publishingContext = targetedPublisher.getPublishingContext();
  }
  public TargetedContext getTargetedContext() { return targetedContext; }
  public PublishingContext getPublishingContext() { return publishingContext; }
  /** Destination URL to be published to */
  public URL getTransferUrl() { return targetedContext.getTransferUrl(); }
  /** The parent site transfer username */
  public String getTransferUserName() { return targetedContext.getTransferUserName(); }
  /** The parent site transfer password */
  public String getTransferPassword() { return targetedContext.getTransferPassword(); }
  /** URL used for "Content Location"/"Display At Location"/"Related Links" */
  public URL getLocationUrl() { return targetedContext.getLocationUrl(); }
  /**
   * Subclasses hand themselves to the matching TargetedPublisher overload, which does the transfer
   * or removal.
   */
  public abstract void publish() throws ContentException;
  public abstract void expire() throws ContentException;
}
