/*
 * Concrete parse-tree nodes for the template language's elements and attributes. Each element and
 * attribute kind overrides acceptVisitor so that an HpsnodeVisitor gets its kind-specific callback
 * and any other visitor gets the superclass handling. The Std element classes store their
 * attributes through the carrier interfaces. HpsnodeElementImpl uses those same interfaces to copy
 * and dump whichever attributes a node has. Path and expression attributes parse their value
 * string when it is set. Syntax errors go to Problems with spans shifted by the value's start
 * index, so they point into the whole template source.
 */
package com.lansadex.content.template.hpslang.parse;

import com.lansadex.util.Span;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class HpsnodeImpl extends ParsenodeImpl implements Hpsnode
  {
  static final long serialVersionUID = -377036961928080563l;

  /**
   * Shared base for template elements: copying and dumping work on whichever carrier interfaces
   * the concrete subclass implements, so these methods need no change when a subclass adds or
   * drops an attribute kind.
   */
  public static abstract class HpsnodeElementImpl extends ElementImpl
    {
    static final long serialVersionUID = -9090001789091222722l;


    /**
     * Each attribute kind is copied only when both this node and from implement its carrier; a
     * failed cast skips just that kind. Example: importing a StdInsertElementImpl into a
     * StdForeachElementImpl copies expr and path, but the source cast to VarCarrier fails, so var
     * keeps its current value.
     */
    public void emport( Parsenode from )
      {
      super.emport( from );

      try
        {
        // The target cast comes first, so when this node lacks the interface the source is never
        // examined.
        ExprCarrier target = (ExprCarrier)this;
        ExprCarrier source = (ExprCarrier)from;
        target.setExprAttribute( source.getExprAttribute() );
        }
      catch( ClassCastException e ) {}
      try
        {
        FormatCarrier target = (FormatCarrier)this;
        FormatCarrier source = (FormatCarrier)from;
        target.setFormatAttribute( source.getFormatAttribute() );
        }
      catch( ClassCastException e ) {}
      try
        {
        PathCarrier target = (PathCarrier)this;
        PathCarrier source = (PathCarrier)from;
        target.setPathAttribute( source.getPathAttribute() );
        }
      catch( ClassCastException e ) {}
      try
        {
        VarCarrier target = (VarCarrier)this;
        VarCarrier source = (VarCarrier)from;
        target.setVarAttribute( source.getVarAttribute() );
        }
      catch( ClassCastException e ) {}
      }


    /**
     * Appends one labelled entry per carrier interface this node implements, in the fixed order
     * expr, format, path, var; a StdIncludeElementImpl, for example, adds only the path entry.
     */
    public String dumpString( String prefix )
      {
      String result = super.dumpString( prefix );
      try
        {
        ExprCarrier target = (ExprCarrier)this;
        result = result + prefix + "expr: "
                        + attributeReference( target.getExprAttribute() );
        }
      catch( ClassCastException e ) {}
      try
        {
        FormatCarrier target = (FormatCarrier)this;
        result = result + prefix + "format: "
                        + attributeReference( target.getFormatAttribute() );
        }
      catch( ClassCastException e ) {}
      try
        {
        PathCarrier target = (PathCarrier)this;
        result = result + prefix + "path: "
                        + attributeReference( target.getPathAttribute() );
        }
      catch( ClassCastException e ) {}
      try
        {
        VarCarrier target = (VarCarrier)this;
        result = result + prefix + "var: "
                        + attributeReference( target.getVarAttribute() );
        }
      catch( ClassCastException e ) {}
      return result;
      }
    }


  /**
   * A HpsnodeVisitor gets visitValueElementNode, so value elements can be handled apart from
   * generic elements.
   */
  public static abstract class ValueElementImpl extends HpsnodeElementImpl
    implements ValueElement
    {
    static final long serialVersionUID = -456750640262554969l;


    public void acceptVisitor( ParsenodeVisitor visitor )
      {
      if( visitor instanceof HpsnodeVisitor )
        {
        ((HpsnodeVisitor)visitor).visitValueElementNode( this );
        }
      else
        {
        // The fallback keeps this node visitable by plain ParsenodeVisitors that know nothing of
        // template elements.
        super.acceptVisitor( visitor );
        }
      }
    }


  /**
   * Value element carrying format and expr attributes, which emport and dumpString find through
   * FormatCarrier and ExprCarrier.
   */
  public static class StdValueElementImpl extends ValueElementImpl
    implements FormatCarrier, ExprCarrier
    {
    public FormatAttribute getFormatAttribute() { return formatAttribute; }
    public void setFormatAttribute( FormatAttribute attr )
      { formatAttribute = attr; }
    public ExprAttribute getExprAttribute() { return exprAttribute; }
    public void setExprAttribute( ExprAttribute attr )
      { exprAttribute = attr; }

    private FormatAttribute formatAttribute;
    private ExprAttribute exprAttribute;
    static final long serialVersionUID = 5634276096460326839l;
    }


  /**
   * Routes HpsnodeVisitors to visitInsertElementNode; other visitors get the superclass behaviour.
   */
  public static abstract class InsertElementImpl extends HpsnodeElementImpl
    implements InsertElement
    {
    static final long serialVersionUID = 3804613009474349006l;


    public void acceptVisitor( ParsenodeVisitor visitor )
      {
      if( visitor instanceof HpsnodeVisitor )
        {
        ((HpsnodeVisitor)visitor).visitInsertElementNode( this );
        }
      else
        {
        super.acceptVisitor( visitor );
        }
      }
    }


  /**
   * Insert element carrying path and expr attributes.
   */
  public static class StdInsertElementImpl extends InsertElementImpl
    implements PathCarrier, ExprCarrier
    {
    public ExprAttribute getExprAttribute() { return exprAttribute; }
    public void setExprAttribute( ExprAttribute attr )
      { exprAttribute = attr; }
    public PathAttribute getPathAttribute() { return pathAttribute; }
    public void setPathAttribute( PathAttribute attr )
      { pathAttribute = attr; }

    private PathAttribute pathAttribute;
    private ExprAttribute exprAttribute;
    static final long serialVersionUID = 9139429611847182855l;
    }


  /**
   * Routes HpsnodeVisitors to visitForeachElementNode; other visitors get the superclass
   * behaviour.
   */
  public static abstract class ForeachElementImpl extends HpsnodeElementImpl
    implements ForeachElement
    {
    static final long serialVersionUID = -2715278613140433241l;


    public void acceptVisitor( ParsenodeVisitor visitor )
      {
      if( visitor instanceof HpsnodeVisitor )
        {
        ((HpsnodeVisitor)visitor).visitForeachElementNode( this );
        }
      else
        {
        super.acceptVisitor( visitor );
        }
      }
    }


  /**
   * Foreach element, the only class here that implements all three of ExprCarrier, VarCarrier and
   * PathCarrier.
   */
  public static class StdForeachElementImpl extends ForeachElementImpl
    implements ExprCarrier, VarCarrier, PathCarrier
    {
    public ExprAttribute getExprAttribute() { return exprAttribute; }
    public void setExprAttribute( ExprAttribute attr )
      { exprAttribute = attr; }
    public VarAttribute getVarAttribute() { return varAttribute; }
    public void setVarAttribute( VarAttribute attr ) { varAttribute = attr; }
    public PathAttribute getPathAttribute() { return pathAttribute; }
    public void setPathAttribute( PathAttribute attr )
      { pathAttribute = attr; }

    private ExprAttribute exprAttribute;
    private VarAttribute varAttribute;
    public PathAttribute pathAttribute;
    static final long serialVersionUID = -2351332593918939802l;
    }


  /**
   * Routes HpsnodeVisitors to visitIncludeElementNode; other visitors get the superclass
   * behaviour.
   */
  public static abstract class IncludeElementImpl extends HpsnodeElementImpl
    implements IncludeElement
    {
    static final long serialVersionUID = -7509426217089540842l;


    public void acceptVisitor( ParsenodeVisitor visitor )
      {
      if( visitor instanceof HpsnodeVisitor )
        {
        ((HpsnodeVisitor)visitor).visitIncludeElementNode( this );
        }
      else
        {
        super.acceptVisitor( visitor );
        }
      }
    }


  /**
   * Include element carrying only a path attribute.
   */
  public static class StdIncludeElementImpl extends IncludeElementImpl
    implements PathCarrier
    {
    public PathAttribute getPathAttribute() { return pathAttribute; }
    public void setPathAttribute( PathAttribute attr )
      { pathAttribute = attr; }

    public PathAttribute pathAttribute;
    static final long serialVersionUID = -5028507818077367767l;
    }


  /**
   * Routes HpsnodeVisitors to visitConditionalElementNode; other visitors get the superclass
   * behaviour.
   */
  public static abstract class ConditionalElementImpl extends HpsnodeElementImpl
    implements ConditionalElement
    {
    static final long serialVersionUID = 3625986000040401903l;


    public void acceptVisitor( ParsenodeVisitor visitor )
      {
      if( visitor instanceof HpsnodeVisitor )
        {
        ((HpsnodeVisitor)visitor).visitConditionalElementNode( this );
        }
      else
        {
        super.acceptVisitor( visitor );
        }
      }
    }


  /**
   * Conditional element carrying only an expr attribute.
   */
  public static class StdConditionalElementImpl extends ConditionalElementImpl
    implements ExprCarrier
    {
    public ExprAttribute getExprAttribute() { return exprAttribute; }
    public void setExprAttribute( ExprAttribute attr )
      { exprAttribute = attr; }

    public ExprAttribute exprAttribute;
    static final long serialVersionUID = -7792868751063223655l;
    }


  /**
   * Routes HpsnodeVisitors to visitGenericElementNode; other visitors get the superclass
   * behaviour.
   */
  public static abstract class GenericElementImpl extends HpsnodeElementImpl
    implements GenericElement
    {
    static final long serialVersionUID = 4407730043857321351l;


    public void acceptVisitor( ParsenodeVisitor visitor )
      {
      if( visitor instanceof HpsnodeVisitor )
        {
        ((HpsnodeVisitor)visitor).visitGenericElementNode( this );
        }
      else
        {
        super.acceptVisitor( visitor );
        }
      }
    }


  /**
   * Implements no carrier interface, so emport and dumpString add nothing beyond the superclass
   * output.
   */
  public static class StdGenericElementImpl extends GenericElementImpl
    {
    static final long serialVersionUID = 3794052635673501424l;
    }


  /**
   * Adds only visitor dispatch; value storage comes from AttributeImpl.
   */
  public static class VarAttributeImpl extends AttributeImpl
    implements VarAttribute
    {
    static final long serialVersionUID = 585505292366676751l;


    public void acceptVisitor( ParsenodeVisitor visitor )
      {
      if( visitor instanceof HpsnodeVisitor )
        {
        ((HpsnodeVisitor)visitor).visitVarAttributeNode( this );
        }
      else
        {
        super.acceptVisitor( visitor );
        }
      }
    }


  /**
   * Adds only visitor dispatch; value storage comes from AttributeImpl.
   */
  public static class FormatAttributeImpl extends AttributeImpl
    implements FormatAttribute
    {
    static final long serialVersionUID = -653527154028533626l;


    public void acceptVisitor( ParsenodeVisitor visitor )
      {
      if( visitor instanceof HpsnodeVisitor )
        {
        ((HpsnodeVisitor)visitor).visitFormatAttributeNode( this );
        }
      else
        {
        super.acceptVisitor( visitor );
        }
      }
    }


  /**
   * Path attribute whose value string is split into components and an absolute/relative flag
   * whenever the value is set.
   */
  public static class PathAttributeImpl extends AttributeImpl
    implements PathAttribute
    {
    public PathAttributeImpl() {}


    public String[] getPathComponents()
      {
      // Returns a copy, so callers cannot change the stored components through the array.
      return pathComponents.clone();
      }


    public void setPathComponents( String[] components )
      {
      // Stores a copy of the caller's array; a null argument throws NullPointerException from
      // clone.
      pathComponents = components.clone();
      }


    public boolean isAbsolute() { return absoluteFlag; }
    public void setAbsolute( boolean flag ) { absoluteFlag = flag; }


    /**
     * Parsing runs after the superclass stores the value, using the begin index of the value span
     * so that error spans are positions in the whole source.
     */
    public void setAttributeValueString( String value )
      {
      super.setAttributeValueString( value );
      parseValue( value, getAttributeValueSpan().getBeginIndex() );
      }


    public void acceptVisitor( ParsenodeVisitor visitor )
      {
      if( visitor instanceof HpsnodeVisitor )
        {
        ((HpsnodeVisitor)visitor).visitPathAttributeNode( this );
        }
      else
        {
        super.acceptVisitor( visitor );
        }
      }


    /**
     * Example: components {"a","b"} with absoluteFlag set gives "components:  \"a\" \"b\""
     * followed by "mode: ABSOLUTE". A null element prints as null with no leading space.
     */
    public String dumpString( String prefix )
      {
      String result = super.dumpString( prefix );
      result = result + prefix + "components: ";
      if( null != pathComponents )
        {
        for( int i = 0; i < pathComponents.length; i++ )
          {
          result = result + (null == pathComponents[i] ? "null"
                             : " \"" + pathComponents[i] + "\"");
          }
        }
      else
        {
        result = result + "null";
        }
      result = result + prefix + "mode: "
             + (absoluteFlag ? "ABSOLUTE" : "RELATIVE");
      return result;
      }


    /**
     * On a parse error neither setter is reached, so the earlier components and absolute flag stay
     * as they were and only a problem is recorded. Example: a parsed result {"", "a", "b"} becomes
     * absolute with components {"a","b"}. A lone {""} fails the length test and stays relative.
     */
    private void parseValue( String source, int startPosition )
      {
      StringCharStream stream = new StringCharStream( source );
      PathParser pathParser = new PathParser( stream );
      try
        {
        String[] path = pathParser.path();
        // A leading empty component marks an absolute path
        if( 1 < path.length && "".equals( path[ 0 ] ))
          {
          setAbsolute( true );
          // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before the
          // first element is removed.
          List list = new ArrayList( Arrays.asList( path ));
          list.remove( 0 );
          path = (String[])list.toArray( new String[ 0 ]);
          }
        else
          {
          setAbsolute( false );
          }
        setPathComponents( path );
        }
      catch( TokenMgrError tme )
        {
        // Report a syntax error from a lexical analysis failure
        //
        int currentPosition = stream.getEndColumn();
        // A lexical failure marks a single character at the stream's end column; with end column 4
        // and startPosition 10 the span is 14 to 15.
        Span errorSpan = new Span( currentPosition + startPosition,
                                   currentPosition + startPosition + 1 );
        Problems.addError( this, "pathBadChar", errorSpan );
        }
      catch( ParseException pe )
        {
        // Report a syntax error from the path parser
        //
        Token errorToken = pe.currentToken;
        // currentToken is the last token consumed; its next, when present, is the offending token,
        // so the error span covers that token instead.
        if( null != errorToken.next )
          {
          errorToken = errorToken.next;
          }
        Span errorSpan = new Span( errorToken.beginColumn + startPosition,
                                   errorToken.endColumn + startPosition );
        Problems.addError( this, "pathSyntax", errorSpan );
        }
      }


    public String[] pathComponents = new String[ 0 ];
    public boolean absoluteFlag;
    static final long serialVersionUID = -701446728705227884l;
    }


  /**
   * Expression attribute that compiles its value string into an Exprnode tree through a
   * replaceable compile hook.
   */
  public static class ExprAttributeImpl extends AttributeImpl
    implements ExprAttribute
    {
    public ExprAttributeImpl()
      {
      // The hook field is transient, so a deserialized instance has no hook and
      // setAttributeValueString then stores the value without compiling it.
      setCompileHook( new ExpressionCompileHook() );
      }


    public Exprnode getExpression() { return expressionRoot; }
    public void setExpression( Exprnode expressionRoot )
      { this.expressionRoot = expressionRoot; }


    /** Stores the value and, if a compile hook is set, compiles it into
     * the expression of this attribute.
     */
    public void setAttributeValueString( String value )
      {
      super.setAttributeValueString( value );

      if( null != compileHook )
        {
        Exprnode node = new ExprnodeImpl.EmptyImpl();
        Span expressionSpan = getAttributeValueSpan();
        // The value's start index is passed so that spans from the compiled expression and its
        // errors fall at positions in the whole source.
        int spanOffset = expressionSpan.getBeginIndex();
        node = compileHook.compile( value, spanOffset );
        setExpression( node );
        }
      }


    /**
     * Parses the source with HpsExpr and returns the root node. On a lexical or syntax error it
     * returns an empty node, with the problem attached to that node and not to the attribute.
     */
    private class ExpressionCompileHook implements CompileHook
      {
      public Exprnode compile( String exprSource, int startPosition )
        {
        Exprnode node = new ExprnodeImpl.EmptyImpl();
        StringCharStream stream = new StringCharStream( exprSource );
        HpsExpr expressionParser = new HpsExpr( stream );
        // Given the same start offset that the error spans below add to their token columns.
        expressionParser.setSpanOrigin( startPosition );
        try
          {
          node = expressionParser.expression();
          }
        catch( TokenMgrError tme )
          {
          // Report a syntax error from a lexical analysis failure
          //
          int currentPosition = stream.getEndColumn();
          Span errorSpan = new Span( currentPosition + startPosition,
                                     currentPosition + startPosition + 1 );
          // The expression() call threw before assigning, so node is still the empty placeholder,
          // and the error travels with the node that is returned.
          Problems.addError( node, "expressionBadChar", errorSpan );
          }
        catch( ParseException pe )
          {
          // Report a syntax error from the expression parser
          //
          Token errorToken = pe.currentToken;
          // Same token choice as the path parser: prefer the token after the last one consumed.
          if( null != errorToken.next )
            {
            errorToken = errorToken.next;
            }
          Span errorSpan = new Span( errorToken.beginColumn + startPosition,
                                     errorToken.endColumn + startPosition );
          Problems.addError( node, "expressionSyntax", errorSpan );
          }
        return node;
        }
      }


    /**
     * Passing null turns off compiling, so later values are stored but getExpression keeps its
     * previous result.
     */
    public void setCompileHook( CompileHook callback )
      { compileHook = callback; }


    public void acceptVisitor( ParsenodeVisitor visitor )
      {
      if( visitor instanceof HpsnodeVisitor )
        {
        ((HpsnodeVisitor)visitor).visitExprAttributeNode( this );
        }
      else
        {
        super.acceptVisitor( visitor );
        }
      }


    public String dumpString( String prefix )
      {
      String result = super.dumpString( prefix );
      result = result + prefix + "expression: ";
      if( null != expressionRoot )
        {
        // The cast requires the expression root to be an ExprnodeImpl, whose prefixed toString
        // renders the tree.
        result = result + ((ExprnodeImpl)expressionRoot).toString( prefix );
        }
      else
        {
        result = result + "null";
        }
      return result;
      }


    private transient CompileHook compileHook = null;
    private Exprnode expressionRoot;
    static final long serialVersionUID = 568690293875998037l;
    }
  }
