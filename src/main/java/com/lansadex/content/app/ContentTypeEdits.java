/*
 * Holds the editable values of one content type as public fields. The editor fills them from the
 * stored type, hands them out and takes them back only as clones, and writes them back on save.
 * Each property row is a Property, or an EnumProperty when it is bound to a selection list.
 * Cloning copies the property list and each row, so reordering or replacing rows in one copy
 * leaves the other untouched. The auto insert candidates, portal map and lists, item name row and
 * each row's default value holder stay shared between copies.
 */
package com.lansadex.content.app;

import com.lansadex.content.data.ContentItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

//*****************************************************************************
//*****************************************************************************
//*****************************************************************************

/**
 * The content type edits.
 */
public class ContentTypeEdits
    implements Cloneable
{
    //**************************************************************************
    //* Variables
    //**************************************************************************

    /**
     * The content type name.
     */
    public String name;

    /**
     * The auto insert item.
     */
    public ContentItem autoInsertItem;

    /**
     * The candidate auto insert properties.
     */
    public ArrayList autoInsertProperties;

    /**
     * The index of the auto insert name property.
     */
    public int autoInsertPropertyIndex;

    /**
     * The item name property.
     */
    public Property itemNameProperty;

    /**
     * The property list for this content type.
     */
    public List propertyList;

    /**
     * The instructions.
     */
    public String instructions;

    /**
     * The map of mappable portal properties.
     */
    public Map mappablePortalProperties;


    /**
     * The list of other identifiers available for mapping to portal
     */
    public List portalDocIdentifiers;
    /**
     * Selected portal document identifier; null or blank tells the editor's save to remove the
     * keyed attribute instead of setting it.
     */
    public String portalDocIdentifier;
    

    //**************************************************************************
    //* Property information.
    //**************************************************************************

    /**
     * Content type property information.
     */
    public static class Property
        implements Cloneable
    {
        public String id;
        /**
         * A name that is empty after trimming drops the row when the editor saves, and rows with
         * empty names are passed over when the editor finds the bottom of the list.
         */
        public String name;
        public String displayName;
        public String description;
        public int maxLength;
        public String type;
        /**
         * Cleared by the editor after a save for every row with a non-empty name.
         */
        public boolean isNew;
        public boolean isRequiredToPublish;
        public boolean isRequiredToCheckIn;
        public ContentItemEdits.Property defaultValue;
        public boolean isRichText;
        /**
         * The editor gives the item name row -1 here.
         */
        public int portalPropertyId;

        public boolean allowToSetAsCardProperty =false;

        public Property(
            String id,
            String name,  
            String displayName,
            String description,
            int maxLength,
            String type,
            boolean isNew,
            boolean isRequiredToPublish,
            boolean isRequiredToCheckIn,
            Object defaultValue,
            boolean isRichText,
            int portalPropertyId,
            boolean allowToSetAsCardProperty)
        {
            this.id = id;
            this.name = name;
            this.displayName = displayName;
            this.description = description;
            this.maxLength = maxLength;
            this.type = type;
            this.isNew = isNew;
            this.isRequiredToPublish  = isRequiredToPublish;
            this.isRequiredToCheckIn  = isRequiredToCheckIn;
            // The raw default is wrapped, and the editor's save reads it back through the
            // wrapper's value field, so the constructor always sets this field.
            this.defaultValue = new ContentItemEdits.Property(defaultValue);
            this.isRichText = isRichText;
            this.portalPropertyId = portalPropertyId;
            this.allowToSetAsCardProperty = allowToSetAsCardProperty;
        }

        public Object clone()
        {
            try
            {
                // A field-by-field copy: the clone shares this row's default value wrapper, so a
                // change to defaultValue.value shows in both.
                Property property = (Property) super.clone();
                return property;
            }
            catch (CloneNotSupportedException e)
            {
                throw new RuntimeException("com.lansadex.content.app.ContentTypeEdits.Property.clone(): " +
                    "Unexpected CloneNotSupportedException");
            }
        }
    }

    /**
     * Enumerated content type property information.
     */
    public static class EnumProperty
        extends Property
    {
        public String enumName;
        /**
         * Unique id string of the selection list; when a replacing row carries a different id, the
         * editor creates a new underlying property for it.
         */
        public String enumId;
        /**
         * The editor stores true as list style 2 and false as style 0.
         */
        public boolean multi;

        public EnumProperty(
            String id,
            String name,  
            String displayName,
            String description,
            String enumId,
            String enumName,
            boolean multi,
            boolean isNew,
            boolean isRequiredToPublish,
            boolean isRequiredToCheckIn,
            Object defaultValue,
            int portalPropertyId,
            boolean allowToSetAsCardProperty)
        {
            // Enum rows take no length, type key or rich text; the editor's save tells them apart
            // by class, not by the empty type key.
            super(id, name, displayName, description, 0, "", isNew,
                isRequiredToPublish, isRequiredToCheckIn, defaultValue, false,
                portalPropertyId,
                allowToSetAsCardProperty);
            this.multi = multi;
            this.enumName = enumName;
            this.enumId = enumId;
        }
    }

    //**************************************************************************
    //* Operations
    //**************************************************************************

    /**
     * Clone this set of edits.
     * In particular, this does a deep copy of the property list.
     *
     * @return A clone of this set of edits.
     */
    public Object clone()
    {
        ContentTypeEdits edits;
        try
        {
            edits = (ContentTypeEdits) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException("com.lansadex.content.app.ContentTypeEdits.clone(): "
                + "Unexpected CloneNotSupportedException");
        }
        // Fails with NullPointerException if propertyList is null, so the list must be set before
        // any clone.
        edits.propertyList = new ArrayList(propertyList.size());
        Iterator properties = propertyList.iterator();
        while (properties.hasNext())
        {
            edits.propertyList.add(((Property) properties.next()).clone());
        }
        edits.autoInsertItem = autoInsertItem;
        edits.autoInsertPropertyIndex = autoInsertPropertyIndex;
        edits.autoInsertProperties = autoInsertProperties;
        edits.mappablePortalProperties = mappablePortalProperties;
        edits.instructions = instructions;
        return edits;
    }
    /**
     * Take the selected portal doc identifier.
     *
     * @param pdi The selected portal document identifier index, or a negative value for none.
     */
    public void setSelectPortalDocIdentifier (int pdi) {
        // Ignored until the identifier list is loaded; after that a negative index clears the
        // selection and any other index picks that entry, so 1 with list [a, b] selects b, while
        // an index past the end throws from the list.
        if (portalDocIdentifiers !=null) {
            if(pdi<0) 
                portalDocIdentifier=null; 
            else
                portalDocIdentifier=(String)portalDocIdentifiers.get(pdi); 
        }
    }

}
