// Stand-in for the portal remote API's filter operators (outside product, not available).
package com.lansadex.remote.prc;

public enum Operator
{
    Equals
}
