package com.lansadex.content.publish.base;

import java.net.URL;

/** Generic TargetedContext base
 */
public abstract class TargetedContext {
  /** The targeted publisher implementating this context */
  protected final TargetedPublisher targetedPublisher;
  /** The parent site root */
  protected final TargetedRoot targetedRoot;
  /** Full URL path to publish to */
  protected URL transferUrl = null;
  /** Full URL path used to for "Content Location"/"Display At Location"/"Related Links" */
  protected URL locationUrl = null;
  
  /**
   * transferUrl and locationUrl start null and are set only by subclasses; callers such as expire
   * treat a null transfer URL as never published.
   */
  protected TargetedContext(TargetedPublisher targetedPublisher, TargetedRoot targetedRoot) {
    this.targetedPublisher = targetedPublisher;
    this.targetedRoot = targetedRoot;
  }
  /**
   * Items built on this context read the publisher here once, in their constructor, so it must be
   * set before any item is created.
   */
  public TargetedPublisher getTargetedPublisher() { return targetedPublisher; }
  public URL getTransferUrl() { return transferUrl; }
  /** The parent site transfer username */
  public String getTransferUserName() { return targetedRoot.getTransferUserName(); }
  /** The parent site transfer password */
  public String getTransferPassword() { return targetedRoot.getTransferPassword(); }
  public URL getLocationUrl() { return locationUrl; }
}
