// Stand-in for the portal's script registry (outside product, not available). The script components
// sit on the image server under jscomponents/<name>/: a jscomponent.xml there names the current
// version, <jscomponent version="3">, and lists the files of each version folder <version>/:
// <js src="PTUtil.js"/>, <css src="PTUtil.css"/>; "{language}" in a name stands for the page's
// language. The registry reads jscomponent.xml from the alternate URL when one is given (the server's
// own way to the image server), else from the image server URL; the includes always point at the
// image server URL.
package com.lansadex.xpshared.jsutil;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JSRegistry
{
    private static final long RETRY_MILLIS = 60000;
    private static final Map<String, Config> configs = new ConcurrentHashMap<String, Config>();
    private static final Map<String, Long> failures = new ConcurrentHashMap<String, Long>();

    private final String imageServerUrl;
    private final String connectionUrl;

    private JSRegistry(String imageServerUrl, String connectionUrl)
    {
        this.imageServerUrl = folder(imageServerUrl);
        this.connectionUrl = folder(connectionUrl);
    }

    public static JSRegistry GetRegistry(String imageServerUrl)
    {
        return new JSRegistry(imageServerUrl, imageServerUrl);
    }

    public static JSRegistry GetRegistry(String imageServerUrl, String alternateUrl)
    {
        return new JSRegistry(imageServerUrl, alternateUrl != null ? alternateUrl : imageServerUrl);
    }

    /** The component at its current version (-1 when its jscomponent.xml cannot be read). */
    public JSComponent GetJSComponent(String name)
    {
        Config config = config(name);
        return GetJSComponent(name, config == null ? -1 : config.version);
    }

    public JSComponent GetJSComponent(String name, int version)
    {
        Config config = config(name);
        String url = imageServerUrl + "jscomponents/" + name + "/";
        return config == null ? new JSComponent(url, new ArrayList<String[]>(), -1) : new JSComponent(url, config.files, version);
    }

    private Config config(String name)
    {
        String url = connectionUrl + "jscomponents/" + name + "/jscomponent.xml";
        Config config = configs.get(url);
        Long failed = failures.get(url);
        if (config != null || failed != null && System.currentTimeMillis() - failed < RETRY_MILLIS)
            return config;
        try
        {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            Element root;
            try (InputStream in = connection.getInputStream())
            {
                root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            }
            List<String[]> files = new ArrayList<String[]>();
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
                Node child = children.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE)
                    files.add(new String[] {child.getNodeName(), ((Element) child).getAttribute("src")});
            }
            config = new Config(Integer.parseInt(root.getAttribute("version")), files);
            configs.put(url, config);
            return config;
        }
        catch (Exception e)
        {
            failures.put(url, System.currentTimeMillis());
            return null;
        }
    }

    private static String folder(String url)
    {
        return url.endsWith("/") ? url : url + "/";
    }

    private record Config(int version, List<String[]> files)
    {
    }
}
