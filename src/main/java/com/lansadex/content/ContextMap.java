/*
 * Map wrapper whose get never returns null: an absent key, or one mapped to null, raises
 * MissingContextValueException. The no-argument constructor backs it with a new HashMap.
 */
package com.lansadex.content;

import com.lansadex.util.WrappedMap;

import java.util.HashMap;
import java.util.Map;

// Referenced classes of package com.lansadex.content:
//            MissingContextValueException

public class ContextMap extends WrappedMap
{

    public ContextMap(Map delegate)
    {
        super(delegate);
    }

    public ContextMap()
    {
        this(new HashMap());
    }

    /**
     * Callers wanting an optional value must test for it before calling get, since null is never
     * returned.
     */
    public Object get(Object key)
    {
        Object value = super.get(key);
        if(null == value)
            throw new MissingContextValueException(key);
        else
            return value;
    }
}
