/*
 * Creates selection lists for one site: a new RdbiSelectionList is built for the site and opened
 * for editing before it is returned.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.data.SelectionList;
import com.lansadex.content.data.SelectionListToolbox;
import com.lansadex.content.data.error.DataException;

/**
 * Implementation of SelectionListToolbox
 *
 */
class SelectionListToolboxRep implements SelectionListToolbox
{
    private RdbiSiteRep site;


    public SelectionListToolboxRep(RdbiSiteRep site)
    {
        this.site = site;
    }

    public SelectionList createSelectionList() throws DataException
    {
        RdbiSelectionList newSelectionList = new RdbiSelectionList(site);
        // The list is returned in edit mode, and nothing here saves it.
        newSelectionList.edit();
        return newSelectionList;
    }
}
