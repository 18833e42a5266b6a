package com.lansadex.content.rdbms.dao.property;

/**
 * Whether a property may change its type. A changed property gets a new DAO and its items lose
 * their values of the old type.
 */
public final class DAOPropertyConvertability {

    /** The new type can hold every value of the old one. */
    public static final int LOSSLESS = 0;

    /** Some values of the old type have no form in the new one. */
    public static final int LOSSY = 1;

    /** The change is not allowed. */
    public static final int NOT_ALLOWED = 2;

    /**
     * Scalar types (short and long text, integer, date, boolean, double) convert among themselves,
     * and file and image into each other; the structured types (item reference, collection,
     * enumeration) do not change type.
     */
    public static int getConversionCapability(int newType, int oldType) {
        // Same type, even a structured one, is always lossless.
        if (newType == oldType) {
            return LOSSLESS;
        }
        // Example: integer (2) to short text (0) is lossless; short text to integer (0 to 2) or
        // long text to short text is lossy.
        if (isScalar(newType) && isScalar(oldType)) {
            // Every scalar has a text form; long text holds all short text.
            return newType == 1 || (newType == 0 && oldType != 1) ? LOSSLESS : LOSSY;
        }
        // File (5) takes an image (4) without loss; file to image is lossy.
        if ((newType == 4 || newType == 5) && (oldType == 4 || oldType == 5)) {
            return newType == 5 ? LOSSLESS : LOSSY;
        }
        return NOT_ALLOWED;
    }

    private static boolean isScalar(int type) {
        // Codes 0 to 3, 9 and 10: the two texts, integer, date, boolean and double.
        return type <= 3 || type == 9 || type == 10;
    }

    private DAOPropertyConvertability() {
    }
}
