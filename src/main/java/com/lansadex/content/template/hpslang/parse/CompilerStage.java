package com.lansadex.content.template.hpslang.parse;

/**
 * Defines basic transformation capability for a pipeline.
 */
public interface CompilerStage {

  /**
   * Transforms a parse tree.
   * @param original a parse tree to be transformed.
   * @return the transformed parse tree, may return original or new.
   */
  Parsenode.Content transformParsetree( Parsenode.Content original);

}
