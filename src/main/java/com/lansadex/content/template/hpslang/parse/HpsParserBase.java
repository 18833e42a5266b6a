package com.lansadex.content.template.hpslang.parse;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.ImplementationManager;
import com.lansadex.util.Span;

import java.io.IOException;
import java.io.Reader;

/**
 Base class for programmatic implementations of {@link HpsParser}.
 <code>HpsParserBase</code> implements the top-level driving that
  HPS parsers need: create the parser, run it, transform the parse tree
  with a compile stage, and return the final parse tree.
 If parsing fails, the returned tree is a single text section carrying a
  syntax problem.
*/
public class HpsParserBase
    implements HpsParser {

  /*----------------------------------------------
   * Data members
   *--------------------------------------------*/
  /** Factory for elements in the final parse tree. */
  private ParsenodeFactory nodeFactory;

  /*----------------------------------------------
   * Initialization
   *--------------------------------------------*/

  /**
   Concrete class constructor.
   Creates the parse tree's element factory instance.
  */
  public HpsParserBase() {
    // Construction fails fast with a ContentRuntimeException when no ParsenodeFactory is
    // configured, so buildErrorTree can rely on nodeFactory being set.
    try {
      nodeFactory =
          (ParsenodeFactory)ImplementationManager.getImplementationFor(
          ParsenodeFactory.class
          );
    } catch (ImplementationManager.NotConfiguredException e) {
      throw new ContentRuntimeException(
          "HpsParserBase(): " + e
          );
    }
  }


  /*----------------------------------------------
   * HpsParser interface implementation
   *--------------------------------------------*/

  /**
   Parses the supplied template, and returns its parse tree.
   @param templateStr The template to be parsed.
  */
  public Parsenode.Content parse(String templateStr) {
    // Both public overloads wrap their source in a CharStream and share the private parse, so
    // error handling and the compile stage are the same for strings and readers.
    return parse(new StringCharStream(templateStr));
  }

  /**
   Parses the supplied template, and returns its parse tree.
   @param templateReader The template to be parsed.
  */
  public Parsenode.Content parse(Reader templateReader) {
    return parse(new ReaderCharStream(templateReader));
  }


  /*----------------------------------------------
   * CompileStage processing implementation
   *--------------------------------------------*/

  /**
   Parses the supplied char stream, and returns its parse tree.
   The parse tree is then transformed by an {@link HpsCompilerStage}.
   @param templateStream A character stream containing the template to be parsed.
  */
  private Parsenode.Content parse(CharStream templateStream) {
    // Parse stage:
    ElementParser parser = new ElementParser( templateStream );
    // Stays null only until one of the branches below assigns it; every path reaching the compile
    // stage has a tree.
    Parsenode.Content tree = null;

    try {
      tree = parser.rootContent();
    } catch (ParseException e) {
      ContentSystem.err.println("Unexpected exception during template parsing:");
      e.printStackTrace(ContentSystem.err);
      ContentSystem.err.flush();
      // Create the error message:
      Token errorToken = e.currentToken;
      // currentToken is the last token consumed; its successor, when present, is the one that
      // failed, so the span points at the offending token rather than the one before it.
      if (null != errorToken.next) {
        errorToken = errorToken.next;
      }
      // Only columns are used, so the span is a character range along the stream as counted by
      // beginColumn and endColumn.
      Span errorSpan = new Span(errorToken.beginColumn,errorToken.endColumn);
      tree = buildErrorTree(errorSpan, templateStream);
    } catch (TokenMgrError e) {
      ContentSystem.err.println("Unexpected exception during template parsing:");
      e.printStackTrace(ContentSystem.err);
      ContentSystem.err.flush();
      // Create the error message:
      int currentPosition = templateStream.getEndColumn();
      Span errorSpan = new Span(currentPosition,currentPosition);
      tree = buildErrorTree(errorSpan, templateStream);
    }

    // Compile stage:
    CompilerStage completionStage =
        new HpsCompilerStage();  // for template branch elements
    // Runs on the error tree as well, so callers always get a compiled tree and never an exception
    // for bad syntax.
    tree = completionStage.transformParsetree(tree);

    return tree;
  }

  /**
   Builds and returns a parse tree containing a problem and its location.
   @param errorSpan Position of the syntax error, used as the problem's span.
   @param source The character stream from which parsing has now stopped;
    it is read to its end so that the section spans all of the input.
  */
  private Parsenode.Content buildErrorTree(Span errorSpan, CharStream source) {
    // Make sure that the stream is now at end-of-file:
    try {
      // Drains the rest of the input so getEndColumn below reports the full length; the loop stops
      // on a zero or negative char, which ends reading.
      while ( source.readChar() > '\0' ) {
        // do nothing
      }
    } catch (IOException e) {
      // ignored; the span below uses whatever was read
    }
    // Now create a text node to hold the message:
    Parsenode.Section badSection = nodeFactory.makeTextNode();
    // The number 30 is passed as given with the problem key; its meaning belongs to makeProblem.
    badSection.getProblemList().add(
        nodeFactory.makeProblem(
        "Parsenode.error.syntax",
        errorSpan,
        30
        )
        );
    // The text section covers the whole input from column 0, so the entire template is reported as
    // one unparsed block.
    badSection.setSpan( new Span(0,source.getEndColumn()) );
    // Stick it in a content node, and return the message to the caller:
    Parsenode.Content errorTree = this.nodeFactory.makeContentNode();
    // The content node takes the section's span so both cover the same range.
    errorTree.setSpan( badSection.getSpan() );
    errorTree.getSectionList().add( badSection );
    return  errorTree;
  }

  /**
   Processes a tree after parsing and before passing it out of this HPS parser.
   This method does nothing in this HPS parser and returns its input.
   @param inputTree The parse tree to be processed.
  */
  protected Parsenode.Content postProcess(Parsenode.Content inputTree) {
    // Not called from parse here; subclasses may override it as a hook.
    return inputTree;
  }
}
