/*
 * Mutable holder for where an item lands: its content root folder, the flat flag and transfer and
 * location paths, paired with the DestinationSite whose roots getRoot checks together with these
 * paths.
 */
package com.lansadex.content.publish.base;

import com.lansadex.content.data.Folderable;

public class DestinationRoot
{

  public DestinationRoot()
  {
    contentRoot = null;
    flat = false;
    transferPath = null;
    locationPath = null;
  }

  public String toString()
  {
    String msg = "";
    // Throws NullPointerException unless site has been set, because the constructor leaves it
    // null.
    msg = (new StringBuffer()).append(msg).append("DestinationRoot").append("\r\n").append("ContentRoot:  ").append(contentRoot).append("\r\n").append("Flat:         ").append(flat).append("\r\n").append("TransferPath: ").append(transferPath).append("\r\n").append("Location:     ").append(locationPath).append("\r\n").append("Site:  ").append(site.toString()).toString();
    return msg;
  }

  public DestinationSite site;
  public Folderable contentRoot;
  public boolean flat;
  public String transferPath;
  public String locationPath;
}
