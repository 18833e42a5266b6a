/*
 * Holds a compiled template: its source text in a BigString, its problems, and the
 * HypertextGenerator that produces output. getProblems filters the problems by severity. One
 * generate overload wraps the writers and builds a generation context carrying the environment and
 * source text; the other passes a prepared map straight to the generator.
 */
package com.lansadex.content.template.impl;

import com.lansadex.content.template.EvaluationEnvironment;
import com.lansadex.content.template.HypertextGenerator;
import com.lansadex.content.template.TemplateProblem;
import com.lansadex.content.template.TemplateRep;
import com.lansadex.util.BigString;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TemplateRepImpl implements TemplateRep {

	public TemplateRepImpl(String text, Collection problems, HypertextGenerator generator) {
		this.text = new BigString(text);
		// The given collection is stored as is; getProblems reads it on every call.
		this.problems = problems;
		this.generator =  generator;
	}

	// ==========================================================================
	// == TemplateRep interface
	// ==========================================================================
	public String getText() {
		return text.getString();
	}

	/**
	 * Inclusive threshold: with minSeverity 2, problems of severity 2 and 3 are kept and 1 is
	 * dropped. The result is a new list, empty when nothing matches.
	 */
	public Collection getProblems(int minSeverity) {
		List list = new ArrayList();
		for(Iterator iter = problems.iterator(); iter.hasNext();) {
			TemplateProblem problem = (TemplateProblem) iter.next();
			if(problem.getSeverity() >= minSeverity) 
				list.add(problem);
		}
		return list;
	}

	public void generate(EvaluationEnvironment env, Writer result, Writer log) {
		// The writers are wrapped so the generator can print to them. They are flushed afterwards
		// so buffered text reaches the caller's writers; if the generator throws, no flush
		// happens.
		PrintWriter resultPw = new PrintWriter(result), logPw = new PrintWriter(log);
		generator.generate(new HypertextGenerationContextImpl(resultPw, logPw, env, text.getString()));
		resultPw.flush();
		logPw.flush();
	}
	
	public void generate(Map context) {
		// This overload neither wraps nor flushes anything; the caller's map is passed through
		// unchanged.
		generator.generate(context);
	}

	// ==========================================================================
	// == instance data
	// ==========================================================================

	private BigString text;
	private Collection problems;
	private HypertextGenerator generator;

	// serialization
	final static long serialVersionUID = -4504270464075489497L;

}
