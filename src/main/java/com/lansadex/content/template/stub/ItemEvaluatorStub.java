/*
 * Implements ItemEvaluator by writing one fixed line to the Writer stored in the context under
 * ContextKeys.OUTPUT. The line holds the item's name and the current time, and nothing from the
 * item is evaluated.
 */
package com.lansadex.content.template.stub;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.ContextKeys;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.template.ItemEvaluator;

import java.io.Writer;
import java.util.Date;
import java.util.Map;

public class ItemEvaluatorStub
  implements ItemEvaluator
{
  public void evaluateItem(ContentItem item, Map context)
  {
    Writer output = (Writer)context.get(ContextKeys.OUTPUT);
    try
    {
      output.write(
        "This is the dummy evaluation of content item '" + item.getName() + "' at " + new Date() + "\n");
      output.flush();
    }
    catch (Exception e)
    {
      // Any exception from the write or the flush is printed to ContentSystem.err and swallowed,
      // including the NullPointerException raised when the context holds no Writer.
      ContentSystem.err.println("trying to write to context's output: " + e);
    }
  }
}
