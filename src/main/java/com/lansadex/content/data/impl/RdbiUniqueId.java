/*
 * A permanent identifier wrapping a non-negative int. Its string form is a fixed prefix followed
 * by the decimal number, for example 42 becomes "DA_42", and fromString turns that back into id
 * 42. Equality and hashing depend only on the number.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.data.Unique;

/** A permanent, unique identifier for an {@link com.lansadex.content.data.impl content record}.
 *
 * @see Unique
 */
class RdbiUniqueId implements Unique.Id
{

    public RdbiUniqueId(int id)
    {
        if (id < 0)
        {
            throw new IllegalArgumentException("RdbiUniqueId: idCode was "+id+", must not be negative");
        }
        idCode = id;
    }

    static RdbiUniqueId fromString(String s)
    {
        int id;
        try
        {
            if (!s.startsWith(PREFIX))
            {
                throw  new IllegalArgumentException();
            }
            // NumberFormatException is a subclass of IllegalArgumentException, so non-numeric text
            // after the prefix is caught below. It is then rethrown with the offending string in
            // the message.
            id = Integer.parseInt(s.substring(PREFIX.length()));
            // A string like "DA_-5" parses but is rejected here, which keeps the constructor's
            // non-negative rule.
            if (id < 0)
            {
                throw  new IllegalArgumentException();
            }
        } catch (IllegalArgumentException x)
        {
            throw new IllegalArgumentException("RdbiUniqueId.fromString(): " +
                    "invalid string to convert to Unique.Id: " + '"' + s + '"');
        }
        return new RdbiUniqueId(id);
    }

    public String uniqueString()
    {
        return PREFIX + idCode;
    }

    public String getPrefix()
    {
        return PREFIX;
    }

    public int getIdCode()
    {
        return idCode;
    }

    public boolean equals(Object that)
    {
        boolean result = false;
        if (that instanceof RdbiUniqueId)
        {
            RdbiUniqueId id = (RdbiUniqueId)that;
            if (this.idCode == id.idCode)
            {
                result = true;
            }
        }
        return result;
    }

    public int hashCode()
    {
        return idCode;
    }

    public String toString()
    {
        // This is not the form fromString accepts; uniqueString gives that.
        return super.toString() + ":" + idCode;
    }
    
    private final int idCode;
    private static final String PREFIX = "DA_";
}
