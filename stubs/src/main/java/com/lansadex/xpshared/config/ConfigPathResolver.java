// Stand-in for the portal's configuration path resolver (outside product, not available). It reads
// $PT_HOME/pthome.xml: <product name="..."><install version="..."><path/><configpath/></install></product>
// under the root element.
package com.lansadex.xpshared.config;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ConfigPathResolver
{
    public static String GetProductPath(String product, String version) throws Exception
    {
        return read(product, version, "path");
    }

    public static String GetProductConfigPath(String product, String version) throws Exception
    {
        return read(product, version, "configpath");
    }

    private static String read(String product, String version, String name) throws Exception
    {
        String home = System.getenv("PT_HOME");
        if (home == null)
            throw new IllegalStateException("PT_HOME is not set");
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(home, "pthome.xml"));
        Node node = (Node)XPathFactory.newInstance().newXPath().evaluate(
            "/*/product[@name='" + product + "']/install[@version='" + version + "']/" + name, document, XPathConstants.NODE);
        if (node == null)
            throw new IllegalStateException("pthome.xml has no " + name + " for " + product + " " + version);
        return node.getTextContent().trim();
    }
}
