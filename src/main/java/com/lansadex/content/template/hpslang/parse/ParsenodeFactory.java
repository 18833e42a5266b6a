package com.lansadex.content.template.hpslang.parse;

/**
 * Factory interface for constructing markup language parse tree nodes.
 *
  */
public interface ParsenodeFactory extends ProblemFactory {

  /**
   * Each method returns a new, empty node for the parser to fill in.
   */
  Parsenode.Content makeContentNode();

  Parsenode.Element makeElementNode();

  Parsenode.Text makeTextNode();

  Parsenode.UnrecognizedElement makeUnrecognizedElementNode();

  Parsenode.Attribute makeAttributeNode();
  /**
   * Unrecognized nodes are returned as separate types so that visitors can dispatch to their own
   * visit methods.
   */
  Parsenode.UnrecognizedAttribute makeUnrecognizedAttributeNode();
}
