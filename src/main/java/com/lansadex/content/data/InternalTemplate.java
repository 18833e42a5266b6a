/*
 * Extends Template with raw template bytes and an integer tag for the kind of data they hold; the
 * int constants are the tag values, with -1 meaning unknown.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

/**
 * This interface contains methods to set and get template data.
 */
public interface InternalTemplate
extends Template {

    int DATATYPE_UNKNOWN = -1;
    int DATATYPE_HABLADOR = 1;
    int DATATYPE_VIGNETTE = 2;

    void setTemplateData(byte[] data)
    throws DataException;

    byte[] getTemplateData()
    throws DataException;

    void setTemplateDataType(int dataType)
    throws DataException;

    int getTemplateDataType()
    throws DataException;
}
