/*
 * Resolves symbol text from a template into fetch, store or action tokens during compilation,
 * throwing SymbolException for symbols it cannot accept.
 */
package com.lansadex.content.template;

public interface CompilationEnvironment
{
    public Token.Fetch genFetch(String textSymbol)
        throws SymbolException;
    
    public Token.Store genStore(String textSymbol)
        throws SymbolException;

    public Token.Action genAction(String textSymbol)
        throws SymbolException;
}
