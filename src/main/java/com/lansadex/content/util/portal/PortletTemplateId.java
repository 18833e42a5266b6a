/*
 * Identifies a portlet template by reusing PortletId and replacing its class id with the gadget
 * template class, with its own XML root element and UUID lookup. Every constructor first runs a
 * PortletId constructor, which sets the gadget class id, and then overwrites it.
 */
package com.lansadex.content.util.portal;

import com.lansadex.content.data.DataAccess;
import com.lansadex.content.data.error.DataException;

import java.io.Serializable;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;

/**
 * PortalId subclass for PortletTemplate objects.
 *
 */
public
class PortletTemplateId
    extends PortletId
    implements Serializable
{
    static final long serialVersionUID = -5289393902825181074L;

public
PortletTemplateId ()
{
    // The implicit super() has just set the gadget class id, so this overwrite is what makes the
    // object a template id.
    classId = PT_CLASSIDS.PT_GADGETTEMPLATE_ID;
} // PortletTemplateId()

public
PortletTemplateId (int objectId)
{
    super(objectId);
    // Must come after super(objectId); without it the object would carry the plain gadget class
    // id.
    classId = PT_CLASSIDS.PT_GADGETTEMPLATE_ID;
} // PortletTemplateId()

/**
 * This hides PortletId.parsePortletId rather than overriding it, so the class named in the call
 * decides which runs; a non-integer string yields a template id with no object id set here.
 */
public static
PortletId parsePortletId (String portletId)
{
    try { return(new PortletTemplateId(Integer.parseInt(portletId))); } catch (NumberFormatException x) { return(new PortletTemplateId()); }
} // parsePortletId()

public static
PortletTemplateId getPortletTemplateId (String uuid)
    throws DataException
{
    // As in PortletId, only the looked-up object id is kept and the class id comes from this
    // constructor.
    return(new PortletTemplateId(DataAccess.getSite().getPortalToolbox().getPortalId(uuid).objectId));
} // getPortletTemplateId()

/**
 * Converts this object to an XML document.
 */
public
Document exportDocument ()
    throws DataException
{
    Document document = DocumentFactory.getInstance().createDocument();
    document.addElement("portlettemplate")
            .addAttribute("uuid", getUUID());
    return document;
} // exportDocument()

public static
PortalId importDocument (Document document)
    throws DataException
{
    // Reads only the uuid attribute; the root element's name is not checked.
    return(getPortletTemplateId(document.getRootElement()
                                        .attributeValue("uuid")));
} // importDocument()

} // class PortletTemplateId
