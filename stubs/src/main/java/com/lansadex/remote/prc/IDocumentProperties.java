// Stand-in for the portal remote API's document properties (outside product, not available), by
// property id.
package com.lansadex.remote.prc;

public interface IDocumentProperties
{
    String getStringValue(int propertyId);

    void setStringValue(int propertyId, String value);
}
