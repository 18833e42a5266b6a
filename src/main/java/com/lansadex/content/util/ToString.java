package com.lansadex.content.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists an object's instance fields as "Name{field=value, ...}", taking the fields declared from
 * the given class up to, but not including, the stop class; superclass fields come first. With no
 * stop class given only the given class's own fields are listed. Subclasses override formatValue
 * to shorten single fields.
 */
public class ToString {

    private final Object object;
    private final Class type;
    private final Class stopType;

    public ToString(Object object, Class type) {
        // The default stop is the direct superclass, so only the class's own fields are listed.
        this(object, type, type.getSuperclass());
    }

    public ToString(Object object, Class type, Class stopType) {
        this.object = object;
        this.type = type;
        this.stopType = stopType;
    }

    public static String toString(Object object, Class type) {
        return new ToString(object, type).toString();
    }

    public static String toString(Object object, Class type, Class stopType) {
        return new ToString(object, type, stopType).toString();
    }

    public String toString() {
        List types = new ArrayList();
        // Inserted at the front so superclass fields print first; a stop class outside the
        // hierarchy lists up to Object.
        for (Class c = type; c != null && c != stopType; c = c.getSuperclass()) {
            types.add(0, c);
        }
        // Named after the runtime class, which may be a subclass of type; a nested class keeps its
        // Outer$ prefix.
        String name = object.getClass().getName();
        StringBuffer buffer = new StringBuffer(name.substring(name.lastIndexOf('.') + 1)).append('{');
        String separator = "";
        for (int i = 0; i < types.size(); i++) {
            Field[] fields = ((Class)types.get(i)).getDeclaredFields();
            for (int j = 0; j < fields.length; j++) {
                Field field = fields[j];
                // Synthetic fields, such as an inner class's outer reference, are left out.
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                // Reaches private fields.
                field.setAccessible(true);
                Object value;
                try {
                    value = field.get(object);
                } catch (IllegalAccessException x) {
                    throw new IllegalStateException(x.toString());
                }
                // A value that refers back to this object recurses through its toString;
                // subclasses can show such fields with formatIdentity.
                buffer.append(separator).append(field.getName()).append('=').append(formatValue(field, value));
                separator = ", ";
            }
        }
        return buffer.append('}').toString();
    }

    /**
     * Arrays show their elements; other values their own toString.
     */
    protected String formatValue(Field field, Object value) {
        if (value != null && value.getClass().isArray()) {
            // Wrapping in a one-element array lets deepToString render any array, primitive or
            // nested; the outer brackets are then cut. Example: int[]{1, 2} gives "[[1, 2]]", then
            // "[1, 2]".
            String text = Arrays.deepToString(new Object[] {value});
            return text.substring(1, text.length() - 1);
        }
        return String.valueOf(value);
    }

    /**
     * The class name and identity hash, for values whose own toString would recurse or be long.
     */
    protected String formatIdentity(Object value) {
        // The same form as Object.toString, whatever the value overrides.
        return value.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(value));
    }
}
