/*
 * Holds a fixed description of a primitive data type: its key, RDBMS type code, unique id,
 * preferred Java class and maximum length, all set once in the constructor and never changed.
 * Identity goes through the Unique.Id, with getId returning its code and equalIds comparing ids,
 * while the UUID accessors always throw UnsupportedOperationException.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.data.PrimaryType;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.error.DataException;

class RdbiPrimaryType implements PrimaryType
{
    private String key;
    private int rdbmsTypeCode;
    private Unique.Id uniqueId;
    private Class preferredClass;
    private int maxLength;

    public RdbiPrimaryType(String key, int rdbmsTypeCode, Unique.Id uniqueId, Class preferredClass, int maxLength) {
        super();
        this.key = key;
        this.rdbmsTypeCode = rdbmsTypeCode;
        this.uniqueId = uniqueId;
        this.preferredClass = preferredClass;
        this.maxLength = maxLength;
    }

    public int getId() throws DataException
    {
        return uniqueId.getIdCode();
    }

    public Unique.Id getUniqueId() throws DataException
    {
        return uniqueId;
    }

    /**
     * Compares the two Unique.Id values with equals, so other must be non-null.
     */
    public boolean equalIds(Unique other) throws DataException
    {       
        return getUniqueId().equals(other.getUniqueId());
    }

    public String getUUID() throws DataException
    {
        throw new UnsupportedOperationException();
    }

    public void setUUID(String uuid) throws DataException {
        throw new UnsupportedOperationException();
    }

    public String getTypeKey() {
        return key;
    }

    public Class getPreferredClass() {
        return preferredClass;
    }

    /**
     * The int field is widened to long on return.
     */
    public long getMaxLength() {
        return maxLength;
    }

    /**
     * Multi-line debug dump that includes Object's toString via super and quotes the key.
     */
    public String toString() {
        return new StringBuffer()
            .append("RdbiPrimaryType {\n")
            .append("super=").append(super.toString()).append("\n")
            .append("key=").append('\"').append(key).append('\"').append("\n")
            .append("rdbmsTypeCode=").append(rdbmsTypeCode).append("\n")
            .append("uniqueId=").append(uniqueId).append("\n")
            .append("preferredClass=").append(preferredClass).append("\n")
            .append("maxLength=").append(maxLength).append("\n")
            .append("}")
            .toString();
    }

    public int getRdbmsTypeCode() {
        return rdbmsTypeCode;
    }

}
