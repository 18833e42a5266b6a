/*
 * Declares one operation mapping an element to another; ElementRefineryBase's version returns
 * null.
 */
package com.lansadex.content.template.hpslang.parse;

public abstract interface ElementRefinery {
  public abstract Parsenode.Element refineElement( Parsenode.Element element );
}
