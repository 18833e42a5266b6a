package com.lansadex.content.template.hpslang.parse;

import java.io.Reader;

/**
 * Interface for template language parse tree compilation.
 *
  */
public interface ParsetreeCompiler {

  /**
   * Compile HPS template content from template language source.
   * @param source   source reader
   * @return  compiled parse tree
   */
  Parsenode.Content compile(Reader source);


}
