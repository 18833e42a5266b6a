package com.lansadex.content.publish.mt;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.PublishingTarget;
import com.lansadex.content.data.Siteable;
import com.lansadex.content.data.error.DataException;

/**
 * Helpers shared by the locator generators.
 */
class MtUtility {

  /**
   * The publishing target of a folder, or of an item's folder: the nearest one set on it or above it.
   */
  static PublishingTarget getPublishingTarget(Folderable object) throws DataException {
    // A folder is looked up for itself; any other object starts from its container.
    Folder folder = (object instanceof Folder) ? (Folder)object : object.getContainer();
    // The cast requires every object passed in to implement Siteable as well, or a
    // ClassCastException follows.
    PublishingTarget target = ((Siteable)object).getSite().getPublishingTargetToolbox().findPublishingTarget(folder);
    // Thrown unchecked, so callers catching only DataException do not catch it.
    if (target == null) {
      throw new ContentRuntimeException("no publishing target for " + folder.getPath("/"));
    }
    return target;
  }
}
