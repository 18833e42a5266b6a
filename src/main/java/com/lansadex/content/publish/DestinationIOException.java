/*
 * Describes a failure while publishing an item or property to its destination, or while removing
 * it. The constructor derives a message, a reason key and a one-element parameter array from the
 * targeted item, then records the original throwable as the cause. The publishing context's type
 * chooses between removal and publishing wording and reason; for I/O failures on Windows, the URL
 * length and the exception text refine the reason. Item paths join the folder path and the item
 * name, falling back to the bare name when the path cannot be read.
 */
package com.lansadex.content.publish;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.publish.base.TargetedContent;
import com.lansadex.content.publish.base.TargetedItem;
import com.lansadex.content.publish.base.TargetedProperty;

import java.io.IOException;

public class DestinationIOException extends PublishingAbortedException {

  protected static final long serialVersionUID = -7660015087152981855L;



  //---------------------------------------------------------------------------
  // construction
  //---------------------------------------------------------------------------

  public DestinationIOException(TargetedItem target,
                                String           transferUrl,
                                Throwable        x) {
    // Message and reason come from static helpers because they must be ready before the superclass
    // constructor runs.
    super(message(target, transferUrl, x), reason(target, x));
    this.params = params(target);
    this.setCause(x);
  }

  private static String message(TargetedItem target,
                                String       transferUrl,
                                Throwable    x) {
    // An expire context gets removal wording without a URL; any other type names the transfer URL
    // passed to the constructor.
    return target.getPublishingContext().getType() == "expire"
                  ? ContentException.message("Error removing \""+
                                             path(target)+
                                             "\"",
                                             x)
                  : ContentException.message("Error publishing \""+
                                             path(target)+
                                             "\""+
                                             " to transferlURL \""+
                                             transferUrl+
                                             "\"",
                                             x);
  }

  private static String reason(TargetedItem target, Throwable x) {
    // Expire takes precedence over the exception type; otherwise only an IOException gets a
    // refined reason, judged against the target's own transfer URL rather than the constructor
    // argument.
    return target.getPublishingContext().getType() == "expire"
                  ? "ExpirationDestinationError"
                  : x instanceof IOException
                          ? ioReason(target.getTransferUrl().toString(), x)
                          : "PublishingDestinationError";
  }

 /*
  * Selects the reason for an I/O failure.  On Windows hosts a
  * <var>transfer url</var> longer than 255 characters may exceed
  * the filesystem path limit; the exception message tells whether
  * it actually did.
  */
  private static String ioReason(String  transferUrl,
                                 Throwable x) {
     if (transferUrl.length() > 255 &&
                         ContentSystem.isWindows()) {
			final String msg = x.getMessage();
			// A null exception message counts as not found, so a 300-character URL on Windows then
			// yields the may-be-too-long reason.
			final int i = msg != null
                              ? msg.indexOf("too long")
                              : -1;
			return i != -1
                              ? "PublishingDestinationUrlIsTooLong"
                              : "PublishingDestinationUrlMayBeTooLong";
		} else {
			return "PublishingDestinationIOError";
		}
	}

  private static String[] params(TargetedItem target) {
    return new String[] {
      path(target),
    };
  }

  private static String name(TargetedItem target) {
    if (target instanceof TargetedContent) {
      return ((TargetedContent)target).getItemName();
    } else {
      TargetedProperty targetedProperty = (TargetedProperty)target;
      return targetedProperty.getItemName()+'.'+targetedProperty.getPropertyName();
    }
  }

  private static String path(TargetedItem target) {
    try {
      if (target instanceof TargetedContent) {
        return path(((TargetedContent)target).getItem());
      } else {
        TargetedProperty targetedProperty = (TargetedProperty)target;
        return path(targetedProperty.getProperty().getContentItem())+'.'+targetedProperty.getPropertyName();
      }
    }
    catch (Throwable x) {
      // Any failure while reading the path, a null path included, falls back to the plain item
      // name or the item.property name.
      return name(target);
    }
  }

  private static String path(Publishable item) throws DataException {
    String path = ((Folderable)item).getPath("/");
    // Adds a separator only when the folder path lacks a trailing one: "/a/b" with name "x" gives
    // "/a/b/x", while "/" gives "/x".
    if (path.lastIndexOf('/') != (path.length()-1)) {
      path += '/';
    }
    String name = item.getName();
    return path + name;
  }
}
