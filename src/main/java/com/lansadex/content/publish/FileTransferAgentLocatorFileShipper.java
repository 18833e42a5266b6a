/*
 * Ships a character or byte stream to the URL given by a locator taken from the params, setting
 * credentials first when the locator is authenticated. Each public call wraps the stream in a
 * short-lived inner shipper whose transfer override feeds the stream to the file transfer agent.
 * The inherited ship method builds the URL and handles locking and errors.
 */
package com.lansadex.content.publish;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.util.file.FileTransferAgent;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.Map;

/**
 * <code>FileTransferAgentLocatorFileShipper</code> is a <code>FileShipper</code> which publishes to a destination
  * specified by a (possibly authenticated) <code>Locator</code> in the context.
 */
public class FileTransferAgentLocatorFileShipper extends LocatorFileShipper {

  public FileTransferAgentLocatorFileShipper() {
  }

  public void shipCharacterStream(Reader stream, Map params) {
    CharShipper shipper = new CharShipper(stream);
    shipper.ship(params);
  }

  public void shipByteStream(InputStream stream, Map params) {
    ByteShipper shipper = new ByteShipper(stream);
    shipper.ship(params);
  }

  /**
   * Inner shippers extend the outer class only to reuse ship; each instance serves one stream for
   * one call.
   */
  class CharShipper extends FileTransferAgentLocatorFileShipper {

    public CharShipper(Reader stream) {
      this.stream = stream;
    }

    protected void transfer(URL url) throws IOException {
      FileTransferAgent.transfer(stream, url);
    }

    private Reader stream;
  }

  class ByteShipper extends FileTransferAgentLocatorFileShipper {

    public ByteShipper(InputStream stream) {
      this.stream = stream;
    }

    protected void transfer(URL url) throws IOException {
      FileTransferAgent.transfer(stream, url);
    }

    private InputStream stream;
  }

  protected void ship(Map params) {
    try {
      // get the locator and the destination
      Locator locator = getLocator(params);
      String  s = locator.getLocatorString();
      URL     url = new URL(s);
      // Setting credentials and transferring both run under one class-wide lock, which the page
      // dispatcher also takes, so no other holder of that lock can reset the user between the two
      // steps.
      synchronized (FileTransferAgent.class) {
        if (locator instanceof AuthenticatedLocator) {

          // set the username and password for authenticated url
          AuthenticatedLocator authlocator = (AuthenticatedLocator)locator;
          FileTransferAgent.setFtpUser(authlocator.getUsername(), authlocator.getPassword());
        }

        transfer(url);
      }
    } catch (Exception x) {
      // Malformed URLs, I/O failures and any other exception all surface as the unchecked
      // ContentRuntimeException that the FileShipper contract declares.
      throw new ContentRuntimeException("shipping file", x);
    }

  }

  /**
   * Only the inner shippers supply a real transfer; calling ship on a plain instance ends in a
   * ContentRuntimeException.
   */
  protected void transfer(URL url) throws IOException {
    throw new ContentRuntimeException("should never happen");
  }

}
