/*
 * Command-line tool that loads every template in the site, writes its text back unchanged, saves
 * it and reports whether it has problems. main sends problem details to the file template.err and
 * runs updateTemplates. It then prints the report and exits with status 1 after a DataException,
 * or 0 otherwise. addMessage collects the report in the static message field as <br>-separated
 * entries, and logProblems writes each problem with its line number.
 */
package com.lansadex.content.util;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.StringResource;
import com.lansadex.content.data.DataAccess;
import com.lansadex.content.data.DataAccessApi;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.TemplateToolbox;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.template.TemplateProblem;
import com.lansadex.util.Span;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Iterator;

public class UpdateTemplates
{
  public static void main(String[] args)
  {
    try
    {
      FileOutputStream fileStream = new FileOutputStream("template.err");
      // If the file cannot be opened, errors stays on ContentSystem.err.
      errors = new PrintStream(fileStream);
    } catch (Exception e) {
      messages.println("Error setting up file 'template.err': template errors will be not logged.");
    }
    int status = 0;
    try {
      updateTemplates();
    } catch (DataException e) {
      addMessage("** Update failed.  The following exception occurred: " + e);
      status = 1;
    }
    // The report's entries, each ended by <br>, are printed a line each.
    messages.println(message.replaceAll("(<br>)+", "\n").trim());
    ContentSystem.exit(status);
  }

  public static void updateTemplates() throws DataException
  {
    // Resets the report, replacing its initial "not run" text.
    message = "<br>";

    DataAccessApi daApi = DataAccess.getApi("UpdateTemplates");

    Site site = daApi.createSite("site");

    TemplateToolbox templateToolbox = site.getTemplateToolbox();

    int count = 0;

    addMessage("Updating templates...<br>");

    Iterator iter = templateToolbox.getTemplates();
    while (iter.hasNext())
    {
      Template template = (Template)iter.next();

      count++;

      String templateName = template.getName();
      try
      {
        // A template that this session is already editing is unlocked before edit() is called.
        if (template.amEditing())
        {
          template.unlock();
        }
        template.edit();

        String templateText;
        try
        {
          template.load();
          templateText = template.getText();
          // The text is written back unchanged, so save stores the same source.
          template.setText(templateText);
          template.save();
        }
        finally
        {
          // Ends the edit session after the save, or after a failure, so the template is left unlocked.
          template.cancel();
        }

        Collection problems = template.getProblems(30);
        if (problems.size() > 0)
        {
          addMessage(templateName + ": Compile ERRORS : ");

          errors.println("Errors for template \"" + templateName + "\"");

          logProblems(problems, templateText);
        }
        else
        {
          addMessage(templateName + ": OK");
        } } catch (DataException e) {
        addMessage(templateName + ": FAILED (" + e.getMessage() + ")");
      }
    }
    addMessage("<br>Update finished: " + count + " templates updated.<br>");
  }

  private static void addMessage(String msg)
  {
    message = message + msg + "<br>";
  }

  public static String getMessage() {
    return message;
  }

  private static void logProblems(Collection problems, String text)
  {
    Iterator iter = problems.iterator();

    while (iter.hasNext())
    {
      TemplateProblem problem = (TemplateProblem)iter.next();

      Span span = problem.getSpan();

      String msg = StringResource.get(problem.getKey() + ".description.line");

      int line = 1;

      int begin = span.getBeginIndex();
      int lastIndex = -1;

      while ((lastIndex = text.indexOf(10, lastIndex + 1)) != -1)
      {
        if (lastIndex < begin)
        {
          line++;
        }
        else
          break;
      }
      errors.println("  line " + line + ": " + msg);
    }
  }

  /**
   * These streams and fields are public and assignable, so callers can replace them before running
   * the update.
   */
  public static PrintStream messages = ContentSystem.out;

  public static PrintStream errors = ContentSystem.err;

  public static String message = "Not run yet for this session.";
  public static String errorMsg = "";
}
