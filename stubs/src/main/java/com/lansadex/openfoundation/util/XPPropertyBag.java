// Stand-in for the platform helpers' property bag (outside product, not available). It reads a plain
// XML form: a root element holding named properties, each an element whose tag gives its kind:
//   <propertybag>
//     <bag name="DOCTYPEMAPSUBBAG_0">
//       <int name="SECITONID">1005</int>
//       <array2d name="MAPPINGS"><row><item>id1</item><item>id2</item></row></array2d>
//     </bag>
//   </propertybag>
package com.lansadex.openfoundation.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XPPropertyBag implements IXPPropertyBag
{
    private Element root;

    public XPPropertyBag()
    {
    }

    private XPPropertyBag(Element root)
    {
        this.root = root;
    }

    public void LoadFromXML(String xml)
    {
        try
        {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("not a property bag: " + e.getMessage(), e);
        }
    }

    public IXPPropertyBag ReadAsIXPPropertyBag(String name)
    {
        Element bag = property("bag", name);
        return bag == null ? null : new XPPropertyBag(bag);
    }

    public int ReadAsInt(String name)
    {
        Element value = property("int", name);
        if (value == null)
            throw new IllegalArgumentException("no int property " + name);
        return Integer.parseInt(value.getTextContent().trim());
    }

    public Object ReadAsObject2DArray(String name)
    {
        Element array = property("array2d", name);
        if (array == null)
            return null;
        List<Element> rows = children(array, "row");
        Object[][] values = new Object[rows.size()][];
        for (int r = 0; r < values.length; r++)
        {
            List<Element> items = children(rows.get(r), "item");
            values[r] = new Object[items.size()];
            for (int i = 0; i < items.size(); i++)
                values[r][i] = items.get(i).getTextContent();
        }
        return values;
    }

    private Element property(String kind, String name)
    {
        if (root == null)
            throw new IllegalStateException("no property bag loaded");
        for (Element child : children(root, kind))
        {
            if (name.equals(child.getAttribute("name")))
                return child;
        }
        return null;
    }

    private static List<Element> children(Element parent, String tag)
    {
        List<Element> found = new ArrayList<Element>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(tag))
                found.add((Element) child);
        }
        return found;
    }
}
