package com.lansadex.content.interchange.impl.imports.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lansadex.content.TestSystem;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An HTML page with hpsc:content markup through the import's analyzer (SelectiveMarkupParser,
 * TagMarkingReader, MarkedXmlParser): the marked tags become properties, the rest stays text.
 */
class ContentMarkupAnalyzerTest
{
  @BeforeAll
  static void configure() throws Exception
  {
    TestSystem.configure();
  }

  @Test
  void markedTagsBecomePropertiesAndTheRestStaysText() throws Exception
  {
    // 3000 characters, longer than the 255 kept.
    String description = "d".repeat(3000);
    // Unquoted, double-quoted and single-quoted attributes all occur here. The trailing "a<" is
    // left unclosed and must stay text.
    ContentMarkupAnalyzer analyzer = new ContentMarkupAnalyzer("<p>Price of <hpsc:content name=stock_symbol type=text>HPC"
        + "</hpsc:content> is <hpsc:content name=\"price\" type='number' description=\"" + description + "\"> 12 "
        + "</hpsc:content> <b>x</b> if a<", null);
    analyzer.parse();
    assertEquals(Arrays.asList("stock_symbol", "price"), Arrays.asList(analyzer.getPropertyNames()));
    assertEquals(Arrays.asList("text", "number"), Arrays.asList(analyzer.getPropertyTypes()));
    // The value " 12 " comes back trimmed as "12", while the template text keeps its spaces.
    assertEquals(Arrays.asList("HPC", "12"), Arrays.asList(analyzer.getPropertyValues()));
    // A tag without a description reads as empty. A long description is cut to its first 255
    // characters.
    assertEquals(Arrays.asList("", description.substring(0, 255)), Arrays.asList(analyzer.getPropertyDescriptions()));
    assertEquals("<p>Price of <hps:value expr=\"stock_symbol\">HPC</hps:value> is <hps:value expr=\"price\"> 12 </hps:value>"
        + " <b>x</b> if a<", analyzer.getTemplateText());
  }
}
