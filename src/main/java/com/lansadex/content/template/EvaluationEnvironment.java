/*
 * Executes compiled tokens: returns a fetch's value, writes a value to a store, runs an action
 * with parameters, and reports the referenced properties.
 */
package com.lansadex.content.template;

import java.util.Collection;

public interface EvaluationEnvironment
{
    public Object evalFetch(Token.Fetch fetch)
        throws TokenException;
    
    public void evalStore(Token.Store store, Object value)
        throws TokenException;
    
    public void evalAction(Token.Action action, Object[] parameters)
        throws TokenException;
    
    public Collection getReferencedProperties()
        throws TokenException;
}
