/*
 * JDOM element that always uses the hpss namespace. addAttributeValue appends a child of the same
 * kind, holds the given value in its "value" attribute, and returns that child.
 */
package com.lansadex.content.interchange.impl.exports.element;

import org.jdom.Element;
import org.jdom.Namespace;

public class ServerXmlElement extends Element {
    public ServerXmlElement(String name) {
        super(name, namespace);
    }
    public Element addAttributeValue(String name, String val) {
        Element ae = new ServerXmlElement(name);
        ae.setAttribute("value", val);
        addContent(ae);
        return ae;
    }
    protected static final Namespace namespace = Namespace.getNamespace("hpss", "http://www.hablador.com/hps/hpss");
}
