package com.lansadex.content.template.impl;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.ImplementationManager;
import com.lansadex.content.template.CompilationEnvironment;
import com.lansadex.content.template.TemplateRep;
import com.lansadex.content.template.hpslang.parse.HpsParser;
import com.lansadex.content.template.hpslang.parse.Parsenode;
import com.lansadex.content.template.hpslang.parse.Problems;

import java.util.Collection;

/**
Implementation of the compiler for the Hypertext Publishing System template evaluation language.

Interface details are already documented on the Compiler interface.
*/
public class HpsCompiler extends com.lansadex.content.template.impl.CompilerBase {
		
	/**
	 * Default constructor.  Construct a compiler with the correct symbol & version.
	 */
	public HpsCompiler() {
		// "HPS" and 3 are handed to CompilerBase as this compiler's symbol and version.
		super("HPS", 3);
	}
	
	/**
	 * Compile the given template source.
	 *
	 * @param source The template source.
	 * @param env CompilationEnvironment to use.
	 * @return TemplateRep filled with appropriate data.
	 */
	public TemplateRep compile(String source, CompilationEnvironment env) {

		HpsParser pp = null;
		TemplateRep templateRep = null;

		try {
			// get the configured parser and parse the source
			
			pp = (HpsParser) ImplementationManager.getImplementationFor(hpsParserClass());

			Parsenode.Content content_node = pp.parse(source);

			// scan the parse tree for problems
			ProblemScanner problemScanner = new ProblemScanner(content_node);

			// Problems are stored in the rep rather than thrown. A template with errors still
			// compiles to a TemplateRep.
			Collection problemCollection = Problems.collectTreeProblems(content_node, 0);
			
			templateRep = new TemplateRepImpl(source,
								problemCollection, new ParseTreeInterpretingHypertextGenerator(content_node));
		} catch (ImplementationManager.NotConfiguredException e) {
			// On missing configuration the error is only logged, and compile returns null. Callers
			// must handle a null rep.
			ContentSystem.err.println("HpsCompiler: missing configuration" + e);
		}

		return templateRep;
	}
/**
Lazily loaded HpsParser class, used to look up the configured parser implementation.
*/

	private static Class hpsParserClass() {
		// Resolved lazily without synchronization. Concurrent first calls each get the same Class
		// from Class.forName.
		if (null == hpsParserClass) {
			hpsParserClass = classForName("com.lansadex.content.template.hpslang.parse.HpsParser");
		}
		return hpsParserClass;
	}
	
	private static Class hpsParserClass;	

	/**
	forName throws ClassNotFoundException, a checked exception.  We don't know how to do anything clever with this at the
	moment, so just rethrow it as an NoClassDefFoundError.
	*/
    static Class classForName(String className) {
        try {
			Class result = Class.forName(className);
			return result;
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
    }

}
