/*
 * Defines the token kinds for a tree-path lexer: kinds 0 to 11 index into tokenImage, and DEFAULT
 * is the only lexical state.
 */
package com.lansadex.content.template.hpslang.parse;

/**
 * Tree-path parser token definitions.
 *
  */
public interface PathParserConstants {

  int EOF = 0;
  int WS_CHAR = 1;
  int WS = 2;
  int NONWS_CHAR = 3;
  int LETTER = 4;
  int DIGIT = 5;
  int IDENT_CHAR = 6;
  int SEPARATOR = 7;
  int PARENT = 8;
  int HERE = 9;
  int SPECIAL = 10;
  int NAME = 11;

  int DEFAULT = 0;

  /**
   * Each entry is the display form of the token kind at that index, for example tokenImage[PARENT]
   * is "\"..\"".
   */
  String[] tokenImage = {
          "<EOF>",
          "<WS_CHAR>",
          "<WS>",
          "<NONWS_CHAR>",
          "<LETTER>",
          "<DIGIT>",
          "<IDENT_CHAR>",
          "\"/\"",
          "\"..\"",
          "\".\"",
          "<SPECIAL>",
          "<NAME>",
  };

}
