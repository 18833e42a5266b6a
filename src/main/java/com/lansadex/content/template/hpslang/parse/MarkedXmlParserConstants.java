package com.lansadex.content.template.hpslang.parse;

/**
 * Token syntax definitions for HPS marked XML parser.
 *
  */
public interface MarkedXmlParserConstants {

  int EOF = 0;
  int WS_CHAR = 1;
  int NONWS_CHAR = 2;
  int WORD_CHAR = 3;
  int NAME = 4;
  int NAME_LEADER = 5;
  int LETTER = 6;
  int DIGIT = 7;
  int NAME_CHAR = 8;
  int OPEN_START_TAG = 9;
  int OPEN_END_TAG = 10;
  int TEXTCHAR = 11;
  int BREAKER = 12;
  int CLOSE_TAG = 13;
  int CLOSE_EMPTY_TAG = 14;
  int TAGNAME = 15;
  int MISSING_TAGNAME = 16;
  int ILLEGAL_TAGNAME_CHAR = 17;
  int _TNR = 19;
  int WS = 21;
  int ATTRNAME = 22;
  int MISSING_ATTRNAME = 23;
  int EQUAL = 24;
  int MISSING_EQUAL = 25;
  int ILLEGAL_ATTRNAME_CHAR = 26;
  int ATTRNAME_SLAGCHAR = 27;
  int MISSING_QUOTE = 31;
  int STRING_SLAG = 32;
  int STRING_SLAG_DONE = 33;
  int SQSTR = 34;
  int MISSING_SQ = 36;
  int DQSTR = 37;
  int MISSING_DQ = 39;
  int STRING_FINISHED = 40;
  int EXTRA_CHARS = 41;
  int ILLEGAL_STRCHAR = 42;
  int DUMPED_CHAR = 43;

  int DEFAULT = 0;
  int DUMP_CHARS = 1;
  int ABORT_STR = 2;
  int GOT_TAGNAME = 3;
  int TAGNAME_RECOVER = 4;
  int IN_TAG = 5;
  int QUOTE_RECOVER = 6;
  int STR_FINISH = 7;
  int EXPECT_TAGNAME = 8;
  int GOT_ATTRNAME = 9;
  int ATTRNAME_RECOVER = 10;
  int GOT_EQUAL = 11;
  int IN_ATTR = 12;
  int IN_SQSTR = 13;
  int WANT_SQ = 14;
  int IN_DQSTR = 15;
  int WANT_DQ = 16;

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
          "\"\\u0001\"",
          "\"\\u0001/\"",
          "<TEXTCHAR>",
          "\"!@#$%BOGGUS!@#$%\"",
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
          "\"\\\'\"",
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
          "<DUMPED_CHAR>"};

}
