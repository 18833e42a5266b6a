// Stand-in for the document repository's configuration reader (outside product, not available):
// the XML document at a file path or URL, read by slash-separated element paths from its root.
package com.lansadex.dr.util.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XConfig
{
    private final Element root;

    public XConfig(String source) throws IOException
    {
        File file = new File(source);
        try (InputStream input = file.isFile() ? file.toURI().toURL().openStream() : new URL(source).openStream()) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getDocumentElement();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot read " + source + ": " + e.getMessage(), e);
        }
    }

    /**
     * Returns the trimmed text of the element at the path below the root, such as
     * "application/name", or null when there is none.
     */
    public String getString(String path)
    {
        Element element = root;
        for (String name : path.split("/")) {
            Element child = null;
            for (Node node = element.getFirstChild(); node != null && child == null; node = node.getNextSibling()) {
                if (node instanceof Element && node.getNodeName().equals(name)) {
                    child = (Element)node;
                }
            }
            if (child == null) {
                return null;
            }
            element = child;
        }
        return element.getTextContent().trim();
    }
}
