package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;
import com.lansadex.content.StringResource;
import com.lansadex.content.rdbms.DbDirectoryItem;

/**
 * Missing name for directory item
 */

public class    DataMissingItemNameException
    extends     DataInvalidItemException
{
    /**
     * Constructor.
     *
     * @param   debugMessage    Debugging message.  While the user will never see this
     *                          message, it is included to help the developer determine
     *                          the error's cause.
     * @param   itemDescription Item description.
     */
    public  DataMissingItemNameException    (final String debugMessage, final String itemDescription)
    {
        super(debugMessage, "DataMissingItemName",
            ContentException.createParams(itemDescription));
    }

    /**
     * Constructor that takes a directory item
     *
     * @param strDebugMessage Debugging message
     * @param dirItem the directory item with the missing item name
     */
    public  DataMissingItemNameException    (final String             strDebugMessage,
                                             final DbDirectoryItem         dirItem)
    {
        // dirItem must not be null; its type is turned into a localized word because the item has
        // no name.
        super(strDebugMessage, "DataMissingItemName",
            ContentException.createParams(getDirectoryItemTypeString(dirItem.itemType)));

    }


    private static String getDirectoryItemTypeString( final int itemType )
    {
        String      itemKey;

        // 0 = folder, 1 = template, 2 = definition, 3 = content item, 8 = selection list
        switch( itemType )
        {
            case 0:     itemKey = "Folder";         break;
            case 1:     itemKey = "Template";       break;
            case 2:     itemKey = "Definition";     break;
            case 3:     itemKey = "ContentItem";    break;
            case 8:     itemKey = "SelectionList";  break;
            default:    itemKey = null;             break;
        }

        //   dig into the string resources to grab the correct value
        String      itemTypeStringValue = ((itemKey == null) ? "unknown" : StringResource.get(itemKey));

        return itemTypeStringValue;
    }

    /**
     *
     * @param strDebugMessage Debugging message
     * @param strLabelTag     Unique label/tag for the reason.
     * @param strParams       Replacement parameters for the reason.
     */
    public  DataMissingItemNameException    (final String           strDebugMessage,
                                             final String       strLabelTag,
                                             final String[]           strParams)
    {
        super(strDebugMessage, strLabelTag, strParams);
    }
}
