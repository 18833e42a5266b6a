package com.lansadex.util;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Convenient API for writing trace or debug data.  Objects are traced
 * through JDOM elements, which are written in an indented XML text format.
 */
public class
   Trace
{
   // Enable trace?
   private boolean enable = true;
   // Indent trace?
   boolean indent = true;
   // Indent level.
   int level = 0;
   // Number of spaces per indent.
   int spaces = 2;
   // Output writer.
   private PrintWriter writer
      = new PrintWriter(System.out, true);
      
/**
 * Trace an object that has a <code>trace()</code> method that returns a JDOM 
 * element.
 *
 * @param  object        Object to trace.
 * @return JDOM element.
 */
public static
Element
trace(
   Object        object)
{
   // Finds a public no-argument method named trace by reflection; a missing method, a failing call
   // or a return value that is not an Element all end in an unchecked RuntimeException.
   try {
      return (Element)
         object.getClass().getMethod("trace", null).invoke(object, null);
   } catch (Exception x) {
      // Report and rethrow unchecked.
      x.printStackTrace(System.err);
      // Only the exception's text is kept, so callers see a RuntimeException without the original
      // cause chained.
      throw new RuntimeException(x.toString());
   }
}

/**
 * Add content to an element that represents objects contained by the 
 * specified object by invoking the object's <code>trace()</code> method.
 *
 * @param  e             JDOM element.
 * @param  c             Collection of objects to trace.
 * @return Updated JDOM element.
 */
public static
Element
trace(
   Element       e,
   Collection    c)
{
   // Each element of the collection must itself have a trace method; the first that fails aborts
   // the loop, leaving the earlier children already added to e.
   for (Iterator i = c.iterator(); i.hasNext();) {
      e.addContent(trace(i.next()));
   }
   return e;
}

/**
 * Write trace data for the object using <code>trace()</code> to format the 
 * data as XML.  
 *
 * @param  object        Object to trace.
 * @return Updated trace object.
 */
public
Trace
write(
   Object        object)
{
   return write(trace(object));
}

/**
 * Write trace data using an XML element.  The trace data is output with
 * an XML text format, as shown below.  Note the beginning indentation
 * matches the indent level.
 * 
 * <pre>
 *    ...
 *    &lt;Collection type="java.util.ArrayList"&gt;
 *       &lt;Collection type="java.util.ArrayList"&gt;
 *          &lt;Element type="java.lang.String"&gt;
 *             String 13 in Collection 1
 *          &lt;/Element&gt;
 *          &lt;Element type="java.lang.String"&gt;
 *             String 8 in Collection 1
 *          &lt;/Element&gt;
 *       &lt;/Collection&gt;
 *       &lt;Collection type="java.util.ArrayList"&gt;
 *          &lt;Element type="java.lang.String"&gt;
 *             String 13 in Collection 2
 *          &lt;/Element&gt;
 *          &lt;Element type="java.lang.String"&gt;
 *             String 8 in Collection 2
 *          &lt;/Element&gt;
 *       &lt;/Collection&gt;
 *    &lt;/Collection&gt;
 *    ...
 * </pre>
 *
 * @param  e             Element to format for output.
 * @return Updated trace object.
 */
public
Trace
write(
   Element       e)
{
   // When disabled, formatting is skipped as well, so a disabled trace costs only the check.
   if (enable)
      writer.println(string(e));
   return this;
}

/**
 * Create a string for the specified element using the format created by
 * {@link #write write}.
 *
 * @param  e             Element to format as a string.
 * @return String format for the element.
 */
public
String
string(
   Element       e)
{
   StringWriter sw = new StringWriter();
   // Adds a left margin of level times spaces blanks, first in the instance initializer and then
   // after every newline; with level 1 and spaces 4 each line starts with 4 extra blanks.
   Writer writer = new FilterWriter(sw) {
      {
         // Marginalize as needed.
         if (indent && level > 0)
            try {
               margin();
            } catch (IOException x) {
               // Unexpected, ignored.
            }
      }
      
      // The margin follows each '\n', so a final newline leaves a trailing margin at the end of
      // the string.
      public void write(int c) throws IOException {
         out.write(c);
         // Marginize as needed.
         if (c == '\n' && indent && level > 0)
            margin();
      }
      
      // Routing every character through write(int) is what lets the margin be inserted after
      // embedded newlines; without indenting, or at level 0, the block is passed through
      // unchanged.
      public void write(char[] cbuf, int off, int len)
            throws IOException {
         // Marginize for indentation only as needed.
         if (indent && level > 0)
            while (len-- > 0) {
               write(cbuf[off++]);
            }
         // Write directly otherwise.
         else
            out.write(cbuf, off, len);
      }
      
      public void write(String str, int off, int len)
            throws IOException {
         // Marginize for indentation only as needed.
         if (indent && level > 0)
            while (len-- > 0) {
               write(str.charAt(off++));
            }
         // Write directly otherwise.
         else
            out.write(str, off, len);
      }
      
      // Writes to out directly rather than through write, so the blanks themselves never trigger
      // another margin.
      private void margin()
            throws IOException {
         for (int i = 0; i < level; i++)
            for (int j = 0; j < spaces; j++) 
               out.write(' ');
      }
   };
      
   XMLOutputter xo = new XMLOutputter();

   // Create the indent text.
   StringBuffer buf = new StringBuffer(spaces);
   // The XML nesting indent uses the same width as the outer margin, so nested elements line up
   // with the margin steps.
   for (int i = 0; i < spaces; i++)
      buf.append(' ');
   xo.setIndent(buf.toString());
   
   // With indent off, no newlines are added and the element is written on one line without a
   // margin.
   xo.setNewlines(indent);
   xo.setLineSeparator(newline);
   xo.setTextNormalize(true);
   try {
      xo.output(e, writer);
      writer.flush();
   } catch (IOException x) {
      // Ignored, should not happen.
   }
   return sw.toString();
}

/**
 * Return the enable status of trace.
 *
 * @return True if enabled; false if disabled.
 */
public
boolean
enable()
{
   return enable;
}

/**
 * Set the enable status for this trace object.
 *
 * @param  enable        Set to true to enable; false to disable.
 * @return Updated trace object.
 */
public
Trace
enable(
   boolean       enable)
{
   this.enable = enable;
   return this;
}

/**
 * Return the indent status for this trace object.
 *
 * @return True if insert newlines and indent; false if otherwise.
 */
public
boolean
indent()
{
   return this.indent;
}

/**
 * Set the indent status for this trace object.
 *
 * @param  indent        True to insert newlines and indent; false otherwise.
 * @return Updated trace object.
 */
public
Trace
indent(
   boolean       indent)
{
   this.indent = indent;
   return this;
}

/**
 * Return the current indent level for this trace object.
 *
 * @return Current indent level.
 */
public
int
level()
{
   return level;
}

/**
 * Set the indent level for this trace object.
 *
 * @param  level         Level to set
 * @return Updated trace object.
 */
public
Trace
level(
   int           level)
{
   this.level = level;
   return this;
}

/**
 * Return the number of spaces this trace object uses to indent.
 *
 * @return Number of spaces.
 */
public
int
spaces()
{
   return spaces;
}

/**
 * Set the number of spaces to use for indentation for this trace object.
 *
 * @param  spaces        Number of spaces.
 * @return Updated trace object.
 */
public
Trace
spaces(
   int           spaces)
{
   this.spaces = spaces;
   return this;
}

public
PrintWriter
writer()
{
   return writer;
}

public
Trace
writer(
   PrintWriter       writer)
{
   this.writer = writer;
   return this;
}

/**
 * The copy shares the same writer instance, so output from both objects goes to one destination.
 */
public
Trace
copy()
{
   Trace copy = new Trace();
   copy.enable(enable);
   copy.indent(indent);
   copy.level(level);
   copy.spaces(spaces);
   copy.writer(writer);
   return copy;
}

// Newline string.
private static
String
newline()
{
   // Falls back to a bare newline if the property is not set.
   String ls = System.getProperty("line.separator");
   if (ls == null)
      ls = "\n";
   return ls;
}

private static 
final String newline = newline();

// Testing...
public static
void
main(
   String[]      args)
{   
   Element tree = new Element("Tree");
   tree.setAttribute("type", "Evergreen");
   Element trunk = new Element("Trunk");
   trunk.addContent(new Element("Branch").addContent("A branch"));
   trunk.addContent(new Element("Branch").addContent("Another branch"));
   tree.addContent(trunk);

   // With newlines and indenting.
   new Trace().indent(true).level(1).spaces(4).write(tree);
   
   // With newlines only.
   new Trace().indent(false).level(1).write(tree);
   
   // Disabled.
   new Trace().enable(false).write(tree);
}

}
