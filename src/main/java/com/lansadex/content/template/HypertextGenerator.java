/*
 * A serializable step that writes part of a template's output through a generation context.
 */
package com.lansadex.content.template;

import java.io.Serializable;
import java.util.Map;

public interface HypertextGenerator extends Serializable
{
	public void generate (HypertextGenerationContext context);
	
	public void generate (Map context);
}
