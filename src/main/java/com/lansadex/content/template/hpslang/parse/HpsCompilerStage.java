package com.lansadex.content.template.hpslang.parse;

/**
 * The default HPS compiler stage: it runs tag matching followed by
 * refinement over the parse tree.
 */
public class HpsCompilerStage implements CompilerStage {

    private TagmatchCompilerStage tagmatcher = new TagmatchCompilerStage();
    private HpsRefineryStage refinery = new HpsRefineryStage();
    private SequentialCompilerStage sequencer = new SequentialCompilerStage();
    
    /**
     * The order matters: tag matching runs first, then refinement works on its output.
     */
    public HpsCompilerStage() {
        sequencer.addStage(tagmatcher);
        sequencer.addStage(refinery);
    }
    
    public Parsenode.Content transformParsetree(Parsenode.Content root) {
        return sequencer.transformParsetree(root);
    }
}
