/*
 * Declares one operation that takes a parse-tree attribute and returns an attribute.
 */
package com.lansadex.content.template.hpslang.parse;

public abstract interface AttributeSpecializer {
  public abstract Parsenode.Attribute specializeAttribute( Parsenode.Attribute attribute );
}
