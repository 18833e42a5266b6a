// Stand-in for a script component of the portal's script registry (outside product, not available):
// its folder on the image server and the include tags of its files (see JSRegistry).
package com.lansadex.xpshared.jsutil;

import com.lansadex.openfoundation.internationalization.XPLocale;

import java.util.List;

public class JSComponent
{
    private final String componentUrl;
    private final List<String[]> files;
    private final int version;

    JSComponent(String componentUrl, List<String[]> files, int version)
    {
        this.componentUrl = componentUrl;
        this.files = files;
        this.version = version;
    }

    /** The include tags for the page head: kind "js" gives the scripts, "css" the stylesheets, "all" both. */
    public String GenIncludes(String kind, XPLocale locale)
    {
        StringBuilder out = new StringBuilder();
        for (String[] file : files)
        {
            if (!kind.equals("all") && !kind.equals(file[0]))
                continue;
            String src = GetBaseURL() + file[1].replace("{language}", locale.getLocale().getLanguage());
            src = src.replace("&", "&amp;").replace("\"", "&quot;");
            if (file[0].equals("js"))
                out.append("<script type=\"text/javascript\" src=\"").append(src).append("\"></script>\n");
            else if (file[0].equals("css"))
                out.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append(src).append("\">\n");
        }
        return out.toString();
    }

    /** The folder of the component's version, ending with "/"; the component's own folder when it is absent. */
    public String GetBaseURL()
    {
        return version == -1 ? componentUrl : componentUrl + version + "/";
    }

    /** The version in use, -1 when the component is absent. */
    public int GetVersion()
    {
        return version;
    }
}
