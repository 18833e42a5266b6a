package com.lansadex.content.template.hpslang.parse;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.ImplementationManager;
import com.lansadex.util.Span;

import java.io.IOException;
import java.io.Reader;

/**
 * A ParsetreeCompiler that uses a JavaCC parser to recognize parsetrees.
 */
public class ElementParsetreeCompiler implements ParsetreeCompiler
{

  /**
   * Static, so each new compiler replaces the factory shared by all instances.
   */
  private static ParsenodeFactory nodeFactory;

  public ElementParsetreeCompiler()
  {
    try
    {
      // The Class object is looked up once and cached in parsenodeFactoryClass for later
      // constructions.
      nodeFactory = (ParsenodeFactory) ImplementationManager.getImplementationFor(parsenodeFactoryClass == null ? (parsenodeFactoryClass = classForName("com.lansadex.content.template.hpslang.parse.ParsenodeFactory")) : parsenodeFactoryClass);
    }
    catch ( ImplementationManager.NotConfiguredException e )
    {
      // A missing factory configuration is rethrown unchecked, so a compiler can never exist
      // without a factory.
      throw new ContentRuntimeException( "ElementParsetreeCompiler(): "+e );
    }
  }

  /**
   * Parses the source into a parse tree.
   * 
   * @param sourceReader
   *          the source reader from which a tree is generated.
   * @return the parse tree; on a syntax error, a tree holding a single text section marked with the error.
   */
  public Parsenode.Content compile( Reader sourceReader )
  {
      CharStream source = new ReaderCharStream( sourceReader );
      ElementParser parser = new ElementParser( source );

      Parsenode.Content tree = null;

      try {
          tree = parser.rootContent();
      }
      catch ( ParseException e )
      {
        ContentSystem.err.println( "Unexpected exception during template parsing:" );
        e.printStackTrace(ContentSystem.err);
        ContentSystem.err.flush();
        // The parser's current token is the last one consumed; the following token, when present,
        // is the one that failed, so the span points at it.
        Token errorToken = e.currentToken;
         if ( null != errorToken.next )
           errorToken = errorToken.next;
         
         // Only columns are kept in the span; line numbers from the token are not used.
         Span errorSpan = new Span( errorToken.beginColumn, errorToken.endColumn );
         tree = buildErrorTree( errorSpan, source );
      }
      catch ( TokenMgrError e )
      {
        ContentSystem.err.println( "Unexpected exception during template parsing:" );
        e.printStackTrace(ContentSystem.err);
        ContentSystem.err.flush();
        // A lexer error has no token, so the error is a zero-width span at the last character
        // read.
        int currentPosition = source.getEndColumn();

        Span errorSpan = new Span( currentPosition, currentPosition);
        tree = buildErrorTree( errorSpan, source );
      }

      return tree;
  }
  
  /**
   * Reads the rest of the input so that getEndColumn reaches its end, then wraps it all in one
   * text section carrying a syntax problem.
   */
  private Parsenode.Content buildErrorTree( Span errorSpan, CharStream source )
  {
     try 
      {
       while ( '\0' < source.readChar() ) ;
      } catch ( IOException ex ) {
        // No-op, we're hosing the content anyhow with the error
      }
     
      // The whole source becomes plain text, so nothing in a failed template is treated as a tag.
      Parsenode.Section badSection = nodeFactory.makeTextNode();
      
      badSection.getProblemList().add( nodeFactory.makeProblem( "Parsenode.error.syntax", errorSpan, 30) );
      // The text section runs from column 0 to the end of input, and the content node copies that
      // span.
      badSection.setSpan( new Span( 0, source.getEndColumn() ) );
      Parsenode.Content errorTree = nodeFactory.makeContentNode();
      errorTree.setSpan( badSection.getSpan() );
      errorTree.getSectionList().add( badSection );
      return errorTree;
  }

  /**
   * Filled in on first use by the constructor; null until then.
   */
  static Class parsenodeFactoryClass;

  /** Private implementation to get Class objects without throwing a checked exception. */
  static Class classForName( String className )
  {
    try
    {
      // Checked ClassNotFoundException is turned into NoClassDefFoundError so static callers need
      // no throws clause.
      return Class.forName( className );
    }
    catch ( java.lang.ClassNotFoundException e )
    {
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }
}
