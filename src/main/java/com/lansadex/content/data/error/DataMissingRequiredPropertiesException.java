package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;

import java.util.List;

/**
 * Missing required properties / attributes for the definition on create.
 * Includes a list of the missing properties / attributes.
 *
 */
public class    DataMissingRequiredPropertiesException
    extends     DataInvalidItemException
{
    /**
     * Constructor.
     *
     * @param   debugMessage        Debugging message.  While the user will never
     *                              see this, it is included to help the developer
     *                              determine the error's cause.
     * @param   itemDescription     Description of the item.
     * @param   errorStr            Reason tag.
     * @param   propertyList        List of missing required properties.
     */
    public  DataMissingRequiredPropertiesException  (final String   debugMessage,
                                                     final String         itemDescription,
                                                     final String               errorStr,
                                                     final List            propertyList)
    {
        // The caller supplies the reason tag; only the description is a parameter, and the list is
        // kept by reference, not in the message.
        super(debugMessage, errorStr, ContentException.createParams(itemDescription));
        this.propertyList = propertyList;
    }

    /**
     * Constructor.
     *
     * @param   debugMessage    Debugging message.  While the user will never
     *                          see this, it is included to help the developer
     *                          determine the error's cause.
     * @param   strTag          Reason tag.
     * @param   strParams       Reason replacement parameters.
     */
    public  DataMissingRequiredPropertiesException  (final String   debugMessage,
                                                     final String       strTag,
                                                     final String[]   strParams)
    {
        // This form leaves the property list null.
        super(debugMessage, strTag, strParams);
    }


    /**
     * Get the list of the required properties that are missing.
     *
     * @return The list of property objects
     */
    public List     getPropertyList ()
    {
        return propertyList;
    }

    /**
     * The list buffer of required properties missing.
     */
    private List                propertyList    = null;

}
