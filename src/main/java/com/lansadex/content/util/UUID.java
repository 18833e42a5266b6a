package com.lansadex.content.util;

/**
 * Unique ids in the form "66D70BA3-E7A1-11D2-8080-006097F265FE": 32 upper-case hex digits in
 * groups of 8, 4, 4, 4 and 12. The portal writes the same ids inside braces.
 */
public class UUID {

    public static String generate() {
        // Java writes the hex digits in lower case; upper-casing gives the form isValid accepts.
        return java.util.UUID.randomUUID().toString().toUpperCase();
    }

    /**
     * Checks the plain form; braces and lower case are accepted only through normalize.
     */
    public static boolean isValid(String uuid) {
        // Exact groups and length; braces, spaces or lower case fail.
        return uuid != null && uuid.matches("[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}");
    }

    /**
     * Trims, drops the portal's braces and upper-cases; null stays null.
     */
    public static String normalize(String uuid) {
        if (uuid == null) {
            return null;
        }
        uuid = uuid.trim();
        // Braces are dropped only as a pair; one alone stays and fails isValid. Example: " {ab-cd}
        // " gives "AB-CD".
        if (uuid.length() > 1 && uuid.startsWith("{") && uuid.endsWith("}")) {
            uuid = uuid.substring(1, uuid.length() - 1);
        }
        // Not validated; callers check the result with isValid.
        return uuid.toUpperCase();
    }
}
