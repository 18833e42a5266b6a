// Part of the stand-in for the portal's DHTML controls (outside product, not available): the
// escaping and token filling shared by the controls' HTML, script and XML output.
package com.lansadex.jscontrols.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Markup
{
    private Markup()
    {
    }

    /** Escapes text for HTML or XML content and attribute values. */
    public static String html(String text)
    {
        if (text == null)
            return "";
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /** Escapes text for a quoted JavaScript string literal. */
    public static String js(String text)
    {
        if (text == null)
            return "";
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '\\': out.append("\\\\"); break;
                case '\'': out.append("\\'"); break;
                case '"': out.append("\\\""); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '<': out.append("\\x3C"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /** Appends name="value" when the value is set. */
    public static StringBuilder attr(StringBuilder out, String name, Object value)
    {
        if (value != null)
            out.append(' ').append(name).append("=\"").append(html(value.toString())).append('"');
        return out;
    }

    /** Replaces each ${name} of the tokens by its value, URL-encoded or escaped for a script string. */
    public static String fill(String text, Map<String, String> tokens, boolean url)
    {
        for (Map.Entry<String, String> token : tokens.entrySet())
        {
            String value = url ? URLEncoder.encode(token.getValue(), StandardCharsets.UTF_8) : js(token.getValue());
            text = text.replace("${" + token.getKey() + "}", value);
        }
        return text;
    }

    /** A copy of the tokens with one more name and value. */
    public static Map<String, String> with(Map<String, String> tokens, String name, Object value)
    {
        Map<String, String> copy = new HashMap<String, String>(tokens);
        copy.put(name, String.valueOf(value));
        return copy;
    }

    /** A CSS length: a bare number is taken as pixels. */
    public static String length(String size)
    {
        return size != null && size.matches("\\d+") ? size + "px" : size;
    }
}
