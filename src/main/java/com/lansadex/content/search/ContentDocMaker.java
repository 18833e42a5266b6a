package com.lansadex.content.search;

import com.bea.alui.search.api.Doc;
import com.bea.alui.search.api.ExternalField;
import com.bea.alui.search.api.FileHandle;
import com.bea.alui.search.api.FloatIndexField;
import com.bea.alui.search.api.IntIndexField;
import com.bea.alui.search.api.ObjectFactory;
import com.bea.alui.search.api.TextField;
import com.bea.alui.search.exceptions.SearchIOException;
import com.bea.alui.search.indexmanager.IDocMaker;
import com.bea.alui.search.indexmanager.IndexManagerAction;
import com.bea.alui.search.indexmanager.IndexManagerFactory;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.UserContext;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.DataAccess;
import com.lansadex.content.data.FilePropertyValue;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.PortalToolbox;
import com.lansadex.content.data.PortletConfig;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.publish.Publisher;
import com.lansadex.content.publish.base.PropertyReference;
import com.lansadex.util.date.DateUtilities;
import com.lansadex.util.string.StringUtilities;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class constructs the search doc which will be indexed.  Essentially, this
 * is the "row" of data which will appear in the index per record.
 *
 * A set of constants has been defined for each of the fields which will appear in
 * the index.
 */
public class ContentDocMaker implements IDocMaker
{
    private static final Log LOG = LogFactory.getLog(com.lansadex.content.search.ContentDocMaker.class);

    /**
     * Default abstract type stored for every indexed document.
     */
    public static final String DEFAULT_ABSTRACT_TYPE = "DOCUMENT";
    
    /**
     * The default icon image for indexed content items.
     */
    public static final String DEFAULT_IMAGE = ContentSystem.getProperty("com.lansadex.content.imageserverfolder") + "/img/icon_content_item.gif";
    
    /**
     * Document type for standard Content documents (contains gadget and ACL info)
     */
    public static final String DOCTYPE_CONTENT_GADGETS = "PTCONTENT";

    /**
     * Document type for community templating documents
     */
    public static final String DOCTYPE_TEMPLATING = "PTCONTENTTEMPLATE";
    
    /**
     * A field which stores the id of the associated 'parent' object. For a document built from a
     * property of a content item, this is the ID of the content item.
     * This should be defined as a FieldExternalKey.
     */
    public static final String FIELD_NAME_PARENT = "parent";

    /**
     * A field which stores the ID of the associated section folder for the object.
     * This should be defined as a FieldGroup.
     */
    public static final String FIELD_NAME_SECTION = "section";
    
    /**
     * A field which stores the sub type of the object.
     * This should be defined as a FieldGroup.
     */
    public static final String FIELD_NAME_SUBTYPE = "subtype";
    
    /**
     * A field which stores the abstract type of an object.
     * This has a field type of FieldText.
     */
    public static final String FIELD_NAME_ABSTRACT_TYPE = "abstracttype";
    
    /**
     * A field which stores the ACL information for the object.
     * This should be defined as a FieldGroup.
     */
    public static final String FIELD_NAME_ACL = "ptacl";
    
    /**
     * A field which stores the folder ACL information for the object.
     * This should be defined as a FieldGroup.
     */
    public static final String FIELD_NAME_FOLDER_ACL = "ptfacl";

    /**
     * A field which stores the user who published the object.  This should be defined as a FieldText.
     */
    public static final String FIELD_NAME_PUBLISHED_USER = "publisheduser";
    
    /**
     * Field for storing one or more community IDs that a gadget that this index entry is
     * visible in. Note that the separator is a space character.
     * The field should be defined as a FieldGroup in the SES index definition.
     */
    public static final String FIELD_NAME_COMMUNITYIDS = "community";
    
    /**
     * A field which stores the gadget associated with an object.
     * This has a field type of FieldText.
     */
    public static final String FIELD_NAME_GADGETID = "portletid";

    /**
     * Portal property corresponding to the object name.
     */
    public static final String FIELD_NAME_OBJECT_NAME = "PT1";

    /**
     * Portal property corresponding to the object description.
     */
    public static final String FIELD_NAME_OBJECT_DESCRIPTION = "PT2";

    /**
     * Portal property corresponding to the modified date.
     */
    public static final String FIELD_NAME_MODIFIED = "PT4";

    /**
     * Portal property corresponding to the created date.
     */
    public static final String FIELD_NAME_CREATED = "PT3";

    /**
     * Portal property corresponding to the language of the object.
     */
    public static final String FIELD_NAME_LANGUAGE = "PT8";
    
