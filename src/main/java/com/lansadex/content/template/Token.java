/*
 * Marker types with no methods: CompilationEnvironment creates each kind and EvaluationEnvironment
 * consumes it.
 */
package com.lansadex.content.template;

public interface Token
{
    public static interface Fetch extends Token
    {
    }
    
    public static interface Store extends Token
    {
    }
    
    public static interface Action extends Token
    {
    }
}
