// Part of the stand-in for the portal's DHTML controls (outside product, not available): a control
// drawn on its own in the page. toHTML() gives its markup in a div named after its container, and a
// script that runs its after-draw actions; toXML() gives the same markup and script as the XML
// update that ptuiGet (defined by the script) puts in place of the container's content.
package com.lansadex.jscontrols;

import com.lansadex.jscontrols.action.JSAction;
import com.lansadex.jscontrols.util.Markup;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public abstract class JSStandaloneComponent extends JSBaseComponent
{
    /**
     * The request header the portal names its image server in; without it, the default the portlet
     * request stand-in gives it, else the web application's root. Relative URIs are taken from that root.
     */
    public static final String IMAGE_SERVER_HEADER = "X-Portal-Image-Server-URI";
    private static final String PORTLET_DEFAULTS = "/com/lansadex/remote/portlet/portlet.properties";

    private static final String UPDATE_SCRIPT =
        "if(!window.ptuiGet)window.ptuiGet=function(u){var r=new XMLHttpRequest();r.open('GET',u);"
        + "r.onload=function(){var x=r.responseXML&&r.responseXML.documentElement;if(!x)return;"
        + "var c=document.getElementById(x.getAttribute('container'));"
        + "if(c)c.innerHTML=x.getElementsByTagName('html')[0].textContent;"
        + "var s=x.getElementsByTagName('script')[0].textContent;if(s)(new Function(s))();};r.send();};\n";

    protected URL imageServerURL;
    protected URL imageServerConnectionURL;
    protected UIMode uiMode = UIMode.FULL;
    protected Properties customStrings = new Properties();
    protected JSAction afterDrawAction;
    protected String containerStyle;

    public void initFromPortletRequest(HttpServletRequest request)
    {
        setLocale(request.getLocale());
        String uri = request.getHeader(IMAGE_SERVER_HEADER);
        try
        {
            if (uri == null)
            {
                Properties defaults = new Properties();
                try (InputStream in = JSStandaloneComponent.class.getResourceAsStream(PORTLET_DEFAULTS))
                {
                    if (in != null)
                        defaults.load(in);
                }
                uri = defaults.getProperty("imageServerURI", "").trim();
            }
            URL root = new URL(new URL(request.getRequestURL().toString()), request.getContextPath() + "/");
            imageServerURL = new URL(root, uri.trim());
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("bad image server URL " + uri, e);
        }
    }

    public void setImageServerConnectionURL(URL url)
    {
        imageServerConnectionURL = url;
    }

    public void setImageServerURL(URL url)
    {
        imageServerURL = url;
    }

    public URL getImageServerURL()
    {
        return imageServerURL;
    }

    public UIMode getUIMode()
    {
        return uiMode;
    }

    public void setUIMode(UIMode uiMode)
    {
        this.uiMode = uiMode;
    }

    public void setCustomStrings(Properties customStrings)
    {
        this.customStrings = customStrings;
    }

    public void setAfterDrawAction(JSAction afterDrawAction)
    {
        this.afterDrawAction = afterDrawAction;
    }

    public String toHTML()
    {
        StringBuilder out = new StringBuilder(1024);
        out.append("<div");
        Markup.attr(out, "id", rootId());
        Markup.attr(out, "style", containerStyle);
        out.append('>');
        appendInner(out);
        out.append("</div>\n<script>\n").append(UPDATE_SCRIPT);
        appendScript(out);
        return out.append("</script>\n").toString();
    }

    public String toXML()
    {
        StringBuilder inner = new StringBuilder(1024);
        appendInner(inner);
        StringBuilder script = new StringBuilder();
        appendScript(script);
        StringBuilder out = new StringBuilder("<control");
        Markup.attr(out, "objName", objName);
        Markup.attr(out, "container", rootId());
        out.append("><html>").append(Markup.html(inner.toString())).append("</html><script>");
        return out.append(Markup.html(script.toString())).append("</script></control>").toString();
    }

    /** Appends the control's own markup. */
    protected abstract void appendInner(StringBuilder out);

    /** Appends the statements run once the control is drawn. */
    protected void appendScript(StringBuilder out)
    {
        if (afterDrawAction != null)
            out.append(afterDrawAction.toScript(tokens())).append(";\n");
    }

    /** The tokens every action of the control is filled with. */
    protected Map<String, String> tokens()
    {
        return objName == null ? Collections.<String, String>emptyMap() : Collections.singletonMap("TLM.objName", objName);
    }

    protected String rootId()
    {
        return container != null ? container : objName;
    }

    /** The id of the control's own element inside its container div, when it differs from the div's. */
    protected String innerId()
    {
        return objName != null && !objName.equals(rootId()) ? objName : null;
    }

    protected String customString(String key, String fallback)
    {
        return customStrings.getProperty(key, fallback);
    }
}
