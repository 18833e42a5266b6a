/*
 * A compiled, serializable template: its source text, its problems at or above a severity, and
 * output generation against an environment into output and log writers.
 */
package com.lansadex.content.template;

import java.io.Serializable;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

public interface TemplateRep extends Serializable
{
    public String getText();
    
    public Collection getProblems(int atOrAboveThisSeverity);

    public void generate(
        EvaluationEnvironment env,
        Writer out,
        Writer log);

	public void generate (Map context);
}