    /**
     * Portal property corresponding to the image URL.
     */
    public static final String FIELD_NAME_IMAGE_URL = "PT53";
    
    /**
     * Portal property corresponding to the author of the object.
     */
    public static final String FIELD_NAME_AUTHOR = "PT103";

    /**
     * Portal property corresponding to the click-through URL.
     */
    public static final String FIELD_NAME_CLICK_THROUGH_URL = "PT5";

    
    /**
     * Content property sub type for a standard Content document (interactive or otherwise)
     */
    public static final String SUBTYPE_CONTENT_GADGETS = "PTCONTENT";

    /**
     * Content property sub type for a community templating document.
     */
    public static final String SUBTYPE_TEMPLATING = "PTCOMMUNITY";
    
    /**
     * Available portal properties which we will map
     * to our portal properties
     */
    public static final int[] USED_PROPERTIES = {53, 8, 4, 2, 1, 103, 5, 3};
    
    /**
     * One factory per instance; every field added to a doc is created through it.
     */
    ObjectFactory factory;

    public ContentDocMaker()
    {
        super();
        factory = new ObjectFactory();
    }

    /**
     * Creates the doc. Fields are only added for an ADD operation.
     * If the doc type is DOCTYPE_CONTENT_GADGETS the associated gadgets, ACL and community information for the content item are added.
     * If the doc type is DOCTYPE_TEMPLATING the gadget, ACL and community information of the community templating gadget are added.
     * For the other properties, see the implementation for details.
     */
    public void populateDoc(Doc doc, IndexManagerAction action, String data)
                throws DataException, MalformedURLException
    {
        ContentItem ci;
        //
        //this seems unwieldy to do in every getdoc but it's the nature of remote
        //index
        UserContext contentContext = new UserContext();
        // The content system reads the locale from the thread's context, so it is set before any
        // site or item lookup below.
        contentContext.put("Locale", Locale.getDefault());
        ContentSystem.setInstance(contentContext);

        // Decides which gadget, ACL and community block runs; any type other than the two known
        // ones leaves those three strings empty.
        String docType = doc.getType();

        // Start empty so that for an unknown doc type, or for a non-ADD action, the gadget, ACL
        // and community fields are empty strings rather than null.
        String gIdStr= "";
        String gACLStr = "";
        String cIdStr = "";
        // Only ADD fills in fields; UPDATE, DELETE and any other action return with the doc
        // unchanged.
        if(action == IndexManagerAction.ADD){
            String id = doc.getId();
            Site site;
            //
            //this seems unwieldy to do in every getdoc but it's the nature of remote
            //index
            site = DataAccess.getApi(new Object()).getSite(ContentDocMaker.class.getName());
            PortalToolbox portal = site.getPortalToolbox();

            Folder section, folder;
            Publisher publisher = SearchHelper.getPublisher();
            URL publishURL = null;
            URL tempDocURL = null;
            String ciLanguage = "";
            // An id with no dot names a whole content item; "itemId.propId" names one property of
            // that item, e.g. "abc.3" gives item "abc" and property 3.
            if (id.indexOf(".") == -1)
            {
                //whole content item
                ci  = (ContentItem)site.getUniqueObject(id);
                
                publishURL = publisher.getPublishingUrl(ci);
                tempDocURL = SearchHelper.generateTempURL(publishURL, ci.getUniqueId());
                ciLanguage = ci.getIndexLanguage();

                //name
                setDocStringProperties(doc,FIELD_NAME_OBJECT_NAME, ci.getName(), ciLanguage);
            }
            else
            {
                //get the content item from the composite
                String ciId = id.substring(0, id.indexOf("."));
                // Everything after the first dot must parse as an int, or NumberFormatException
                // leaves populateDoc.
                int    propId = Integer.parseInt(id.substring(id.indexOf(".")+1, id.length()));
                ci  = (ContentItem)site.getUniqueObject(ciId);

                ciLanguage = ci.getIndexLanguage();

                Object val = ci.getPropertyValue(propId);
                // A file property takes the file's name and a string property takes the item's
                // name; any other value type adds no name field.
                if (val instanceof FilePropertyValue)
                {
                    FilePropertyValue fileValue = (FilePropertyValue) val;
                    setDocStringProperties(doc,FIELD_NAME_OBJECT_NAME, fileValue.getName(),  ciLanguage);
                }
                else if (val instanceof String)
                {
                    setDocStringProperties(doc,FIELD_NAME_OBJECT_NAME, ci.getName(),  ciLanguage);
                }
                PropertyReference pRef = new PropertyReference(ci, propId);
                publishURL = publisher.getPublishingUrl(pRef, ci);
                
                tempDocURL = SearchHelper.generateTempURL(publishURL, ci.getUniqueId(), propId);
                // The parent field ties this property document back to its content item, so it is
                // set only in the composite branch.
                setDocStringProperties(doc,FIELD_NAME_PARENT, ci.getUUID(), null);
            }

            // getPublishingUrl waited for the publish that queued this entry: read what it recorded
            ci.refresh();
            section = ci.getSectionFolder();
            folder = ci.getContainer();

            if(LOG.isDebugEnabled()){
                LOG.debug("Adding Content Item \"" + ci.getName() + "\" to search index");
            }

            // add gadget information for this content item
            if (docType.equals(DOCTYPE_CONTENT_GADGETS))
            {
                setDocStringProperties(doc,FIELD_NAME_SUBTYPE, SUBTYPE_CONTENT_GADGETS, ciLanguage);
                Collection portlets = ci.getAssociatedPortlets();
                // An item not yet on any gadget falls back to the gadget being built for it, if
                // any; this adds to the collection the item returned.
                if(portlets.isEmpty())
                {
                    PortletConfig associatedPortletConfig = ci.getAssociatedPortletUnderConstruction();
                    if(associatedPortletConfig != null)
                    {
                        portlets.add(associatedPortletConfig);
                    }
                }
                                    
                //extract ACLs and gadgets
                HashMap gadgetACL =new HashMap();
                HashMap communityIds = new HashMap();
                StringBuffer gadgets = new StringBuffer();
                String aGadgetACLStr;
                Iterator portIter = portlets.iterator();
                while (portIter.hasNext())
                {
                    PortletConfig portCfg = (PortletConfig)portIter.next();
                    int gadgetId = portCfg.getPortletId().objectId;
                    LOG.debug("Gadget Id = " + gadgetId);
                    gadgets.append("" + gadgetId);
                    // Space-separated with no trailing space, e.g. gadgets 12 and 40 give "12 40".
                    if (portIter.hasNext())
                    {
                        gadgets.append(" ");
                    }
                    aGadgetACLStr = SearchHelper.getGadgetACLString(gadgetId, portal);
                    StringTokenizer tok = new StringTokenizer(aGadgetACLStr, " ");
                    while (tok.hasMoreElements())
                    {
                        String ACLuser = tok.nextToken();
                        // Keys and values are the same token, so the map works as a set: an ACL
                        // entry shared by several gadgets is written once.
                        gadgetACL.put(ACLuser, ACLuser);
                    }

                    //  add in the communities
                    Iterator iterCommunities = portal.getCommunitiesForGadgetId(gadgetId).iterator();
                    while (iterCommunities.hasNext())
                    {
                    	Integer communityId = (Integer) iterCommunities.next();
                    	// Also used as a set, so a community holding several of the item's gadgets
                    	// is listed once.
                    	communityIds.put(communityId, communityId);
                    }
                }

                // remove duplicates from gadgetACL
                StringBuffer gACL = new StringBuffer();
                // HashMap order is unspecified, so the order of ACL entries in the string can
                // differ between runs.
                Iterator addIter = gadgetACL.keySet().iterator();
                while (addIter.hasNext())
                {
                    String oneUser = (String)addIter.next();
                    gACL.append(oneUser);
                    if (addIter.hasNext())
                    {
                        gACL.append(" ");
                    }
                }

                // communities the gadgets appear in
                StringBuffer cIds = new StringBuffer();
                Iterator cIter = communityIds.keySet().iterator();
                while (cIter.hasNext())
                {
                    Integer cId = (Integer) cIter.next();
                    cIds.append(cId.toString());
                    if (cIter.hasNext())
                    {
                        cIds.append(" ");
                    }
                }

                // update doc with gadget info
                gIdStr= gadgets.toString();
                gACLStr = gACL.toString();
                cIdStr = cIds.toString();
                LOG.debug("Gadget IdString = "+gIdStr);
                LOG.debug("Gadget ACL String = "+gACLStr);
                LOG.debug("Communities String = "+cIdStr);
            }
            else if (docType.equals(DOCTYPE_TEMPLATING)) // templating document
            {
                setDocStringProperties(doc,FIELD_NAME_SUBTYPE, SUBTYPE_TEMPLATING, ciLanguage);

                // For community templating, we get the ACLs from the content gadget
                // associated with the community. Note that this assumes that there is
                // only one content gadget created for a community.
                int gadgetId = SearchHelper.getCommunityTemplatingGadgetId(folder);
                gIdStr = "" + gadgetId;
                gACLStr = SearchHelper.getGadgetACLString(gadgetId, portal);

                // Find the community to which the gadget belongs (for adding to the communities index field). 
                StringBuffer cIds = new StringBuffer();
                Iterator iterCommunities = portal.getCommunitiesForGadgetId(gadgetId).iterator();
                while (iterCommunities.hasNext())
                {
                    // Unlike the content branch this leaves a trailing space, e.g. communities 5
                    // and 9 give "5 9 ".
                    cIds.append("" + iterCommunities.next() + " ");
                }

                // update doc with gadget info
                cIdStr = cIds.toString();
                LOG.debug("Gadget IdString = "+gIdStr);
                LOG.debug("Gadget ACL String = "+gACLStr);
                LOG.debug("Communities String = "+cIdStr);

            }


            //add properties to the doc
            setDocLongProperties(doc,FIELD_NAME_MODIFIED, DateUtilities.javaDateToPortalDate(ci.getPublishedDate().getTime()), null);
            // Authors and Publisher will be null if they have been deleted
            try {
                // A deleted creator gives a null user; the caught NullPointerException just leaves
                // the author field out.
                setDocStringProperties(doc, FIELD_NAME_AUTHOR, ci.getCreatedUser().getName(),  ciLanguage);
            } catch (NullPointerException npe) { } // Creators that have been deleted
            try {
                setDocStringProperties(doc, FIELD_NAME_PUBLISHED_USER, ci.getPublishedUser().getName(),  ciLanguage);
            } catch (NullPointerException npe) { } // Publishers that have been deleted

            // PT50 carries the body from the temporary file; if the file handle cannot be made it
            // is logged and left out.
            setDocPropertiesExternal(doc,"PT50", tempDocURL, ciLanguage);

            //information required for community-based filtering
            setDocStringProperties(doc,FIELD_NAME_SECTION, section.getUUID(), null);
            
            // The clickthrough url (without any language specific tailoring)
            setDocStringProperties(doc,FIELD_NAME_CLICK_THROUGH_URL, publishURL.toExternalForm(), ciLanguage);

            // add language of content document
            setDocStringProperties(doc,FIELD_NAME_LANGUAGE, ciLanguage, ciLanguage);
            
            setDocStringProperties(doc,FIELD_NAME_COMMUNITYIDS, cIdStr, null);
            //for now we are keeping the abstracttype fixed
            setDocStringProperties(doc,FIELD_NAME_ABSTRACT_TYPE, DEFAULT_ABSTRACT_TYPE, ciLanguage);
            setDocStringProperties(doc,FIELD_NAME_GADGETID, gIdStr, null);
            setDocStringProperties(doc,FIELD_NAME_ACL, gACLStr, null);
            // The folder ACL field gets the same gadget ACL string as the ACL field.
            setDocStringProperties(doc,FIELD_NAME_FOLDER_ACL,gACLStr, null);
            //set default image property
            setDocStringProperties(doc,FIELD_NAME_IMAGE_URL, DEFAULT_IMAGE, null);

            // Map our Portal Object properties to the Portal properties we are using
            addMappedPropertyTokens(doc, ci);
        }
    }

