/*
 * Portlet config edits that also carry package settings; clone delegates to the superclass copy
 * and casts.
 */
package com.lansadex.content.app;

public class PackageConfigEdits extends PortletConfigEdits implements Cloneable
{
        public Object clone()
        {
            PackageConfigEdits newObj = (PackageConfigEdits) super.clone();
            return newObj;
        }    

        public PackageSettings packageSettings = null;
}
