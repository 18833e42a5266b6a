package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.util.portal.PortletId;

import java.io.Serializable;
import java.util.Locale;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * <p>
 * PortletSettings, or simply, settings, work as a container to hold PortletConfig-related data:
 * <ul>
 * <li> Portlet type
 * <li> Object ID
 * <li> Item UUID - refers to the content item used as the template
 * <li> Locale
 * </ul>
 *
 * @see org.dom4j.Document
 * @see java.io.Serializable
 *
 */
public class PortletSettings
implements Serializable {

    /*
     * Data members
     */
    private int id;
    private String type;
    private Locale locale;
    private String itemUUID; //the content item to be used as the portlet template

    /**
     * The fixed serialVersionUID keeps serialized forms compatible while the fields change; alter
     * it only when old serialized data must be rejected.
     */
    static final long serialVersionUID = -3113791455586502386L;
    
    /**
     * Constructor
     *
     * @param id object ID
     * @param type portlet type string of the portlet this settings belong to
     * @param itemUUID uuid of the content item that will be used as the portlet template
     * @param locale locale of the title displayed in portal
     */
    public PortletSettings(int id, String type, String itemUUID, Locale locale) {
        // The id is a primitive, so only the three reference fields can be null and are checked.
        if (type == null || itemUUID == null || locale == null) throw new NullPointerException();

        this.id = id;
        this.type = type;
        this.locale = locale;
        this.itemUUID = itemUUID;
    }

    /**
     * This method obtains the object ID of this instance
     *
     * @return the object ID
     */
    public int getId() {
        return id;
    }

    /**
     * This method obtains the portlet type string that identifies the type of portlet this settings belongs to
     *
     * @return the portlet type string
     */
    public String getType() {
        return type;
    }

    /**
     * This method obtains the locale of the settings
     *
     * @return locale
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * This method obtains the uuid of the content item
     *
     * @return uuid of the underlying content item of this portlet
     */
    public String getItemUUID() {
        return itemUUID;
    }
    
    /**
     * This method decomposes the object into a DOM4J document.
     *
     * @return Document, the DOM4J document generated
     * @throws DataException
     */
    public Document exportDocument()
    throws DataException {

        // The UUID is derived from the numeric id, which can throw DataException before any
        // document is built.
        String uuid = getUUID();

        Document document = DocumentFactory.getInstance().createDocument();

        Element eRoot = document.addElement("portletSettings");

        Element ePortlet = eRoot.addElement("portlet");
        ePortlet.addAttribute("type", type);
        ePortlet.addAttribute("uuid", uuid);

        Element eLocale = ePortlet.addElement("locale");
        // Only language and country are written, so a locale variant is lost on export and import.
        eLocale.addAttribute("language", locale.getLanguage());
        eLocale.addAttribute("country", locale.getCountry());
        
        Element eItem = eRoot.addElement("contentItem");
        eItem.addAttribute("uuid", itemUUID);

        return document;
    }

    /**
     * Import structure of a DOM4J document.
     *
     * @param document Document
     * @return PortletSettings object created from the input document
     * @throws DataException
     */
    public static PortletSettings importDocument(Document document)
    throws DataException {

        Element eRoot = document.getRootElement();

        // valueOf returns an empty string for a missing attribute, so absent type or item values
        // pass the constructor's null check as empty strings.
        String uuid = eRoot.valueOf("portlet/@uuid");

        // The id is resolved through the current site's portal toolbox, so importing needs
        // DataAccess to have a site available.
        int id = DataAccess.getSite().getPortalToolbox().getPortalId(uuid).objectId;

        String type = eRoot.valueOf("portlet/@type");

        String language = eRoot.valueOf("portlet/locale/@language");

        String country = eRoot.valueOf("portlet/locale/@country");

        String item = eRoot.valueOf("contentItem/@uuid");

        return new PortletSettings(id, type, item, new Locale(language, country));
    }

    public String getUUID()
    throws DataException {
        return new PortletId(id).getUUID();
    }

    public String getName(Site site) {
        String gadgetName = "";
        PortalToolbox portalToolBox = site.getPortalToolbox();
        try {
            gadgetName = portalToolBox.getGadgetNameByGadgetId(id);
        } catch (DataException e) { }
        return gadgetName;
    }

    public ContentItem getContentItem(Site site)
    throws DataException {
        // The cast throws ClassCastException if the UUID names a unique object that is not a
        // ContentItem.
        return (ContentItem)site.getUniqueObject(itemUUID);
    }

}