    /**
     * Index any of the portals pre-defined properties that have been used
     * for this object.
     *
     * @param doc To add the values to.
     * @param ci  ContentItem we are indexing.
     */
    private void addMappedPropertyTokens( Doc doc, ContentItem ci) {

        LOG.debug("Index Mapped Properties START");

        // Kept outside the try so the catch blocks can log it, even when reading the name fails
        // (then it stays null).
        String contentItemName = null;

        try {
            // The content item name is only used for exception logging below
            contentItemName = ci.getName();

            // If mapping is defined, determine which content items properties are mapped
            // to portal properties
            ContentType contentType = ci.getContentType();

            List properties = contentType.getPropertyList();

            int numOfProperties = properties.size();
            // The list index i is also the property index passed to getPropertyValue, so the two
            // orders must match.
            for (int i = 0 ; i < numOfProperties ;i++ ) {
                StructuredType.Property property = (StructuredType.Property)properties.get(i);

                try {
                    // Only properties mapped to a portal property (id above 0) are indexed, as
                    // field "PT" + id, e.g. 103 gives "PT103".
                    if (property.getPortalPropertyId() > 0) {
                        Object propertyValue = ci.getPropertyValue(i);

                        if (propertyValue != null) {
                            // Index the property value to the mapped property id
                            if (property.getPropertyType().getTypeKey().equals("type.date")) {
                                // The type key picks the field kind; a value whose class does not
                                // match its key throws ClassCastException, caught below.
                                setDocLongProperties (
                                        doc,
                                        "PT" + Integer.toString( property.getPortalPropertyId() ),
                                        DateUtilities.javaDateToPortalDate(((Date)propertyValue).getTime()),
                                        null);
                            } else if (property.getPropertyType().getTypeKey().equals("type.integer")) {
                                setDocIntProperties (
                                        doc,
                                        "PT" + Integer.toString( property.getPortalPropertyId() ),
                                        (Integer)propertyValue,
                                        null);
                            } else if (property.getPropertyType().getTypeKey().equals("type.real")) {
                                setDocFloatProperties (
                                        doc,
                                        "PT" + Integer.toString( property.getPortalPropertyId() ),
                                        ((Double)propertyValue).floatValue(),
                                        null);
                            } else if (property.getPropertyTypeId() == 8) {
                                // list-valued property
                                setDocStringProperties (
                                        doc,
                                        "PT" + Integer.toString( property.getPortalPropertyId() ),
                                        StringUtilities.getStringFromArrayList((List)propertyValue),
                                        ci.getIndexLanguage());
                            } else {
                                setDocStringProperties (
                                        doc,
                                        "PT" + Integer.toString( property.getPortalPropertyId() ),
                                        propertyValue.toString(),
                                        ci.getIndexLanguage());
                            }

                            if (LOG.isDebugEnabled()) {
                                LOG.debug("Indexing portal property id = 'PT" + property.getPortalPropertyId() + "' to property value = '" + propertyValue.toString() + "'");
                            }
                        }
                    }
                } catch (Exception e) {
                    // We log a warning, but do not throw an exception, and allow
                    // the remaining properties to be processed.
                    LOG.warn("Failed to index to portal property for Content Item '" + contentItemName + "' for property at index " + i, e);
                }
            }
        } catch (DataException de) {
            // If not we log the error and continue
            LOG.info("Failed to map to portal property for Content Item '" + contentItemName + "'", de);
        }

        LOG.debug("Index Mapped Properties END");
    }

