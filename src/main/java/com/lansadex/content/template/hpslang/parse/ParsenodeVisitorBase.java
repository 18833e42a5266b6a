/*
 * Walks a parse tree depth-first, with each specific visit method falling back to a more general
 * one and ending at visitNode, which does nothing, so overriding visitNode alone sees every node.
 * For an element, the element itself is visited first, then its attributes, then its content. For
 * example, in <a x=1>hi</a> the visit order is element a, attribute x, the content node, then text
 * "hi".
 */
package com.lansadex.content.template.hpslang.parse;

import java.util.ListIterator;

/**
 * Base visitor implementation.
 * Each visit method forwards to the visit method of the more general
 * node type; element and content nodes also visit their children.
 */
public class ParsenodeVisitorBase implements ParsenodeVisitor {

  public void visitNode(Parsenode node) {
  }

  public void visitSectionNode(Parsenode.Section node) {
    visitNode(node);
  }

  public void visitTextNode(Parsenode.Text node) {
    visitSectionNode(node);
  }

  public void visitElementNode(Parsenode.Element node) {
    visitSectionNode(node);

    // Saved and restored in finally, so a callback that throws still leaves the outer walk's
    // iterator in place.
    ListIterator saveAttributeIterator = currentAttributeIterator;

    try {
      currentAttributeIterator = node.getAttributeList().listIterator();
      while (currentAttributeIterator.hasNext()) {
        ((Parsenode.Attribute) currentAttributeIterator.next()).acceptVisitor(this);
      }
    }
    finally {
      currentAttributeIterator = saveAttributeIterator;
    }

    // Elements without content have null here, and the walk skips them.
    Parsenode.Content content = node.getContent();
    if (null != content) {
      content.acceptVisitor(this);
    }
  }

  public void visitUnrecognizedElementNode(Parsenode.UnrecognizedElement node) {
    visitElementNode(node);
  }

  /**
   * @param node   content node to visit
   */
  public void visitContentNode(Parsenode.Content node) {
    visitNode(node);

    // Nested elements re-enter this method, so the outer section iterator must be put back after
    // each inner walk.
    ListIterator saveSectionIterator = currentSectionIterator;

    try {
      currentSectionIterator = node.getSectionList().listIterator();
      while (currentSectionIterator.hasNext()) {
        ((Parsenode.Section) currentSectionIterator.next()).acceptVisitor(this);
      }
    }
    finally {
      currentSectionIterator = saveSectionIterator;
    }
  }

  public void visitAttributeNode(Parsenode.Attribute node) {
    visitNode(node);
  }

  public void visitUnrecognizedAttributeNode(Parsenode.UnrecognizedAttribute node) {
    visitAttributeNode(node);
  }

  public ListIterator getCurrentSectionIterator() {
    return this.currentSectionIterator;
  }

  public ListIterator getCurrentAttributeIterator() {
    return this.currentAttributeIterator;
  }

  private ListIterator currentSectionIterator;
  private ListIterator currentAttributeIterator;
}
