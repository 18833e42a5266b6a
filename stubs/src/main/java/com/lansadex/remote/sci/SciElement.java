// Stand-in for the portal's admin editor library (outside product, not available): the base of the
// form elements, each rendering its current values as an XHTML fragment in a document of its own. A
// field posts as XUI_<storage>_<name>.
package com.lansadex.remote.sci;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

abstract class SciElement implements ISciElement
{
    final String name;
    final String label;
    private Document document;

    SciElement(String name, String label)
    {
        this.name = name;
        this.label = label;
    }

    public Node getRootNode()
    {
        Element root = start();
        render(root);
        return root;
    }

    abstract void render(Element root);

    String field(TypeStorage storage)
    {
        return "XUI_" + (storage == null ? "STRING" : storage.name().substring("STORAGE_".length())) + "_" + name;
    }

    Element start()
    {
        document = newDocument();
        Element root = document.createElement("div");
        root.setAttribute("class", getClass().getSimpleName());
        document.appendChild(root);
        return root;
    }

    /** Appends an element with the given attribute names and values. */
    Element append(Element parent, String tag, String... attributes)
    {
        Element element = document.createElement(tag);
        for (int i = 0; i < attributes.length; i += 2)
            element.setAttribute(attributes[i], attributes[i + 1]);
        parent.appendChild(element);
        return element;
    }

    void text(Element parent, String text)
    {
        parent.appendChild(document.createTextNode(text == null ? "" : text));
    }

    void label(Element parent, String field, String text)
    {
        text(append(parent, "label", "for", field), text);
    }

    static String script(String text)
    {
        return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    static Document newDocument()
    {
        try
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        }
        catch (ParserConfigurationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
