package com.lansadex.content.template.hpslang.parse;

/**
 Token literal values and constants.
*/
public interface HpsExprConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int WS_CHAR = 1;
  /** RegularExpression Id. */
  int WS = 2;
  /** RegularExpression Id. */
  int NONWS_CHAR = 3;
  /** RegularExpression Id. */
  int LETTER = 4;
  /** RegularExpression Id. */
  int DIGIT = 5;
  /** RegularExpression Id. */
  int IDENT_CHAR = 6;
  /** RegularExpression Id. */
  int INTEGER = 7;
  /** RegularExpression Id. */
  int REAL = 8;
  /** RegularExpression Id. */
  int IDENT = 9;
  /** RegularExpression Id. */
  int EQUAL_OP = 10;
  /** RegularExpression Id. */
  int NOTEQUAL_OP = 11;
  /** RegularExpression Id. */
  int LESS_OP = 12;
  /** RegularExpression Id. */
  int LESSEQUAL_OP = 13;
  /** RegularExpression Id. */
  int GREATER_OP = 14;
  /** RegularExpression Id. */
  int GREATEREQUAL_OP = 15;
  /** RegularExpression Id. */
  int PROPREF_OP = 16;
  /** RegularExpression Id. */
  int PLUS_OP = 17;
  /** RegularExpression Id. */
  int MINUS_OP = 18;
  /** RegularExpression Id. */
  int TIMES_OP = 19;
  /** RegularExpression Id. */
  int DIVIDE_OP = 20;
  /** RegularExpression Id. */
  int MODULUS_OP = 21;
  /** RegularExpression Id. */
  int AND_OP = 22;
  /** RegularExpression Id. */
  int OR_OP = 23;
  /** RegularExpression Id. */
  int NOT_OP = 24;
  /** RegularExpression Id. */
  int OPEN_PAREN = 25;
  /** RegularExpression Id. */
  int CLOSE_PAREN = 26;
  /** RegularExpression Id. */
  int COMMA = 27;
  /** RegularExpression Id. */
  int _WS = 30;
  /** RegularExpression Id. */
  int SQSTR = 31;
  /** RegularExpression Id. */
  int DQSTR = 32;
  /** RegularExpression Id. */
  int MISSING_SQ = 34;
  /** RegularExpression Id. */
  int MISSING_DQ = 36;

  /** Lexical state. */
  int DEFAULT = 0;
  /** Lexical state. */
  int IN_SQSTR = 1;
  /** Lexical state. */
  int IN_DQSTR = 2;
  /** Lexical state. */
  int EXPECT_SQ = 3;
  /** Lexical state. */
  int EXPECT_DQ = 4;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "<WS_CHAR>",
    "<WS>",
    "<NONWS_CHAR>",
    "<LETTER>",
    "<DIGIT>",
    "<IDENT_CHAR>",
    "<INTEGER>",
    "<REAL>",
    "<IDENT>",
    "\"==\"",
    "\"!=\"",
    "\"&lt;\"",
    "\"&le;\"",
    "\"&gt;\"",
    "\"&ge;\"",
    "\".\"",
    "\"+\"",
    "\"-\"",
    "\"*\"",
    "\"/\"",
    "\"%\"",
    "\"&and;\"",
    "\"&or;\"",
    "\"!\"",
    "\"(\"",
    "\")\"",
    "\",\"",
    "\"\\\"\"",
    "\"\\\'\"",
    "<_WS>",
    "<SQSTR>",
    "<DQSTR>",
    "\"\\\'\"",
    "\"\"",
    "\"\\\"\"",
    "\"\"",
  };

}
