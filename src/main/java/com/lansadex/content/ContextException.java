/*
 * Unchecked content exception that keeps, in its public final key field, the context key it
 * concerns.
 */
package com.lansadex.content;

// Referenced classes of package com.lansadex.content:
//            ContentRuntimeException

public class ContextException extends ContentRuntimeException
{

    public final Object key;

    public ContextException(Object key, String message)
    {
        super(message);
        this.key = key;
    }
}
