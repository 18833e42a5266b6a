package com.lansadex.content.template.hpslang.parse;

/**
 * Default refinery that never yields a next element; subclasses override refineElement to take
 * part.
 */
public class ElementRefineryBase implements ElementRefinery {

  /**
   * Transforms elements into the next logical element in a multi-stage parse process.
   * The base implementation always returns <code>null</code>.
   * @param origElement an element to be refined.
   * @return the next logical element to process.
   */
  public Parsenode.Element refineElement( Parsenode.Element origElement )
  {
    // Null means there is no further stage for this element.
    return null;
  }

}
