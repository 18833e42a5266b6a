/*
 * Gadget settings that also record a start page. The start item's unique id is kept as a string
 * from construction onward and is turned back into a ContentItem against whichever Site is passed
 * to getStartPage.
 */
package com.lansadex.content.client.http.content_gadget;

import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.error.DataException;

import java.util.ArrayList;

public class CustomGadgetSettings extends ContentGadgetSettings {

    static final long serialVersionUID = -1407767136397782693L;

    private String startPageId;        

    public CustomGadgetSettings( int id, String name, int status, ContentItem startPageItem, AccountUser author, ArrayList gadgetAccountIds ) throws DataException {
        super(id, name, status, author, gadgetAccountIds);
        // startPageItem must be non-null; only its id string is kept.
        startPageId = startPageItem.getUniqueId().uniqueString();        
    }    

    public ContentItem getStartPage(Site site) throws DataException {
        return (ContentItem)site.getUniqueObject(site.makeUniqueId(startPageId));
    }

    public String getStartPageId() {
        return startPageId;
    }
}
