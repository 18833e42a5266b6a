/*
 * Symbol error with the fixed reason key for an illegal symbol; the symbol is the only parameter
 * of that reason.
 */
package com.lansadex.content.template;

public class IllegalSymbolException extends SymbolException
{
    public IllegalSymbolException(String namespace, String textSymbol)
    {
        super(namespace,
              "template.err.illegalSymbol", // %TEXT_BUNDLE%
              textSymbol);
    }
}
