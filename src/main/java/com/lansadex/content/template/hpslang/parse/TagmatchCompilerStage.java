package com.lansadex.content.template.hpslang.parse;

/**
 * A VisitingCompilerStage which checks to see that each element node's
 * start tagname matches its end tagname.
 *
 * @see VisitingCompilerStage
 */
public class TagmatchCompilerStage extends VisitingCompilerStage {


    //
    // ANCESTRAL ABSTRACT AND OVERRIDDEN METHODS
    // ANCESTRAL ABSTRACT AND OVERRIDDEN METHODS
    //

    /**
     * Process the element.
     * <p>
     * This implementation checks the tagname for caseless equality.
     *
     * @param element the element node being checked.
     * @return the same element.
     */
    protected Parsenode.Element processElement(Parsenode.Element element) {

        // Both names are lowercased, so tags such as Foo and FOO count as matching; a null end tag
        // name throws NullPointerException.
        if (!element.getStartTagName().toLowerCase().equals(
                element.getEndTagName().toLowerCase() ) ) {

            // Only records an error; the element is still returned and traversal goes on.
            Problems.addError( element, "mismatchedTagnames", null );
        }

        return element;
    }
}
