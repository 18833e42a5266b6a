package com.lansadex.content.publish;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContextHelper;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.util.file.FileTransferAgent;

import java.io.StringReader;
import java.net.URL;
import java.util.Map;

/**
 * <code>FileTransferAgentPageDispatcher</code> is a <code>PageDispatcher</code> which publishes to a destination
  * specified by a (possibly authenticated) <code>Locator</code> in the context.
 */
public class FileTransferAgentPageDispatcher implements PageDispatcher {


  /**
   * Constructs a <code>FileTransferAgentPageDispatcher</code>.
   */
  public FileTransferAgentPageDispatcher() {
  }

  /**
   * Dispatches a page.  Creates a transfer locator using
   * a <code>LocatorGenerator</code> specified in the context.
   * Copies the page to the locator's destination.
   */
  public synchronized void dispatchPage(String page, Map params) {

    // get the publishable item from the context
    final Object itemObj = ContextHelper.getTypedSafe(params, Publishable.class
);
    // The context publishable is assumed to be a ContentItem; otherwise this throws
    // ClassCastException before the try block.
    final ContentItem item = (ContentItem)itemObj;

    // get the locator generator object from the context
    Object locGenObj = ContextHelper.getTypedSafe(params, LocatorGenerator.class
);
    LocatorGenerator locatorGenerator = (LocatorGenerator)locGenObj;


    Object         monitorObj = ContextHelper.getTypedSafe(params,
  PublishingEventMonitor.class
);
    PublishingEventMonitor monitor = (PublishingEventMonitor)monitorObj;
    try {
      // create the locator
      Locator locator = locatorGenerator.generateTransferLocator(item, params);
      String  s = locator.getLocatorString();
      URL     url = new URL(s);
      StringReader  in = new StringReader(page);
      // Same class-wide lock used by the file shipper, so credentials and upload stay paired
      // across all users of FileTransferAgent.
      synchronized (FileTransferAgent.class) {
        if (locator instanceof AuthenticatedLocator) {

          // set the username and password for authenticated url
          AuthenticatedLocator authlocator = (AuthenticatedLocator)locator;
          FileTransferAgent.setFtpUser(authlocator.getUsername(), authlocator.getPassword());
        }

        // upload the file, monitoring the active transfer
        try {
          // Start is noted inside the locked section and the end is always noted in finally, so
          // monitors see matched pairs even when the transfer fails.
          monitor.noteTransferStart(s, params);
          FileTransferAgent.transfer(in, url);
        } finally {
          monitor.noteTransferEnd(s, params);
        }
      }

    } catch (Exception x) {
      // Only the failure's string form is kept; the original exception is not attached as the
      // cause.
      throw new ContentRuntimeException("dispatching page: " + x);
    }

  }

 }
