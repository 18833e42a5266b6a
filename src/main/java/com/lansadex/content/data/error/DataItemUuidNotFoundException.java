package com.lansadex.content.data.error;

/**
 * Exception subclass for when a UUID cannot be resolved to an item.
 */
public class    DataItemUuidNotFoundException
    extends     DataNotFoundException
{
    /**
     * Constructor.
     *
     * @param   uuid    UUID being resolved.
     */
    public  DataItemUuidNotFoundException   (final String  uuid)
    {
        // The UUID is not a message parameter, so the text cannot show it; read it with getUUID.
        super(null, "DataItemUuidNotFound", null);
        this.uuid = uuid;
    }

    /**
     * Constructor.
     *
     * @param   message Debugging information for the exception.
     * @param   uuid    UUID being resolved.
     */
    public  DataItemUuidNotFoundException   (final String  message,
                                             final String  uuid)
    {
        super(message, "DataItemUuidNotFound", null);
        this.uuid = uuid;
    }

    /**
     * Gets the UUID.
     *
     * @return  UUID.
     */
    public String   getUUID ()
    {
        return uuid;
    }

    protected final String  uuid;
}
