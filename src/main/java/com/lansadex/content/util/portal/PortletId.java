/*
 * Identifies a portlet as a portal object whose class id is fixed to the gadget class, and
 * converts it to and from an XML document holding only its UUID. Export relies on the parent's
 * getUUID, while import goes through the site's portal toolbox, so it needs data access.
 */
package com.lansadex.content.util.portal;

import com.lansadex.content.data.DataAccess;
import com.lansadex.content.data.error.DataException;

import java.io.Serializable;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;

/**
 * PortalId subclass for Portlet objects.
 *
 */
public
class PortletId
    extends PortalId
    implements Serializable
{
    static final long serialVersionUID = 6921930070920142639L;

public
PortletId ()
{
    classId = PT_CLASSIDS.PT_GADGET_ID;
} // PortletId()

public
PortletId (int objectId)
{
    super(PT_CLASSIDS.PT_GADGET_ID, objectId);
} // PortletId()

public static
PortletId parsePortletId (String portletId)
{
    // Any string that is not an integer, null included, falls back to the no-argument form, which
    // sets the gadget class id but no object id here.
    try { return(new PortletId(Integer.parseInt(portletId))); } catch (NumberFormatException x) { return(new PortletId()); }
} // parsePortletId()

public static
PortletId getPortletId (String uuid)
    throws DataException
{
    // Only the object id of the looked-up PortalId is kept; the class id is forced to the gadget
    // one.
    return(new PortletId(DataAccess.getSite().getPortalToolbox().getPortalId(uuid).objectId));
} // getPortletId()

/**
 * Converts this object to an XML document.
 */
public
Document exportDocument ()
    throws DataException
{
    Document document = DocumentFactory.getInstance().createDocument();
    document.addElement("portlet")
            .addAttribute("uuid", getUUID());
    return document;
} // exportDocument()

public static
PortalId importDocument (Document document)
    throws DataException
{
    // The root element's name is not checked, only its uuid attribute is read.
    return(getPortletId(document.getRootElement()
                                .attributeValue("uuid")));
} // importDocument()

} // class PortletId
