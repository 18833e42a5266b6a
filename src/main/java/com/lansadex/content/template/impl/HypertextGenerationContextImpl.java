package com.lansadex.content.template.impl;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.template.EvaluationEnvironment;
import com.lansadex.content.template.HypertextGenerationContext;
import com.lansadex.util.Span;

import java.io.PrintWriter;

/**
Class to hold context needed by generators while rendering things.
*/
public class HypertextGenerationContextImpl implements HypertextGenerationContext {

	/**
	All-singing, all-dancing, all-args constructor.
	@param contentOutput Writer to which content fetches (stuff rendered to the user) should
			be written.
	@param compilerOutput Writer to which diagnostic stuff should be written.
	*/
	public HypertextGenerationContextImpl(PrintWriter contentOutput,
											PrintWriter compilerOutput,
											EvaluationEnvironment env,
											String text) {
		output = contentOutput;
		log = compilerOutput;
		environment = env;
		this.text = text;
	}

	/**
	Constructor for the situation where there is only a single writer; the log is an auto-flushing writer on ContentSystem.err.
	*/
	public HypertextGenerationContextImpl(PrintWriter writer,
											EvaluationEnvironment env,
											String text) {
		// Autoflush is on, so each println to the log appears immediately.
		this(writer, new PrintWriter(ContentSystem.err, true), env, text);
	}

	public PrintWriter getOutput() { return output; }

	private PrintWriter output;

	public PrintWriter getLog() { return log; }

	private PrintWriter log;

	public EvaluationEnvironment getEnvironment() { return environment; }

	private EvaluationEnvironment environment;

	/**
	 * Spans index into text, so it must be the same source the spans were computed from.
	 */
	public String getTextSegment(Span span) {
		return span.ofString(text);
	}

	private String text;

}
