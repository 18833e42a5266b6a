package com.lansadex.content.template.hpslang.parse;

/**
 * This is a concrete implementation of the ElementRefinery for HPS nodes.
 */
public class HpsElementRefinery extends ElementRefineryBase {
    
    
    /**
     * Returning null means no replacement for every element.
     */
    public Parsenode.Element refineElement(Parsenode.Element originalElement) {
        // no refinement is done
        return null;
    }
}
