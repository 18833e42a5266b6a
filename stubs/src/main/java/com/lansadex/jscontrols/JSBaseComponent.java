// Part of the stand-in for the portal's DHTML controls (outside product, not available): the names,
// locale and script version every control carries.
package com.lansadex.jscontrols;

import java.util.Locale;

public abstract class JSBaseComponent
{
    protected String objName;
    protected String container;
    protected Locale locale = Locale.getDefault();
    protected int version = 1;

    public void setObjName(String objName)
    {
        this.objName = objName;
    }

    public void setContainer(String container)
    {
        this.container = container;
    }

    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }

    public void setVersion(int version)
    {
        this.version = version;
    }
}
