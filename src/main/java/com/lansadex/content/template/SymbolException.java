/*
 * Template error naming one symbol, which is passed as the reason's only parameter.
 */
package com.lansadex.content.template;

public class SymbolException extends TemplateException
{
    public SymbolException(String namespace, String reasonKey, String textSymbol)
    {
        super(
            namespace,
            reasonKey,
            new String[]{
                textSymbol});

        this.symbol = textSymbol;
    }

    /**
     * The "" initializer runs before the constructor body, so this field always ends up as
     * textSymbol, even when that is null.
     */
    public String symbol = "";
}
