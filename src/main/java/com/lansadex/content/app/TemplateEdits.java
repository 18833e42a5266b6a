package com.lansadex.content.app;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.data.ContentType;

import java.util.ArrayList;
import java.util.Collection;

/**
* Template information that is edited. All data is public for convenience.
*/
public class TemplateEdits implements Cloneable
{
  // Variables are public by design.

  /**
  * The name of the template.
  */
  public String         name;

  /**
  * Where the template gets published.
  */
  public String         publishingName;

  /**
  * The ContentType the template is associated with.
  */
  public ContentType type;

  /**
  * The text of the template.
  */
  public String         text;

  /**
  * The extension expected by the template.
  */
  public String         extension;

  /**
  * The family of templates, if any, this belongs to.
  */
  public String         family;

  /**
  * Whether the template produces a complete page.
  */
  public boolean        completePage;

  /**
  * Whether pages that use the template may be indexed for search.
  */
  public boolean        searchable;

  /**
   * Copied into a new list by clone, so each copy owns its own list.
   */
  public ArrayList      relatedItems;   // list of related items

  /**
   * Shared, not copied, between clones.
   */
  public Collection     problems;


  /**
   * Most fields are immutable or shared references; only relatedItems gets its own list.
   */
  public Object clone()
  {
    TemplateEdits clone;
    try
    {
      clone = (TemplateEdits)super.clone();
    }
    catch ( CloneNotSupportedException ex )
    {
      throw new ContentRuntimeException("com.lansadex.content.app.TemplateEdits.clone(): Unexpected CloneNotSupportedException");
    }

    clone.name           = name;
    clone.publishingName = publishingName;
    clone.type           = type;
    clone.text           = text;
    clone.extension      = extension;
    clone.family         = family;
    clone.searchable     = searchable;
    clone.completePage   = completePage;
    clone.problems       = problems;

    // clone related items lists
    if (relatedItems == null) {
      // A null list is replaced on this object too, so both the original and the clone end up with
      // a list.
      relatedItems = new ArrayList();
    }
    clone.relatedItems = new ArrayList(relatedItems);

    return clone;
  }
}
