// Stand-in for the portal remote API's portlet alignment (outside product, not available).
package com.lansadex.remote.prc;

public enum Alignment
{
    Header, Narrow, None
}
