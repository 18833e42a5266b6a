/*
 * Immutable record of one template problem: a message key, the source Span it covers, and an
 * integer severity. It is Serializable with a fixed serialVersionUID.
 */
package com.lansadex.content.template.impl;

import com.lansadex.content.template.TemplateProblem;
import com.lansadex.util.Span;

import java.io.Serializable;

public class TemplateProblemImpl implements TemplateProblem, Serializable {
	public TemplateProblemImpl(String key, Span span, int severity) {
		this.key = key;
		this.span = span;
		this.severity = severity;
	}

	public String getKey() {
		return key;
	}

	public Span getSpan() {
		return span;
	}
	
	/**
	 * TemplateRepImpl compares this value against a minimum, keeping problems at or above it.
	 */
	public int getSeverity() {
		return severity;
	}
	
	public String toString() {
		return "TemplateProblem{ \"" + key + "\", " + span +", severity:"+severity+" }";
	}

	private String key;
	private Span span;
	private int severity;

	// serialization
	final static long serialVersionUID = -157721142385597867L;
}
