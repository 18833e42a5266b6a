// Stand-in for the portal remote API's document properties, by property id (outside product, not available).
package com.lansadex.remote.prc;

public interface IDocumentProperties
{
    String getStringValue(int propertyId);

    void setStringValue(int propertyId, String value);
}
