/*
 * Supplies generators with output and log writers, the evaluation environment, and the template
 * text for a Span.
 */
package com.lansadex.content.template;

import com.lansadex.util.Span;

import java.io.PrintWriter;

public interface HypertextGenerationContext
{
	public PrintWriter getOutput ();
	public PrintWriter getLog ();
	public EvaluationEnvironment getEnvironment ();
	public String getTextSegment (Span span);
}
