/*
 * Kind-specific callbacks for template elements and attributes. The node classes call the matching
 * method when the visitor implements this interface; otherwise they fall back to the generic
 * parse-node visit.
 */
package com.lansadex.content.template.hpslang.parse;

public interface HpsnodeVisitor
  {
  // Visitor methods of Hpsnode elements
  //
  void visitValueElementNode( Hpsnode.ValueElement node );
  void visitInsertElementNode( Hpsnode.InsertElement node );
  void visitForeachElementNode( Hpsnode.ForeachElement node );
  void visitIncludeElementNode( Hpsnode.IncludeElement node );
  void visitConditionalElementNode( Hpsnode.ConditionalElement node );
  void visitGenericElementNode( Hpsnode.GenericElement node );

  // Visitor methods of Hpsnode attributes
  //
  void visitVarAttributeNode( Hpsnode.VarAttribute node );
  void visitFormatAttributeNode( Hpsnode.FormatAttribute node );
  void visitPathAttributeNode( Hpsnode.PathAttribute node );
  void visitExprAttributeNode( Hpsnode.ExprAttribute node );
  };
