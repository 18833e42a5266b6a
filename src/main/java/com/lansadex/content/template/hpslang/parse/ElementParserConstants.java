package com.lansadex.content.template.hpslang.parse;

/**
 * Token literal values and constants.
 */
public interface ElementParserConstants
{

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int WS_CHAR = 1;
  /** RegularExpression Id. */
  int NONWS_CHAR = 2;
  /** RegularExpression Id. */
  int WORD_CHAR = 3;
  /** RegularExpression Id. */
  int NAME = 4;
  /** RegularExpression Id. */
  int NAME_LEADER = 5;
  /** RegularExpression Id. */
  int LETTER = 6;
  /** RegularExpression Id. */
  int DIGIT = 7;
  /** RegularExpression Id. */
  int NAME_CHAR = 8;
  /** RegularExpression Id. */
  int TEXTCHAR = 9;
  /** RegularExpression Id. */
  int BREAKER = 10;
  /** RegularExpression Id. */
  int TAG_PREFIX = 11;
  /** RegularExpression Id. */
  int OPEN_START_TAG = 12;
  /** RegularExpression Id. */
  int OPEN_END_TAG = 13;
  /** RegularExpression Id. */
  int CLOSE_TAG = 14;
  /** RegularExpression Id. */
  int CLOSE_EMPTY_TAG = 15;
  /** RegularExpression Id. */
  int TAGNAME = 16;
  /** RegularExpression Id. */
  int MISSING_TAGNAME = 17;
  /** RegularExpression Id. */
  int ILLEGAL_TAGNAME_CHAR = 18;
  /** RegularExpression Id. */
  int _TNR = 20;
  /** RegularExpression Id. */
  int WS = 22;
  /** RegularExpression Id. */
  int ATTRNAME = 23;
  /** RegularExpression Id. */
  int MISSING_ATTRNAME = 24;
  /** RegularExpression Id. */
  int EQUAL = 25;
  /** RegularExpression Id. */
  int MISSING_EQUAL = 26;
  /** RegularExpression Id. */
  int ILLEGAL_ATTRNAME_CHAR = 27;
  /** RegularExpression Id. */
  int ATTRNAME_SLAGCHAR = 28;
  /** RegularExpression Id. */
  int MISSING_QUOTE = 32;
  /** RegularExpression Id. */
  int STRING_SLAG = 33;
  /** RegularExpression Id. */
  int STRING_SLAG_DONE = 34;
  /** RegularExpression Id. */
  int SQSTR = 35;
  /** RegularExpression Id. */
  int MISSING_SQ = 37;
  /** RegularExpression Id. */
  int DQSTR = 38;
  /** RegularExpression Id. */
  int MISSING_DQ = 40;
  /** RegularExpression Id. */
  int STRING_FINISHED = 41;
  /** RegularExpression Id. */
  int EXTRA_CHARS = 42;
  /** RegularExpression Id. */
  int ILLEGAL_STRCHAR = 43;
  /** RegularExpression Id. */
  int DUMPED_CHAR = 44;

  /** Lexical state. */
  int DEFAULT = 0;
  /** Lexical state. */
  int DUMP_CHARS = 1;
  /** Lexical state. */
  int ABORT_STR = 2;
  /** Lexical state. */
  int GOT_TAGNAME = 3;
  /** Lexical state. */
  int TAGNAME_RECOVER = 4;
  /** Lexical state. */
  int IN_TAG = 5;
  /** Lexical state. */
  int QUOTE_RECOVER = 6;
  /** Lexical state. */
  int STR_FINISH = 7;
  /** Lexical state. */
  int EXPECT_TAGNAME = 8;
  /** Lexical state. */
  int GOT_ATTRNAME = 9;
  /** Lexical state. */
  int ATTRNAME_RECOVER = 10;
  /** Lexical state. */
  int GOT_EQUAL = 11;
  /** Lexical state. */
  int IN_ATTR = 12;
  /** Lexical state. */
  int IN_SQSTR = 13;
  /** Lexical state. */
  int WANT_SQ = 14;
  /** Lexical state. */
  int IN_DQSTR = 15;
  /** Lexical state. */
  int WANT_DQ = 16;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "<WS_CHAR>",
    "<NONWS_CHAR>",
    "<WORD_CHAR>",
    "<NAME>",
    "<NAME_LEADER>",
    "<LETTER>",
    "<DIGIT>",
    "<NAME_CHAR>",
    "<TEXTCHAR>",
    "\"!@#$%BOGGUS!@#$%\"",
    "\"pcs:\"",
    "<OPEN_START_TAG>",
    "<OPEN_END_TAG>",
    "\">\"",
    "\"/>\"",
    "<TAGNAME>",
    "\"\"",
    "<ILLEGAL_TAGNAME_CHAR>",
    "\"\"",
    "<_TNR>",
    "\"\"",
    "<WS>",
    "<ATTRNAME>",
    "\"\"",
    "\"=\"",
    "\"\"",
    "<ILLEGAL_ATTRNAME_CHAR>",
    "<ATTRNAME_SLAGCHAR>",
    "\"\"",
    "\"\\'\"",
    "\"\\\"\"",
    "\"\"",
    "<STRING_SLAG>",
    "<STRING_SLAG_DONE>",
    "<SQSTR>",
    "\"\\\'\"",
    "\"\"",
    "<DQSTR>",
    "\"\\\"\"",
    "\"\"",
    "<STRING_FINISHED>",
    "\"\"",
    "<ILLEGAL_STRCHAR>",
    "<DUMPED_CHAR>",
  };

}
