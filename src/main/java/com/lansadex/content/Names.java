package com.lansadex.content;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Maps item names to their canonical form: letters and digits are kept, every other character
 * becomes '_', so "Press Release.html" gives "Press_Release_html".
 */
public class Names {

    /**
     * Each char maps to exactly one char, so the result has the input's length. A null name throws
     * NullPointerException. Each half of a surrogate pair is not a letter, so a supplementary
     * letter becomes "__".
     */
    public static String translate(String name) {
        StringBuffer buffer = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            buffer.append(Character.isLetterOrDigit(c) ? c : '_');
        }
        return buffer.toString();
    }

    /**
     * Results keep the order of names. Every element must be a String, or the cast throws
     * ClassCastException.
     */
    public static List translateAll(List names) {
        List result = new ArrayList(names.size());
        for (Iterator i = names.iterator(); i.hasNext();) {
            result.add(translate((String)i.next()));
        }
        return result;
    }
}
