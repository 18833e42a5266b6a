/*
 * Turns template text into a TemplateRep, resolving symbols through the given environment.
 */
package com.lansadex.content.template;

public interface TemplateCompiler
{
    public TemplateRep compile(String text, CompilationEnvironment env);
}
