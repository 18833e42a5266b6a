package com.lansadex.content.template.hpslang.parse;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.ImplementationManager;
import com.lansadex.content.template.TemplateProblem;
import com.lansadex.util.Span;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Utility methods for problems of parse nodes.
 *
  */
public class Problems {

  /**
   * Add an error problem to a node.
   * Simple wrapper for addProblem method.
   * @param source      parse node to which to add problem
   * @param key         problem message key
   * @param span        span of problem.  Can be null, in which case value of
   *                    source.getSpan() is used
   */
  public static void addError(
          Parsenode source,
          String key,
          Span span
  ) {

    addProblem(
            source,
            Parsenode.ERROR_KEY_PREFIX+key,
            span,
            30);
  }

  /**
   * Add an warning problem to a node.
   * Simple wrapper for addProblem method.
   * @param source      parse node to which to add problem
   * @param key         problem message key
   * @param span        span of problem.  Can be null, in which case value of
   *                    source.getSpan() is used
   */
  public static void addWarning(
          Parsenode source,
          String key,
          Span span
  ) {
    addProblem(
            source,
            Parsenode.WARNING_KEY_PREFIX+key,
            span,
            20);
  }


  /**
   * Add a problem to a node.
   * @param source      parse node to which to add problem
   * @param key         problem message key
   * @param span        span of problem.  Can be null, in which case value of
   *                    source.getSpan() is used
   * @param severity    problem severity
   */
  public static void addProblem(
          Parsenode source,
          String key,
          Span span,
          int severity
  ) {

    // A null span falls back to the node's own span. If the static initializer failed to get a
    // factory, problemFactory is null and this call throws NullPointerException.
    source.getProblemList().add(
            problemFactory.makeProblem(
                    key,
                    (span == null) ? source.getSpan() : span,
                    severity));
  }


  /**
   * Collect problems relating to a tag.
   * Problems are collected from the tag (start) element
   * and its attributes.
   * @param element      element whose tag problems are collected
   * @param minLevel     minimum severity level of problems to collect
   * @return             list of problems, modifiable
   */
  public static List collectTagProblems(
          Parsenode.Element element,
          int minLevel
  ) {

    List result = new ArrayList();

    List nodeList = new ArrayList(element.getAttributeList());
    // The element goes first so its own problems come before those of its attributes, which keep
    // their list order.
    nodeList.add(0, element);

    List problemList;

    Iterator nodeIterator = nodeList.iterator();

    while (nodeIterator.hasNext()) {
      problemList = ((Parsenode) nodeIterator.next()).getProblemList();

      Iterator problemIterator = problemList.iterator();

      while (problemIterator.hasNext()) {
        TemplateProblem problem = (TemplateProblem) problemIterator.next();

        if (problem.getSeverity() >= minLevel) {
          result.add(problem);
        }
      }
    }

    return result;
  }


  /**
   * Collect problems relating to a tree.
   * @param root         root of tree to collect from
   * @param minLevel     minimum severity level of problems to collect
   * @return             list of problems, modifiable
   */
  public static List collectTreeProblems(
          Parsenode root,
          int minLevel
  ) {

    final List result = new ArrayList();
    final int finalMinLevel = minLevel;

    // Unlike collectTagProblems, this walks the whole tree through the visitor, so problems of
    // content sections and nested elements are included too.
    class Visitor extends ExprnodeVisitorBase {

      public void visitNode(Parsenode node) {

        Iterator problemIterator = node.getProblemList().iterator();

        while (problemIterator.hasNext()) {
          TemplateProblem problem = (TemplateProblem) problemIterator.next();

          if (problem.getSeverity() >= finalMinLevel) {
            result.add(problem);
          }
        }
      }
    }

    root.acceptVisitor(new Visitor());

    return result;
  }

  private static ProblemFactory problemFactory;

  static {
    try {
      problemFactory = (ProblemFactory) ImplementationManager.getImplementationFor(ProblemFactory.class);
    }
    catch (Exception ex) {
      ContentSystem.err.println("Problems: failed to get ProblemFactory implementation: "+ex);
    }
  }
}
