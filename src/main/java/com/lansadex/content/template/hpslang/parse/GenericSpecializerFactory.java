/*
 * Supplies element specializers for tags whose name begins with "html:" in any letter case; it
 * returns no specializer for other tags and none for any attribute. The specializer it hands out
 * builds a generic element node. It turns "expr:" attributes into expression-attribute nodes, and
 * "attr:" attributes into expression-attribute nodes whose compile step yields the source text as
 * a constant. Node creation goes through two node factories held in static fields that the
 * constructor fills, so a factory instance must be constructed before any of its specializers
 * generate nodes.
 */
package com.lansadex.content.template.hpslang.parse;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.ImplementationManager;

/**
 * This is a basic parser specializer factory. It sorts though various 
 * elements and attributes looking for nodes with "html:", "attr:" "expr:"
 * tags.  It then replaces them with GenericElement and ExprAttribute
 * nodes.
 */
public class GenericSpecializerFactory implements SpecializerFactory {
    private static final String tagnamePrefix = "html:";
    private static final String expressionAttributePrefix = "expr:";
    private static final String constantAttributePrefix = "attr:";
    
    /**
     * These fields are static, so they are shared by all instances and by the static nested
     * specializer; every construction looks them up and assigns them again.
     */
    private static HpsnodeFactory nodeFactory;
    private static ExprnodeFactory exprFactory;
	/**
	 * Cached Class objects, loaded on the first construction and reused afterwards.
	 */
	static private Class hpsnodeFactoryClass;
	static private Class exprnodeFactoryClass;
    
    public GenericSpecializerFactory() {
        try {
            // The conditional loads the factory interface class only while the cache is null. The
            // resulting Class is passed to ImplementationManager, and the returned object is cast
            // to the factory type.
            nodeFactory = (HpsnodeFactory)
                    ImplementationManager.getImplementationFor
                    (hpsnodeFactoryClass == null ? 
                        (hpsnodeFactoryClass = loadClass(
		                        "com.lansadex.content.template."
		                      + "hpslang"
		                      + ".parse.HpsnodeFactory"))
		              : hpsnodeFactoryClass);
                    
            exprFactory = (ExprnodeFactory)
                    ImplementationManager.getImplementationFor
	                (exprnodeFactoryClass == null ?
	                    (exprnodeFactoryClass = loadClass(
	                          "com.lansadex.content.template."
	                        + "hpslang"
	                        + ".parse.ExprnodeFactory"))
	                    : exprnodeFactoryClass);
        }
        catch (Exception e) {
            // Only an Exception lands here; it is printed, not rethrown, and construction still
            // completes with any unassigned field keeping its earlier value. A
            // NoClassDefFoundError from loadClass is an Error and passes out of the constructor.
            ContentSystem.err.println("GenericSpecializerFactory: "
                + "failed to get node factory implementation: " + e);
        }
    }
        
    static class GenericElementSpecializer
        extends AbstractElementSpecializer
    {
        protected Parsenode.Element generateElement(Parsenode.Element original)
        {
            // The original element is not consulted; every replacement starts as a fresh generic
            // element node.
            return nodeFactory.makeGenericElementNode();
        }
        
        protected Parsenode.Attribute generateAttribute(
            Parsenode.Attribute originalAttr,
            Parsenode.Element replacementElement)
        {
            // Attributes of any other type, style and content included, come back as the same
            // original object.
            Parsenode.Attribute result = originalAttr;
            
            switch (attributeType(originalAttr)) {
            case EXPR_ATTR:
                {
                    // An "expr:" attribute becomes an expression-attribute node that takes in the
                    // original's data through emport, with no compile hook set here.
                    Hpsnode.ExprAttribute exprAttr =
                        nodeFactory.makeExprAttributeNode();
                    exprAttr.emport(originalAttr);
                    result = exprAttr;
                }
                break;
            
            case CONST_ATTR:
                {
                    Hpsnode.ExprAttribute exprAttr =
                        nodeFactory.makeExprAttributeNode();
                    
                    class ConstantCompileHook
                        implements Hpsnode.ExprAttribute.CompileHook
                    {
                        /**
                         * The source text passed in becomes the constant's value unchanged, so
                         * text such as a + b stays the string "a + b"; startPosition is not used.
                         */
                        public Exprnode compile (String exprSource,
                            int startPosition)
                        {
                            Exprnode.Constant constNode =
                                exprFactory.makeConstantExprnode();
                            constNode.setValue(exprSource);
                            return constNode;
                        }
                    }
                    
                    exprAttr.setCompileHook(new ConstantCompileHook());
                    exprAttr.emport(originalAttr);
                    result = exprAttr;
                }
                break;
            }

            return result;
        }
        
        /**
         * Style and content attributes, like "expr:" and "attr:" ones, are left out of the
         * inherited role check.
         */
        protected void checkForRole(Parsenode.Attribute attr,
            Parsenode.Element elem )
        {
            // only ordinary attributes are checked for a role
            if (OTHER_ATTR == attributeType(attr))
                super.checkForRole(attr, elem);
        }
        
        private int attributeType (Parsenode.Attribute attr) {
            int result = OTHER_ATTR;
            // Matching ignores letter case: "EXPR:Title" lowercases to "expr:title" and yields
            // EXPR_ATTR, and "Style" yields STYLE_ATTR. The two prefixes are tested before the
            // exact names.
            String name = attr.getAttributeName().toLowerCase();
            if (name.startsWith(expressionAttributePrefix)) {
                result = EXPR_ATTR;
            }
            else if (name.startsWith(constantAttributePrefix)) {
                result = CONST_ATTR;
            }
            else if (name.equals("style")) {
                result = STYLE_ATTR;
            }
            else if (name.equals("content")) {
                result = CONTENT_ATTR;
            }
            return result;
        }
        /**
         * The codes only need to be distinct; attributeType returns them and generateAttribute
         * switches on them.
         */
        private final int OTHER_ATTR = 1;
        private final int EXPR_ATTR = 2;
        private final int CONST_ATTR = 3;
        private final int STYLE_ATTR = 4;
        private final int CONTENT_ATTR = 5;

    }
    
    public ElementSpecializer getElementSpecializer (String tagname) {
        ElementSpecializer result = null;

        if (isRelevantTagname(tagname)) {
            // A new specializer is made per call. It declares no fields besides its constants and
            // relies on the shared static factories.
            result = new GenericElementSpecializer();
        }

        return result;
    }
    
    public AttributeSpecializer getAttributeSpecializer (
        String attrname, String tagname)
    {
        // Null for every attribute and tag name, so attribute rewriting happens only inside the
        // element specializer.
        AttributeSpecializer result = null;
        return result;
    }
    
    private boolean isRelevantTagname (String tagname) {
        // Case-insensitive prefix test: "HTML:Div" and "html:div" both qualify, while "div" does
        // not.
        return tagname.toLowerCase().startsWith(tagnamePrefix);
    }
    
    static Class loadClass (String className)
    {
		try {
			return Class.forName(className);
		}
		catch(ClassNotFoundException ex) {
			// Rewrapping the checked exception in an unchecked Error lets loadClass be called
			// inside the constructor's conditional expressions without a throws clause. Only the
			// original exception's message is kept.
			throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
