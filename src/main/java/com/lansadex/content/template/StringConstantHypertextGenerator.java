/*
 * Writes a fixed string to the context's output each time it generates.
 */
package com.lansadex.content.template;

import com.lansadex.content.NotImplementedYetException;

import java.util.Map;

public class StringConstantHypertextGenerator implements HypertextGenerator {

	private final String literal;
	
	/**
	 * Fixes the serialized form, since HypertextGenerator is Serializable.
	 */
	static final long serialVersionUID = -6956838282101369880L;
	
	public StringConstantHypertextGenerator (String literal) {
		this.literal = literal;
	}

	public void generate (HypertextGenerationContext context)
	{
		// PrintWriter prints a null literal as the text "null".
		context.getOutput().print(this.literal);
	}

	public void generate (Map context) {
		throw new NotImplementedYetException("StringConstantHypertextGenerator.expand(Map)");
	}
}
