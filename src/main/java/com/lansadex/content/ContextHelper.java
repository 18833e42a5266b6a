/*
 * Static helpers that read and write values in a context Map. Output writers are stored under
 * ContextKey constants and fall back to ContentSystem.outWriter. Other values are stored by type
 * under a TypeKey wrapping a Class, with Safe variants that check the value's type and the plain
 * ones that do not.
 */
package com.lansadex.content;

import com.lansadex.util.TypeKey;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

// Referenced classes of package com.lansadex.content:
//            ContentRuntimeException, ContentSystem, ContextKey, ContextKeys, 
//            MissingContextValueException

public class ContextHelper
{

    public ContextHelper()
    {
    }

    public static PrintWriter getOutput(Map context)
    {
        return getPrintWriter(context, ContextKeys.OUTPUT, ContentSystem.outWriter);
    }

    public static PrintWriter getLog(Map context)
    {
        return getPrintWriter(context, ContextKeys.LOG, ContentSystem.outWriter);
    }

    /**
     * A PrintWriter is returned as is; any other Writer is wrapped in an autoflushing PrintWriter
     * on each call; a missing or null value gives the default; any other object raises
     * ContentRuntimeException.
     */
    private static PrintWriter getPrintWriter(Map context, ContextKey key, PrintWriter defaultWriter)
    {
        Object value = context.get(key);
        PrintWriter result;
        if(value instanceof PrintWriter)
            result = (PrintWriter)value;
        else
        if(value instanceof Writer)
            result = new PrintWriter((Writer)value, true);
        else
        if(null == value)
            result = defaultWriter;
        else
            throw new ContentRuntimeException((new StringBuffer()).append("context map has non-Writer object as value for key ").append(key).toString());
        return result;
    }

    public static Object getTypedSafe(Map context, Class type)
    {
        TypeKey key = new TypeKey(type);
        Object value = context.get(key);
        // isInstance is false for null, so an absent key, a hidden key and a value of the wrong
        // type all raise MissingContextValueException.
        if(!type.isInstance(value))
            throw new MissingContextValueException(key);
        else
            return value;
    }

    public static Object getTyped(Map context, Class type)
    {
        TypeKey key = new TypeKey(type);
        Object value = context.get(key);
        return value;
    }

    public static Object putTypedSafe(Map context, Class key, Object value)
    {
        // A null value fails isInstance too, so it is rejected with ClassCastException. Returns
        // the previous value.
        if(!key.isInstance(value))
            throw new ClassCastException();
        else
            return context.put(new TypeKey(key), value);
    }

    public static Object putTyped(Map context, Class key, Object value)
    {
        return context.put(new TypeKey(key), value);
    }

    public static void hideTyped(Map context, Class key)
    {
        // Stores null instead of removing the key, so the key stays in the map while hasTyped and
        // getTyped see no value.
        context.put(new TypeKey(key), null);
    }

    public static boolean hasTyped(Map context, Class key)
    {
        // False both for an absent key and for one hidden by hideTyped.
        return null != context.get(new TypeKey(key));
    }

    public static void dumpContext(Map context, Writer output, int valueLimit)
    {
        // A limit of 0 means no limit (Integer.MAX_VALUE).
        if(0 == valueLimit)
            valueLimit = 0x7fffffff;
        try
        {
            Iterator iterator = context.keySet().iterator();
            while(iterator.hasNext()) 
            {
                Object key = iterator.next();
                output.write(key.toString());
                // Each entry is written as the key, a newline, " = ", the value and a newline
                // (10).
                output.write("\n = ");
                Object obj = context.get(key);
                String value = null == obj ? "null" : obj.toString();
                // Longer values are cut to the limit: limit 5 turns "abcdefgh" into "abcde".
                if(value.length() > valueLimit)
                    value = value.substring(0, valueLimit);
                output.write(value.toString());
                output.write(10);
            }
        }
        catch(IOException e)
        {
            ContentSystem.err.println("ContextHelper.dumpContext: ");
            e.printStackTrace(ContentSystem.err);
        }
    }
}
