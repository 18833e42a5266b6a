/*
 * Symbol error with the fixed reason key for an undefined symbol, which is its only parameter.
 */
package com.lansadex.content.template;

public class UndefinedSymbolException extends SymbolException
{
    public UndefinedSymbolException(
        String namespace,
        String textSymbol)
    {
        super(
            namespace,
            "template.err.undefinedSymbol", // %TEXT_BUNDLE%
            textSymbol);
    }
}
