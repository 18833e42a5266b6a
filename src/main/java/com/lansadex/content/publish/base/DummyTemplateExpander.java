/*
 * A TemplateExpander that ignores the item, template, generator and locale. It writes a log line
 * and then fixed text stamped with the current time, reports no referenced properties, and rejects
 * expansion from a map.
 */
package com.lansadex.content.publish.base;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.NotImplementedYetException;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Template;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

public class DummyTemplateExpander
    implements TemplateExpander
{

    public void expand(Publishable item, Template template, UrlGenerator pathGenerator, Writer output, Writer log)
    {
        // Delegates with a null locale, since the locale is never used.
        expand(item, template, pathGenerator, null, output, log);
    }

    public void expand(Publishable item, Template template, UrlGenerator pathGenerator, Locale locale, Writer output, Writer log)
    {
        // The log is written and flushed before the output; an IOException from either is printed
        // to ContentSystem.err and swallowed, so the output may be partial or empty.
        try
        {
            log.write("Dummy template expansion occurred.\n");
            log.flush();
            output.write("This is the expansion of the template.\n");
            output.write((new StringBuffer()).append("Generated at: ").append(new Date()).append("\n").toString());
            output.flush();
        }
        catch(IOException e)
        {
            e.printStackTrace(ContentSystem.err);
        }
    }

    public void expand(Map context)
    {
        throw new NotImplementedYetException("DummyTemplateExpander.expand(Map)");
    }

    public Collection getReferencedProperties()
    {
        // A new empty set on each call, so callers may modify it.
        return new HashSet();
    }

    public void resetReferencedProperties() {}

    private static final String dummyResult = "This is the expansion of the template.\n";
}
