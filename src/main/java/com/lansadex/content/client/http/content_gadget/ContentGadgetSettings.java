/*
 * Keeps a serializable snapshot of a content gadget's settings: id, name, type, author, account
 * ids and an optional locale. The author is stored only as a unique id string and resolved against
 * a Site when asked for. The two-argument lookup path returns null, and the name lookup returns a
 * placeholder, when resolution fails.
 */
package com.lansadex.content.client.http.content_gadget;

import com.lansadex.content.StringResource;
import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.error.DataException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public class ContentGadgetSettings implements Serializable {
  private int id;
  private String name;
  private int type;
  private String authorId;
  private Locale locale;
  private ArrayList gadgetAccountIds;
  
  static final long serialVersionUID = -1237945433280801522L;
  
  public ContentGadgetSettings(int id, 
      String name,
      int type, 
      AccountUser author, 
      ArrayList gadgetAccountIds) throws DataException {
    // Leaves the locale null.
    this(id, name, type, author, gadgetAccountIds, null);
  }
  
  
  public ContentGadgetSettings(int id, 
      String name,
      int type, 
      AccountUser author, 
      ArrayList gadgetAccountIds,
      Locale locale) throws DataException {    
    this.id = id;
    this.name = name;
    this.type = type;
    // Storing the id string rather than the AccountUser keeps the object serializable; the user is
    // looked up again through getAuthor.
    this.authorId = author.getUniqueId().uniqueString();  
    this.gadgetAccountIds = gadgetAccountIds;
    this.locale = locale;
  }
  
  public int getId() {
    return id;
  }
  
  public String getName() {
    return name;
  }
  
  public int getType() {
    return type;
  }
  
  
  /**
   * Returns null when no author id is stored or when the Site lookup throws a DataException.
   */
  public AccountUser getAuthor(Site site) {
    AccountUser author = null;
    try {
    
      if (authorId != null) {      
        author = (AccountUser) site.getUniqueObject(site.makeUniqueId(authorId));
      }
    } catch(DataException e) {
      //what to do here?  Disabled plugin, deleted user?
    }
    return author;
  }
  
  public String getAuthorName(Site site) {
    // Starts from the "unknown author" string, which is returned unless an author is found and its
    // name read.
    String authorName = StringResource.get("ContentGadgetUnknownAuthor");
    
    try {
      AccountUser author = getAuthor(site);
      if (author != null) {
        authorName = author.getName();
      }
    } catch(DataException e) {
      //what to do here?  Disabled plugin, deleted user?
    }
    return authorName;
  }
  
  public String getAuthorId() {
    return authorId;
  }
  
  public Locale getLocale() {
    return locale;
  }
  
  public ArrayList getGadgetAccountIds() {
    return gadgetAccountIds;
  }
}
