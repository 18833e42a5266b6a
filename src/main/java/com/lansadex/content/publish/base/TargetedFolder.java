package com.lansadex.content.publish.base;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.data.Folder;

/** A TargetedItem representing a Folderable used for logging. This is not used directly for publishing.
 */
public class TargetedFolder extends TargetedItem {
  /** The Folder being targeted against */
  private final Folder folder;

  /**
   * The context must carry a publisher with a publishing context, since the base constructor reads
   * both from it.
   */
  public TargetedFolder(TargetedContext targetedContext, Folder folder) {
    super(targetedContext);
    this.folder = folder;
  }
  public Folder getFolder() {
    return folder;
  }
  /**
   * Folders are only bracketed by publishing and published callbacks for logging; the base
   * publisher treats both as no-ops.
   */
  public void publishing() throws ContentException {
    targetedPublisher.publishing(this);
  }
  public void published(boolean aborted) throws ContentException {
    targetedPublisher.published(this, aborted);
  }
  /** Unsupported operation */
  public void publish() throws ContentException {
    // Folders are never transferred themselves, so publish and expire fail at runtime instead of
    // silently doing nothing.
    throw new ContentRuntimeException(getClass().getName() + ".publish(): Unsupported operation");
  }
  /** Unsupported operation */
  public void expire() throws ContentException {
    throw new ContentRuntimeException(getClass().getName() + ".expire(): Unsupported operation");
  }
}
