/*
 * Writes the template text under its Span, looked up from the context at generation time instead
 * of being stored here.
 */
package com.lansadex.content.template;

import com.lansadex.content.NotImplementedYetException;
import com.lansadex.util.Span;

import java.util.Map;

public class TextQuoteHypertextGenerator implements HypertextGenerator {

	/**
	 * Span must be serializable for an instance to serialize, since this field is not transient.
	 */
	Span span;
	
	static final long serialVersionUID = 5090388608609505159L;
	
	public TextQuoteHypertextGenerator (Span span) {
		this.span = span;
	}
	
	public void generate (HypertextGenerationContext context)
	{
		context.getOutput().print(context.getTextSegment(this.span));
	}

	public void generate (Map context) {
		throw new NotImplementedYetException("StringConstantHypertextGenerator.expand(Map)");
	}
}
