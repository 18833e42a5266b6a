// Stand-in for the portal remote API's searchable fields (outside product, not available).
package com.lansadex.remote.prc.search;

public enum PortalField
{
    OBJECT_ID
}
