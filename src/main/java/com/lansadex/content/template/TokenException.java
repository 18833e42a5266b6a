/*
 * Error raised while evaluating tokens, created with or without a namespace.
 */
package com.lansadex.content.template;

public class TokenException extends TemplateException
{
    public TokenException()
    {
    }

    public TokenException(String namespace)
    {
        super(namespace);
    }
}