    /*
     * The following methods are called depending on the actual field type being used.
     */
    private void setDocStringProperties(Doc doc, String field, String text, String language){
        TextField newField = factory.createTextField();
        newField.setField(field);
        // A null text or language is left unset, but the field is still added to the doc.
        if(null != text)
            newField.setText(text);
        if(null != language)
            newField.setLanguage(language);
        doc.getFields().add(newField);
    }

    private void setDocLongProperties(Doc doc, String field, long number, String language){
        // Goes through float, whose 24-bit mantissa loses precision on large values such as portal
        // dates.
        setDocFloatProperties(doc, field, (float)number, language);
    }

    /**
     * The language argument is not used; numeric fields carry no language.
     */
    private void setDocFloatProperties(Doc doc, String field, float number, String language){
        FloatIndexField newField = factory.createFloatIndexField();
        newField.setField(field);
        newField.setValue(number);
        doc.getFields().add(newField);
    }

    private void setDocIntProperties(Doc doc, String field, int number, String language){
        IntIndexField newField = factory.createIntIndexField();
        newField.setField(field);
        newField.setValue(number);
        doc.getFields().add(newField);
    }

    /**
     * Add the temporary document file as an external field.
     */
    private void setDocPropertiesExternal(Doc doc, String field, URL tempDocURL, String language)
    {
        try
        {
            // The URL path's leading "/" is dropped so the rest is used as a relative file path,
            // e.g. "/tmp/x.html" becomes "tmp/x.html".
            FileHandle fileHandle = IndexManagerFactory.getIndexManager().getFileHandle(new File(tempDocURL.getFile().substring(1)));
            ExternalField newField = factory.createExternalField();
            newField.setField(field);
            newField.setLanguage(language);
            newField.setFileHandle(fileHandle);
            doc.getFields().add(newField);

        }
        //make non interruptive to the index process
        catch(SearchIOException e)
        {
            LOG.warn("External property not set: " +tempDocURL.getPath(), e );
        }
        catch(Exception e){
            LOG.warn("External property not set: " +tempDocURL.getPath(), e );
        }
    }

    /**
     * Summary length paired with the description field PT2.
     */
    public int getSummaryFieldLength() {
        return 30;
    }

    public String getSummaryFieldName() {
        return FIELD_NAME_OBJECT_DESCRIPTION;
    }
}
