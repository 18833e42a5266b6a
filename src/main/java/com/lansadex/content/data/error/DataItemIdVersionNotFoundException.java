package com.lansadex.content.data.error;

import com.lansadex.content.data.Version;
import com.lansadex.content.data.impl.RdbiVersionNumber;

/**
 * Item ID/Version not found.
 */
public class    DataItemIdVersionNotFoundException
    extends     DataItemIdNotFoundException
{
    /**
     * Constructor.
     *
     * @param   id          Item's ID not found.
     * @param   version     Version number of item not found.
     */
    public  DataItemIdVersionNotFoundException  (final int      id,
                                                 final int      version)
    {
        // The parameters will be the ID and then the version, both as decimal text.
        this(id, version, "DataItemIdVersionNotFound");
    }

    /**
     * Constructor.
     *
     * @param   id          Item's ID not found.
     * @param   version     Version index/number of item not found.
     * @param   reason      Reason for this not found exception.
     */
    protected   DataItemIdVersionNotFoundException  (final int              id,
                                                     final int         version,
                                                     final String       reason)
    {
        // The version is given as the second parameter after the ID, so resource text for subclass
        // tags must expect both.
        super(id, reason, new String[]{Integer.toString(id), Integer.toString(version)});
        this.version = version;
    }

    /**
     * Gets the item's version number.
     *
     * @return  Item's version number.
     */
    public Version.Number   getVersionNumber    ()
    {
        // A new version-number object is built from the stored int on every call.
        return new RdbiVersionNumber(version);
    }

    protected final int version;
}
