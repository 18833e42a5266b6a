/*
 * Holds the publisher key, the transfer root and credentials, and the browser location root that
 * DestinationProperties chooses for a target; each field starts null.
 */
package com.lansadex.content.publish.base;

public class DestinationSite
{

  public DestinationSite()
  {
    publisher = null;
    transferRoot = null;
    transferUserName = null;
    transferPassword = null;
    locationRoot = null;
  }

  public String toString()
  {
    String msg = "";
    // The returned text includes the transfer password exactly as stored.
    msg = (new StringBuffer()).append(msg).append("DestinationSite").append("\r\n").append("Publisher:         ").append(publisher).append("\r\n").append("Transfer Root:     ").append(transferRoot).append("\r\n").append("Transfer User:     ").append(transferUserName).append("\r\n").append("Transfer Password: ").append(transferPassword).append("\r\n").append("Browser Location:  ").append(locationRoot).toString();
    return msg;
  }

  public String publisher;

  public String transferRoot;

  public String transferUserName;

  public String transferPassword;

  public String locationRoot;
}
