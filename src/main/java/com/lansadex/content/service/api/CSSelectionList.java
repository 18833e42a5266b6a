/*
 * Selection-list bean that keeps item strings in the order they were added, along with the
 * CSObject fields.
 */
package com.lansadex.content.service.api;

import java.io.Serializable;
import java.util.ArrayList;

public class CSSelectionList extends CSObject implements Serializable
{
	private ArrayList _itemList = new ArrayList();

	public String[] getItemList()
	{
		// Returns a new array on each call, so changing the array does not alter the list.
		// Duplicate and null items are kept as added.
		return (String[]) _itemList.toArray( new String[_itemList.size()] );
	}

	public void addItem( String item )
	{
		_itemList.add( item );
	}

	public int getSize()
	{
		return _itemList.size();
	}

}
