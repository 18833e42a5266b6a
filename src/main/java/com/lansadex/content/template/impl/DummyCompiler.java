/*
 * Compiles any source into a template that always outputs the fixed text "A Dummy Page". The
 * source string is kept in the result, but its content and the environment are ignored, and no
 * problems are reported.
 */
package com.lansadex.content.template.impl;

import com.lansadex.content.template.CompilationEnvironment;
import com.lansadex.content.template.StringConstantHypertextGenerator;
import com.lansadex.content.template.TemplateRep;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A compiler to be used for testing and debugging purposes.
 */
public class DummyCompiler extends CompilerBase {

	public DummyCompiler() {
		// Registers with key "template.lang.Dummy" and language code 1.
		super("Dummy", 1);
	}

	/* (non-Javadoc)
     * @see com.lansadex.content.template.TemplateCompiler#compile(java.lang.String, com.lansadex.content.template.CompilationEnvironment)
	 */
	public TemplateRep compile(String source, CompilationEnvironment environment) {
        // Always empty, so compilation can never report a problem.
        Collection problems = new ArrayList();
        final String message_ = "A Dummy Page";

        return new TemplateRepImpl(source, problems, new StringConstantHypertextGenerator(message_));
    }

}
