// Stand-in for the portal's admin editor library (outside product, not available): an admin page's
// markup, a <page> element holding the markup of its elements in the order they were added.
package com.lansadex.remote.sci;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SciPage
{
    private final List<ISciElement> elements = new ArrayList<>();

    public void add(ISciElement element)
    {
        elements.add(element);
    }

    public String toString()
    {
        Document page = SciElement.newDocument();
        Element root = page.createElement("page");
        page.appendChild(root);
        for (ISciElement element : elements)
            root.appendChild(page.importNode(element.getRootNode(), true));
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter markup = new StringWriter();
            transformer.transform(new DOMSource(page), new StreamResult(markup));
            return markup.toString();
        }
        catch (TransformerException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
