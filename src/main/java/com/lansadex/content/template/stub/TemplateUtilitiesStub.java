/*
 * Implements TemplateUtilities with fixed answers: every template has no problems, no languages
 * exist, and every language code is rejected. Refreshing a template stores a short line built from
 * the hash of its text as the template's data.
 */
package com.lansadex.content.template.stub;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.data.InternalTemplate;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotEditingException;
import com.lansadex.content.template.TemplateLanguage;
import com.lansadex.content.template.TemplateUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class TemplateUtilitiesStub
  implements TemplateUtilities
{
  public Collection getProblems(InternalTemplate template, int minSeverity)
  {
    return new ArrayList(0);
  }

  public Iterator getAllLanguages()
  {
    return new ArrayList(0).iterator();
  }

  public TemplateLanguage getLanguageByCode(int languageCode)
  {
    // Every code is rejected, which matches the empty language list returned above.
    throw new IllegalArgumentException();
  }

  public void refreshTemplate(InternalTemplate template)
    throws DataException
  {
    try
    {
      // The template must already be in edit mode. The bytes use the platform default charset; for
      // example, the text "a" hashes to 97 and stores the bytes of "source text hash = 97".
      template.setTemplateData(("source text hash = " + template.getText().hashCode())
        .getBytes());
    }
    catch (DataNotEditingException exc)
    {
      // Both data exceptions are rethrown as the unchecked ContentRuntimeException, so the
      // declared DataException never leaves this method.
      throw new ContentRuntimeException("TemplateUtilitiesStub.refreshTemplate(): template is not in edit mode");
    }
    catch (DataException exc)
    {
      throw new ContentRuntimeException("TemplateUtilitiesStub.refreshTemplate(): unexpected database exception " +
        exc);
    }
  }
}
