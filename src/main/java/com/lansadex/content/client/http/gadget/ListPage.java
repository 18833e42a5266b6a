/*
 * Holds what a list view renders: the current page of UI objects plus paging and sort state,
 * filled by ListGadget.updatePage. It also builds the gadget.jsp links for sorting, paging and
 * opening a larger pop-up. Every link carries the full paging and sort state, so the next request
 * restores it through the parameters ListGadget.updateState reads.
 */
package com.lansadex.content.client.http.gadget;

import com.lansadex.content.StringResource;
import com.lansadex.content.client.http.HttpClient;

import java.util.List;

public class ListPage extends GadgetPage
{
    /**
     * Package-private so ListGadget.updatePage can set these directly; the getters expose them to
     * the view.
     */
    List itemList = null;
    int pagingIndex = 0;
    int pagingSize = 0;
    int pagingLastIndex = 0;
    int sortColumn1 = 0;
    int sortColumn2 = 0;
    boolean sortReversePrimary = false;
    boolean sortReverseSecondary = false;

public ListPage(String message)
{
    super(message);
}

public ListPage(HttpClient client)
{
    super(client);
}

public List getItemList(){ return itemList; }
public int getPagingIndex(){ return pagingIndex; }
public int getPagingSize(){ return pagingSize; }
public int getPagingLastIndex(){ return pagingLastIndex; }
public int getSortColumn1(){ return sortColumn1; }
public int getSortColumn2(){ return sortColumn2; }
public boolean getSortReversePrimary(){ return sortReversePrimary; }
public boolean getSortReverseSecondary(){ return sortReverseSecondary; }

/**
 * act is sent as "aid": ACTION_UPDATE_NO_REDIRECT is used for pop-up links and 2 for the in-place gadget.
 */
protected String makeRef(int idx, int size, int col1, int col2, boolean rev1, boolean rev2, int act)
{
    return new StringBuffer().append("gadget.jsp?&pagingIndex=").append(idx).append("&pagingSize=").append(size).append("&primarySort=").append(col1).append("&secondarySort=").append(col2).append("&reversePrimary=").append(rev1).append("&reverseSecondary=").append(rev2).append("&aid=").append(act).toString();
}

/**
 * Link that reproduces the current view; pop-up pages send ACTION_UPDATE_NO_REDIRECT and in-place
 * gadgets send action 2.
 */
public String currentRef()
{
    return new StringBuffer()
		.append(makeRef(pagingIndex, pagingSize, sortColumn1, sortColumn2, sortReversePrimary, sortReverseSecondary, popUp ? GadgetClient.ACTION_UPDATE_NO_REDIRECT : 2))
		.append("&cid=")
		.append(getClientId())
		.toString();
}

/**
 * Clicking the current primary column flips its direction and keeps the secondary. Any other
 * column becomes primary ascending, and the old primary drops to secondary with its direction:
 * primary 2 descending, click 3, gives primary 3 ascending, secondary 2 descending.
 */
public String pagingSortRef(int col)
{
    int refSortCol1;
    int refSortCol2;
    boolean refSortRev1;
    boolean refSortRev2;
    if(col == sortColumn1)
    {
        refSortCol1 = sortColumn1;
        refSortCol2 = sortColumn2;
        refSortRev1 = !sortReversePrimary;
        refSortRev2 = sortReverseSecondary;
    }
    else
    {
        refSortCol1 = col;
        refSortCol2 = sortColumn1;
        refSortRev1 = false;
        refSortRev2 = sortReversePrimary;
    }

	return new StringBuffer()
		.append(makeRef(pagingIndex, pagingSize, refSortCol1, refSortCol2, refSortRev1, refSortRev2, popUp ? GadgetClient.ACTION_UPDATE_NO_REDIRECT : 2))
		.append("&cid=")
		.append(getClientId())
		.toString();
}

/**
 * Moves the offset back or forward by one page size: offset 10 with size 5 links to 5 and to 15.
 */
public String pagingPrevRef()
{
	return new StringBuffer()
		.append(makeRef(pagingIndex-pagingSize, pagingSize, sortColumn1, sortColumn2, sortReversePrimary, sortReverseSecondary, popUp ? GadgetClient.ACTION_UPDATE_NO_REDIRECT : 2))
		.append("&cid=")
		.append(getClientId())
		.toString();
}

public String pagingNextRef()
{
	return new StringBuffer()
		.append(makeRef(pagingIndex+pagingSize, pagingSize, sortColumn1, sortColumn2, sortReversePrimary, sortReverseSecondary, popUp ? GadgetClient.ACTION_UPDATE_NO_REDIRECT : 2))
		.append("&cid=")
		.append(getClientId())
		.toString();
}

/**
 * Opens the list in a new pop-up of 20 items, identified by session id instead of client id.
 */
public String pagingMoreRef()
{
    return new StringBuffer()
		.append(makeRef(pagingIndex, 20, sortColumn1, sortColumn2, sortReversePrimary, sortReverseSecondary, GadgetClient.ACTION_UPDATE_NO_REDIRECT))
		.append("&newPopUp=true").append("&sid=")
		.append(getSessionId())
		.toString();
}

/**
 * Only the primary sort column gets an arrow: the image file name and the alt-text resource key
 * both end in ascend or descend, and other columns get an empty string.
 */
public String SortImageTag(int col, String imgURL)
{
    String tag = "";
    if(sortColumn1 == col)
    {
        String direction = (sortReversePrimary) ? "descend" : "ascend";
        tag = new StringBuffer()
			.append("<img src=\"").append(imgURL).append("sortRow_").append(direction)
			.append(".gif\" width=\"16\" height=\"16\" align=\"absmiddle\" alt=\"")
			.append(StringResource.get(new StringBuffer().append("GadgetListSort").append(direction).toString()))
			.append("\" border=\"0\">")
			.toString();
    }
    return tag;
}


}
