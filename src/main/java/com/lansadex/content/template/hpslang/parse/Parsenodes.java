package com.lansadex.content.template.hpslang.parse;

import java.util.ArrayList;
import java.util.List;

/**
 * Handy parsenode operations.
 *
  */
public class Parsenodes {

  /**
   * Collect all Problems in a (sub)tree.
   * @param base    root of (sub)tree to collect from
   * @return        modifiable list of Problems from all nodes of tree
   */
  public static List gatherProblems(Parsenode base) {

    // Problems are appended in visit order: a node comes before its attributes, and an element's
    // attributes come before its content.
    final List result = new ArrayList();

    base.acceptVisitor(new ParsenodeVisitorBase()
        {
          // Every typed visit method in the base class ends up calling visitNode, so overriding
          // only this one reaches every node in the tree.
          public void visitNode(Parsenode node) {
            result.addAll(node.getProblemList());
          }
        }
    );

    return result;
  }
}
