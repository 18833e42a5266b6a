package com.lansadex.content.template.hpslang.parse;

/**
 * Converts tags present in a parse tree into specialized kinds of tags, replacing certain ElementsImpl with high-level Element and attributes with specific kinds of HPS specialization rules based on their state.
 * The results are High Level Parsetree.
 * <br>Problems are emitted for elements that are never specialized.
 */
public interface ElementSpecializer {

  /**
   * Performs specialization of an element. A specializer maps a given element to a different element with a more specific concrete type. A specializer may also handle specialization of all attributes on an element (via ElementsImpl to do those transformations) or delegate those tasks to another object.
   * @param origElement the element to be specialized; not <code>null</code>.
   * @return the specialized intermediate-form element; <code>null</code> for unspecializable element.
   */
  public Parsenode.Element specializeElement( Parsenode.Element origElement );

}
