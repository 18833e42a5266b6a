package com.lansadex.content.util;

import com.lansadex.util.PubliclyCloneable;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Completes a deep clone: after Object.clone has made a shallow copy, cloneFields replaces the
 * copy's field values with clones of the original's. Publicly cloneable values, arrays, dates,
 * collections and maps are cloned (collection elements and map values deeply, map keys are kept);
 * other values, and values of ignored types, are shared.
 */
public class CloneAgent {

    /**
     * Shared by all callers, so types ignored on it are shared for every clone it completes.
     */
    private static final CloneAgent defaultAgent = new CloneAgent();

    /** Ignored type to Boolean: whether its subtypes are ignored too. */
    private final Map ignoredTypes = new HashMap();

    public static CloneAgent getDefaultAgent() {
        return defaultAgent;
    }

    /**
     * Synchronized with isIgnored, as types may be added while clones run. With subtypes false
     * only the exact class is ignored.
     */
    public synchronized void addIgnoredType(Class type, boolean subtypes) {
        ignoredTypes.put(type, Boolean.valueOf(subtypes));
    }

    /**
     * Clones the fields declared by the given class only.
     */
    public Object cloneFields(Object source, Object target, Class type) {
        // Stops at the direct superclass, so inherited fields keep the shallow copy's values.
        return cloneFields(source, target, type, type.getSuperclass());
    }

    /**
     * Clones the fields declared from the given class up to, but not including, the stop class.
     */
    public Object cloneFields(Object source, Object target, Class type, Class stopType) {
        // A stop class that is not an ancestor walks all the way to Object.
        for (Class c = type; c != null && c != stopType; c = c.getSuperclass()) {
            Field[] fields = c.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                // Object.clone has already copied primitives; statics belong to no instance.
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                    continue;
                }
                // Reaches private fields.
                field.setAccessible(true);
                try {
                    // Final instance fields are written too, which setAccessible permits.
                    field.set(target, cloneValue(field.get(source)));
                } catch (IllegalAccessException x) {
                    throw new IllegalStateException(x.toString());
                }
            }
        }
        return target;
    }

    private Object cloneValue(Object value) {
        // Ignored types are shared before any other test, so an ignored collection type keeps its
        // elements shared as well.
        if (value == null || isIgnored(value.getClass())) {
            return value;
        }
        // Tested before Date, arrays and Collection, so a publicly cloneable collection clones
        // itself.
        if (value instanceof PubliclyCloneable) {
            return ((PubliclyCloneable)value).clone();
        }
        if (value instanceof Date) {
            return ((Date)value).clone();
        }
        Class type = value.getClass();
        if (type.isArray()) {
            int length = Array.getLength(value);
            Object copy = Array.newInstance(type.getComponentType(), length);
            for (int i = 0; i < length; i++) {
                // Primitive elements are copied as they are; object elements are cloned in turn,
                // so nested arrays are cloned at every level.
                Array.set(copy, i, type.getComponentType().isPrimitive() ? Array.get(value, i) : cloneValue(Array.get(value, i)));
            }
            return copy;
        }
        if (value instanceof Collection) {
            // Needs a public no-argument constructor on the value's own class; unmodifiable or
            // singleton collections lack one and throw IllegalArgumentException.
            Collection copy = (Collection)newInstance(type);
            for (Iterator i = ((Collection)value).iterator(); i.hasNext();) {
                copy.add(cloneValue(i.next()));
            }
            return copy;
        }
        if (value instanceof Map) {
            Map copy = (Map)newInstance(type);
            for (Iterator i = ((Map)value).entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry)i.next();
                // Keys are shared so their hashes and equality stay as they were.
                copy.put(entry.getKey(), cloneValue(entry.getValue()));
            }
            return copy;
        }
        // Anything else, strings and boxed numbers among them, is shared.
        return value;
    }

    /**
     * Exact class first; otherwise only entries added with subtypes true match. Example: ignoring
     * Collection with subtypes true shares every ArrayList.
     */
    private synchronized boolean isIgnored(Class type) {
        if (ignoredTypes.containsKey(type)) {
            return true;
        }
        for (Iterator i = ignoredTypes.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            if (((Boolean)entry.getValue()).booleanValue() && ((Class)entry.getKey()).isAssignableFrom(type)) {
                return true;
            }
        }
        return false;
    }

    private static Object newInstance(Class type) {
        try {
            // Uses the runtime class, so a LinkedList copy is again a LinkedList.
            return type.getConstructor().newInstance();
        } catch (Exception x) {
            throw new IllegalArgumentException("Cannot clone a " + type.getName() + ": " + x);
        }
    }
}
