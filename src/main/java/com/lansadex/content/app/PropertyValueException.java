package com.lansadex.content.app;

/**
 * A value that does not fit its property: it cannot be parsed, or it is longer than the property
 * allows.
 */
public class PropertyValueException extends ValueException
{
    private final String propertyName;

    public PropertyValueException(String debugMessage, Object value, String propertyName)
    {
        this(debugMessage, value, propertyName, null);
    }

    /**
     * The maximum length, when given, is the second message parameter.
     */
    public PropertyValueException(String debugMessage, Object value, String propertyName, Integer maxLength)
    {
        // The value is appended only to the debug message. The message parameters are the property
        // name and, when given, the maximum length, e.g. {"Title", "80"}.
        super(debugMessage + ": " + value, "ContentTypePropertyValueError",
            (maxLength == null) ? new String[] { propertyName } : new String[] { propertyName, maxLength.toString() });
        this.propertyName = propertyName;
    }

    public String getPropertyName()
    {
        return propertyName;
    }
}
