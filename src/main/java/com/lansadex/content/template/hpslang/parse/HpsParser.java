package com.lansadex.content.template.hpslang.parse;

import java.io.Reader;

/**
 HPS (template) parser.
 Instances can be used repeatedly to parse templates through the
  {@link #parse} method that suits your template source.
*/
public interface HpsParser {

  /**
   Parses the supplied template, and returns its parse tree.
   @param templateStr The template to be parsed.
  */
  Parsenode.Content parse(String templateStr);

  /**
   Parses the supplied template, and returns its parse tree.
   @param templateReader The template to be parsed.
  */
  Parsenode.Content parse(Reader templateReader);

}
