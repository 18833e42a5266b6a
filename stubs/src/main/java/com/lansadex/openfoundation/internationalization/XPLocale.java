// Stand-in for the platform helpers' locale (outside product, not available): wraps a Locale.
package com.lansadex.openfoundation.internationalization;

import java.util.Locale;

public class XPLocale
{
    private final Locale locale;

    public XPLocale(Locale locale)
    {
        this.locale = locale != null ? locale : Locale.getDefault();
    }

    public Locale getLocale()
    {
        return locale;
    }
}
