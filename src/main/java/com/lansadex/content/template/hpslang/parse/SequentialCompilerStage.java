package com.lansadex.content.template.hpslang.parse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A CompilerStage which relies upon a sequential pipeline to
 * get its work done.
 *
 * @see #addStage(CompilerStage)
 * @see CompilerStage
 */
class SequentialCompilerStage implements CompilerStage {

    /**
     * Add a compiler stage to the end of this pipeline.
     */
    public void addStage(CompilerStage stage) {
        // Stages run in the order they were added.
        stageList.add(stage);
    }


    //
    // ANCESTRAL ABSTRACT AND OVERRIDDEN METHODS
    // ANCESTRAL ABSTRACT AND OVERRIDDEN METHODS
    //

    /**
     * Transform a parse tree, producing a finished syntax tree.
     *
     * @param root the root of the parse tree
     * @return the root of the finished syntax tree
     */
    public Parsenode.Content transformParsetree(Parsenode.Content root) {

        // An empty pipeline returns the root unchanged.
        Parsenode.Content produced = root;

        Iterator iter = stageList.iterator();
        while (iter.hasNext()) {
            CompilerStage nextStage = (CompilerStage)(iter.next());
            // Each stage receives the tree produced by the previous one, so stage order matters
            // and a stage may return a new root.
            produced = nextStage.transformParsetree(produced);
        }

        return produced;
    }

    /**
     * The list of stages in the sequential pipeline
     */
    private List stageList = new ArrayList();
}
