/*
 * A template problem located by a Span, with a key and a severity.
 */
package com.lansadex.content.template;

import com.lansadex.util.Span;

public interface TemplateProblem
{
    /**
     * Severities rise from info 10 to fatal 40, so a plain numeric comparison orders them.
     */
    public static final int SEVERITY_INFO = 10;

    public static final int SEVERITY_WARNING = 20;

    public static final int SEVERITY_ERROR = 30;

    public static final int SEVERITY_FATAL = 40;

    public String getKey();

    public Span getSpan();

    public int getSeverity();
}
