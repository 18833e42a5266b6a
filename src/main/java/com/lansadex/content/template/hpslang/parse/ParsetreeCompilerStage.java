package com.lansadex.content.template.hpslang.parse;

/**
 * Interface for template language parse tree compilation stage.
 *
  */
public interface ParsetreeCompilerStage {

  /**
   * Potentially modify a parse tree.
   * @param base    root of parse tree to process
   * @return        remaining tree (maybe different from base)
   */
  Parsenode.Content transform(Parsenode.Content base);
}
