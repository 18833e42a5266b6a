/*
 * Default HpsnodeVisitor that routes every element callback to visitElementNode and every
 * attribute callback to visitAttributeNode. Subclasses can then override only the kinds they care
 * about. Expression attributes also pass this visitor down into their compiled expression tree.
 */
package com.lansadex.content.template.hpslang.parse;

public class HpsnodeVisitorBase extends ParsenodeVisitorBase
  implements HpsnodeVisitor
  {
  public void visitValueElementNode( Hpsnode.ValueElement node )
    { visitElementNode( node ); }
  public void visitInsertElementNode( Hpsnode.InsertElement node )
    { visitElementNode( node ); }
  public void visitForeachElementNode( Hpsnode.ForeachElement node )
    { visitElementNode( node ); }
  public void visitIncludeElementNode( Hpsnode.IncludeElement node )
    { visitElementNode( node ); }
  public void visitConditionalElementNode( Hpsnode.ConditionalElement node )
    { visitElementNode( node ); }
  public void visitGenericElementNode( Hpsnode.GenericElement node )
    { visitElementNode( node ); }

  public void visitVarAttributeNode( Hpsnode.VarAttribute node )
    { visitAttributeNode( node ); }
  public void visitFormatAttributeNode( Hpsnode.FormatAttribute node )
    { visitAttributeNode( node ); }
  public void visitPathAttributeNode( Hpsnode.PathAttribute node )
    { visitAttributeNode( node ); }
  public void visitExprAttributeNode( Hpsnode.ExprAttribute node )
    { visitAttributeNode( node );
      // The expression is null until a compile hook or setExpression supplies one, so the descent
      // is skipped in that case.
      if( null != node.getExpression() )
        {
        node.getExpression().acceptVisitor( this );
        }
    }
  }
