package com.lansadex.content.template.impl;

import com.lansadex.content.template.CompilationEnvironment;
import com.lansadex.content.template.TemplateRep;
import com.lansadex.content.template.TextQuoteHypertextGenerator;
import com.lansadex.util.Span;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A template compiler which creates a Template that simply echoes
 * its source as result text.
 */
public class EchoCompiler extends CompilerBase {

	public EchoCompiler() {
		super("Echo", 2);
	}

    /**
	 * @param keySuffix the language key suffix
	 * @param code the language code
	 */
	protected EchoCompiler(String keySuffix, int code) {
		super(keySuffix, code);
	}

	/**
     * Compile source text into a template.
     *
     * @param source the source for compilation
     * @param environment the compilation environment
     * @return the compiled template
     */
    public TemplateRep compile(String source, CompilationEnvironment environment){
        // One span covers the entire source, so the generator quotes it back unchanged, and an
        // empty source gives an empty span.
        Span entireSource = new Span(0, source.length());
        return new TemplateRepImpl(source,
                                    generateProblems(entireSource),
                                    new TextQuoteHypertextGenerator(entireSource));
    }

    /**
     * Generate problems to attach to the compiled template.
     *
     * @return new empty collection.
     */

    protected Collection generateProblems(Span spanOfSource) {
        // A subclass can override this to attach problems to the whole source span.
        return new ArrayList();
    }

}
