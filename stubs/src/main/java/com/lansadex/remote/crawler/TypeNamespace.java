// Stand-in for the portal crawler library's document type namespaces (outside product, not
// available): a document's type is an identifier within one of these.
package com.lansadex.remote.crawler;

public enum TypeNamespace
{
    OTHER("other"), FILE("file");

    private final String code;

    TypeNamespace(String code)
    {
        this.code = code;
    }

    public String getCode()
    {
        return code;
    }
}
