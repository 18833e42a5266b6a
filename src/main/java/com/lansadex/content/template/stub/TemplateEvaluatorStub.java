/*
 * Implements TemplateEvaluator by writing a single line to the context's OUTPUT Writer. The line
 * names the template and gives the current time, and the template's content is never read.
 */
package com.lansadex.content.template.stub;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.ContextKeys;
import com.lansadex.content.data.Template;
import com.lansadex.content.template.TemplateEvaluator;

import java.io.Writer;
import java.util.Date;
import java.util.Map;

public class TemplateEvaluatorStub
  implements TemplateEvaluator
{
  public void evaluateTemplate(Template template, Map context)
  {
    Writer output = (Writer)context.get(ContextKeys.OUTPUT);
    try
    {
      output.write(
        "This is the dummy evaluation of template '" + template.getName() + "' at " +
          new Date() + "\n");
      output.flush();
    }
    catch (Exception e)
    {
      // Write and flush failures, including a missing Writer, are only reported on
      // ContentSystem.err. The cast above runs outside the try, so a wrong type in the context
      // still propagates.
      ContentSystem.err.println("trying to write to context's output: " + e);
    }
  }
}
