package com.lansadex.content.template.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lansadex.content.TestSystem;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Template;
import com.lansadex.content.publish.Publishing;
import com.lansadex.content.publish.base.PathGenerator;
import com.lansadex.content.template.TemplateProblem;
import com.lansadex.content.template.TemplateRep;
import com.lansadex.content.template.hpslang.parse.HpsParserBase;
import com.lansadex.content.template.hpslang.parse.Hpsnode;
import com.lansadex.content.template.hpslang.parse.HpsnodeVisitorBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The template language through the program's compile path (HpsCompiler, as TemplateUtilitiesImpl
 * runs it on save, and the serialized TemplateRep it stores) and its evaluation.
 */
class TemplateLanguageTest
{
  @BeforeAll
  static void configure() throws Exception
  {
    TestSystem.configure();
  }

  private static TemplateRep compile(String source) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(new HpsCompiler().compile(source, new DefaultEnvironment()));
    out.close();
    return (TemplateRep)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
  }

  private static List problems(String source) throws Exception
  {
    List result = new ArrayList();
    for (Iterator i = compile(source).getProblems(0).iterator(); i.hasNext();) {
      TemplateProblem p = (TemplateProblem)i.next();
      result.add(p.getKey() + "@" + p.getSpan().getBeginIndex() + "-" + p.getSpan().getEndIndex());
    }
    return result;
  }

  private static String expand(String source) throws Exception
  {
    PathGenerator paths = new PathGenerator() {
      public String generatePath(Folderable f, Publishable p) { return ""; }
      public String generatePath(Folderable f, Publishable p, Template t) { return ""; }
      public String generatePath(Folderable f, ContentItem c, int i) { return ""; }
    };
    HpsEvaluationEnvironment env = new HpsEvaluationEnvironment(null, paths, null);
    env.putVariable("five", Integer.valueOf(5));
    env.putVariable("name", "abc");
    StringWriter out = new StringWriter();
    compile(source).generate(env, out, new StringWriter());
    return out.toString();
  }

  /** Built on a path generator, the environment gives a file property's location relative to its item's page. */
  @Test
  void pathGeneratorGivesRelativeLocations() throws Exception
  {
    Folder folder = Publishing.folder(Publishing.site().getRootFolder(), "template locations");
    ContentItem item = Publishing.page(folder, Publishing.pageType(folder, "located page"), "located", "Located", "logo.png");
    PathGenerator paths = new PathGenerator() {
      public String generatePath(Folderable f, Publishable p) { return "site/news/located.html"; }
      public String generatePath(Folderable f, Publishable p, Template t) { return "site/news/located.html"; }
      public String generatePath(Folderable f, ContentItem c, int i) { return "images/news/located_" + i + ".png"; }
    };
    StringWriter out = new StringWriter();
    compile("<pcs:value expr=\"picture.location\"/>").generate(new HpsEvaluationEnvironment(item, paths, null), out, new StringWriter());
    assertEquals("../../images/news/located_1.png", out.toString());
  }

  private static String value(String expr) throws Exception
  {
    return expand("<pcs:value expr=\"" + expr + "\">none</pcs:value>");
  }

  @Test
  void wellFormedTemplateCompilesWithoutProblems() throws Exception
  {
    String source = "<html><PCS:value expr=\"name\"/> <pcs:value property='title'>untitled</pcs:value>\n"
        + "<pcs:if expr=\"five &gt; 2 &and; !(name == 'x')\"><b>big</b></pcs:if>\n"
        + "<pcs:foreach var=\"item\" path=\"../news/./latest\"><pcs:value expr=\"item.title\"/></pcs:foreach>\n"
        + "<pcs:include template=\"/Templates/footer\"/><pcs:html:a expr:href=\"'x' + five\">a</pcs:html:a></html>";
    assertEquals(Arrays.asList(), problems(source));
    assertEquals("<html>abc untitled\n<b>big</b>\n", expand(source.substring(0, source.indexOf("<pcs:foreach"))));
  }

  @Test
  void brokenTemplateReportsProblemsWithPositions() throws Exception
  {
    assertEquals(Arrays.asList("Parsenode.error.expressionSyntax@22-22"), problems("ab<pcs:value expr=\"1 +\"/>"));
    assertEquals(Arrays.asList("Parsenode.error.expressionBadChar@16-17"), problems("<pcs:if expr=\"a # b\">x</pcs:if>"));
    assertEquals(Arrays.asList("Parsenode.error.pathSyntax@21-22"), problems("<pcs:include path=\"a//b\"/>"));
    assertEquals(Arrays.asList("Parsenode.error.missingQuote@16-16"), problems("<pcs:value expr=x/>"));
    assertEquals(Arrays.asList("Parsenode.error.mismatchedTagnames@0-30"), problems("<pcs:if expr='1'>x</pcs:value>"));
    assertEquals(Arrays.asList("Parsenode.error.syntax@26-26"), problems("<pcs:if expr='1'>x<b>y</b>"));
  }

  @Test
  void expressionPrecedenceAndTypes() throws Exception
  {
    assertEquals("7.0 9.0 2.0 -6.0 3 3.0 3.5", value("1 + 2 * 3") + " " + value("(1 + 2) * 3") + " " + value("7 % 4 - 1")
        + " " + value("- 2 * 3") + " " + value("3") + " " + value("3.0") + " " + value("7 / 2"));
    // and/or give the last operand they evaluated and stop at the first that decides
    assertEquals("x||5|0|none", value("0 &or; 'x'") + "|" + value("'' &and; five") + "|" + value("1 &and; five")
        + "|" + value("0 &and; nosuch()") + "|" + value("1 &and; nosuch()"));
    // strings compare as strings, a number with a string as numbers; ! is looser than ==, &or; than &and;
    assertEquals(" T F T T T", truth("'10' &lt; '9'") + truth("10 &lt; 9") + truth("five &ge; '5'")
        + truth("! 1 == 2") + truth("1 &or; 0 &and; 0"));
  }

  private static String truth(String expr) throws Exception
  {
    return expand("<pcs:if expr=\"" + expr + "\">T</pcs:if>").isEmpty() ? " F" : " T";
  }

  @Test
  void pathShapes() throws Exception
  {
    assertEquals("true[a, b] false[.., x] false[x, y] false[a b, c.html]",
        path("/a/b") + " " + path("../x") + " " + path("./x/./y") + " " + path(" a b /c.html"));
  }

  private static String path(String path)
  {
    final String[] result = new String[1];
    new HpsParserBase().parse("<pcs:include path=\"" + path + "\"/>").acceptVisitor(new HpsnodeVisitorBase() {
      public void visitPathAttributeNode(Hpsnode.PathAttribute a)
      {
        result[0] = a.isAbsolute() + Arrays.asList(a.getPathComponents()).toString();
      }
    });
    return result[0];
  }
}
