// Stand-in for the portal remote API's object classes (outside product, not available).
package com.lansadex.remote.prc;

public enum ObjectClass
{
    DocumentFolder, PortletTemplate
}
