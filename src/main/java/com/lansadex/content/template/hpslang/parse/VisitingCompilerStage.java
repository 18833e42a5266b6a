package com.lansadex.content.template.hpslang.parse;

/**
 * A ParsenodeVisitor and CompilerStage which supports a pipeline
 * metaphor for producing a syntax tree.
 */
public abstract class VisitingCompilerStage
extends ParsenodeVisitorBase
implements
    CompilerStage {


    //
    // ANCESTRAL METHODS
    // ANCESTRAL METHODS
    //

    /**
     * Transform a parse tree, producing a finished syntax tree.
     * <p>
     * Implemented by visiting all nodes in the parsenode tree.
     *
     * @param root the root of the parse tree
     * @return the root of the finished syntax tree
     */
    public Parsenode.Content transformParsetree(Parsenode.Content root) {

        // The root is visited in place and returned as is; any changes happen inside the tree, so
        // this stage can never replace the root itself.
        root.acceptVisitor(this);

        return root;
    }


    //
    // ANCESTRAL ABSTRACT AND OVERRIDDEN METHODS
    // ANCESTRAL ABSTRACT AND OVERRIDDEN METHODS
    //

    /**
     * Visit an element node in the Compiler.
     * <p>
     * Implemented by invoking the processElement() method
     * for each node without tag problems.  If processElement()
     * returns a node, the traversal continues into that node.
     */
    public void visitElementNode(Parsenode.Element originalElement) {

        Parsenode.Element finishedElement = originalElement;

        // Elements whose tags already have problems are not processed, but their children are
        // still visited.
        if (0 == Problems.collectTagProblems(
    originalElement, 30).size()) {

            finishedElement = processElement(originalElement);
        }

        // A null result means the element was deleted, so its children are skipped.
        if (null != finishedElement) {

            super.visitElementNode(finishedElement);
        }
    }

    /**
     * Visit an attribute node in the Compiler.
     */
    public void visitAttributeNode(Parsenode.Attribute originalAttribute) {

        Parsenode.Attribute finishedAttribute = originalAttribute;

        if (0 == Problems.collectTreeProblems(
originalAttribute, 30).size()) {

            // The result is discarded, so a replacement or null returned by processAttribute does
            // not affect the tree.
            finishedAttribute = processAttribute(originalAttribute);
        }
    }


    //
    // NEW ABSTRACT AND OVERRIDDEN METHODS
    // NEW ABSTRACT AND OVERRIDDEN METHODS
    //

    /**
     * Process the element.
     * <p>
     * Nothing is done here.  Specializing subclasses should
     * override this method to do the desired work,
     *
     * @param originalElement the original element node being refined.
     * @return the replacement element, or null to delete the
     * original element.
     */
    protected Parsenode.Element processElement(Parsenode.Element originalElement) {

        return originalElement;
    }

    /**
     * Process an attribute in an element.
     * <p>
     * Nothing is done here.  Specializing subclasses should
     * override this method to do the desired work,
     *
     * @param originalAttribute the attribute node to be processed.
     * @return the replacement attribute node, or null to delete the
     * original attribute.
     */
    protected Parsenode.Attribute processAttribute(Parsenode.Attribute originalAttribute) {

        return originalAttribute;
    }
}
