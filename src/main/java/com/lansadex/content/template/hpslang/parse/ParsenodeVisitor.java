/*
 * Defines double-dispatch callbacks, one for each node kind, which each node's acceptVisitor
 * calls. It also exposes the iterators currently walking sections and attributes, so a callback
 * can see where it is in its parent's list.
 */
package com.lansadex.content.template.hpslang.parse;

import java.util.ListIterator;

/**
 * Visitor for Content nodes.
 *
  */
public interface ParsenodeVisitor {

  void visitNode(Parsenode node);

  void visitSectionNode(Parsenode.Section node);

  void visitContentNode(Parsenode.Content node);
  void visitTextNode(Parsenode.Text node);

  void visitElementNode(Parsenode.Element node);

  void visitUnrecognizedElementNode(Parsenode.UnrecognizedElement node);

  void visitAttributeNode(Parsenode.Attribute node);

  void visitUnrecognizedAttributeNode(Parsenode.UnrecognizedAttribute node);

  // Node visitation state
  ListIterator getCurrentSectionIterator();

  /**
   * This is null when no attribute list is being walked.
   */
  ListIterator getCurrentAttributeIterator();
}
