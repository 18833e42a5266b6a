package com.lansadex.util.xml;

import com.lansadex.content.template.hpslang.parse.Parsenode;

import java.io.Reader;

public interface MarkupParser {
	
	/**
	 * Parse the provided input source and return the result tree
	 */
	public Parsenode.Content parse(Reader source);
	
	/**
	 * Convenience form of parse(Reader).
	 */
	public Parsenode.Content parse(String source);
}
